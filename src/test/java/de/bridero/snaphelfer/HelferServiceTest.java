/*
 * Checks the service's behaviour through fake screens from Bildschirm: each zeige call sets a
 * window tree, sends one change event and waits out the settling delay, and the assertions then
 * read overlay texts, toasts, the clipboard, started activities and the bubble's params. Some
 * tests build up state over several screens, such as a copied report, remembered category ticks,
 * the current patient or an earlier measurement, so the order of zeige calls within a test
 * matters. Expected texts are compared exactly, so a changed wording or order of tips fails them.
 */
package de.bridero.snaphelfer;

import static de.bridero.snaphelfer.Bildschirm.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Die Aufgaben des Dienstes, vom Ereignis über den Knotenbaum bis zu Blase, Schildern und Knöpfen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bildschirm.Suche.class)
public class HelferServiceTest {

    private HelferService s;

    /**
     * The Suche shadow keeps its flags and the last input as static fields shared by all tests, so
     * they are reset before each test, ahead of connecting a fresh service.
     */
    @Before
    public void dienstVerbinden() {
        einfuegenGeht = true;
        setzenGeht = true;
        eingabe = null;
        s = dienst();
    }

    /**
     * Finds the overlay by its visible text and clicks it, then runs what the click posted; if no
     * overlay shows the text, knopf returns null and the click throws.
     */
    private void tippe(String knopf) {
        knopf(s, knopf).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Leaves the service in the copied state, with the report text in the clipboard, for the
     * Telegram steps that follow.
     */
    private void kopiere(String text) {
        zeige(s, bericht(text, false));
        tippe("📋 Bericht kopieren");
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Registers a MAIN/LAUNCHER activity for the package in the shadow package manager, so a
     * launcher query for that package finds an entry.
     */
    private static void installiere(String paket) throws Exception {
        ComponentName cn = new ComponentName(paket, paket + ".Start");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(cn, f);
    }

    /** Zähler und Tipps der Blase. */
    private void pruefeTipps(String... tipps) {
        // Two tips, for example, must read "2\n• A\n• B\n": a count line, then one bullet line
        // each; no tips means no visible overlay text at all.
        assertEquals(tipps.length == 0 ? "" : tipps.length + "\n• " + String.join("\n• ", tipps) + "\n", texte(s));
    }

    @Test
    public void berichtKopierenLegtTextInZwischenablage() {
        zeige(s, bericht("Ganzwaschung durchgeführt.", false));
        assertEquals("📋 Bericht kopieren\n", texte(s));
        tippe("📋 Bericht kopieren");
        ClipboardManager cm = s.getSystemService(ClipboardManager.class);
        assertEquals("Ganzwaschung durchgeführt.", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Bericht kopiert", toast());
        // Knopf, dazu der blinkende Rahmen um die offene Übergabe.
        assertEquals(2, einblendungen(s).size());
        assertEquals("✈️ Telegram öffnen\n", texte(s));
        // Emptying the report field removes every visible overlay text, including the Telegram
        // button.
        zeige(s, bericht("", false));
        assertEquals("", texte(s));
    }

    @Test
    @Config(instrumentedPackages = "de.bridero.snaphelfer") // die Uhr des Dienstes läuft mit
    public void telegramOeffnenStartetErstesInstalliertes() throws Exception {
        kopiere("Ganzwaschung durchgeführt.");
        tippe("✈️ Telegram öffnen");
        assertEquals("Telegram ist auf diesem Gerät nicht installiert.", toast());
        // Challegram is installed first, yet the started package is org.telegram.messenger.web, so
        // the choice follows the service's own order of packages, not the order of installation.
        installiere("org.thunderdog.challegram");
        installiere("org.telegram.messenger.web");
        // The same report text brings back the Telegram button rather than the copy button,
        // because that text was already copied.
        zeige(s, bericht("Ganzwaschung durchgeführt.", false));
        tippe("✈️ Telegram öffnen");
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("org.telegram.messenger.web", i.getComponent().getPackageName());
        // The start comes from a service context, which has no task of its own, so NEW_TASK must
        // be set.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Nach einer halben Stunde ist es wieder ein neuer Bericht.
        warte(Duration.ofMinutes(31));
        zeige(s, bericht("Ganzwaschung durchgeführt.", false));
        assertEquals("📋 Bericht kopieren\n", texte(s));
    }

    @Test
    public void telegramEinfuegenMitErsatzwegenUndFehlern() {
        kopiere(BERICHT);
        // A Telegram window with an empty input field is enough for the insert button.
        zeige(s, app(TELEGRAM, feld("", 40, 2000, 1040, 2100)));
        assertEquals("📥 Bericht einfügen\n", texte(s));
        tippe("📥 Bericht einfügen");
        // Paste worked, so the field holds exactly the clipboard text, added to its empty content.
        assertEquals(BERICHT, eingabe);
        assertEquals("Eingefügt – bitte prüfen und selbst senden.", toast());
        assertEquals("", texte(s));

        // Einfügen geht nicht: Text hinter das Vorhandene setzen.
        kopiere("Ganzwaschung durchgeführt.");
        // Paste is now refused, so the service must fall back to setting the text, and it keeps
        // "Hallo" with a line break before the report.
        einfuegenGeht = false;
        zeige(s, app(TELEGRAM, feld("Hallo", 40, 2000, 1040, 2100)));
        tippe("📥 Bericht einfügen");
        assertEquals("Hallo\nGanzwaschung durchgeführt.", eingabe);

        kopiere("Ganzwaschung durchgeführt.");
        // Both paste and set text are now refused, so only the toast with the manual instruction
        // is left.
        setzenGeht = false;
        zeige(s, app(TELEGRAM, feld("", 40, 2000, 1040, 2100)));
        tippe("📥 Bericht einfügen");
        assertEquals("Einfügen ging nicht. Bitte lange ins Feld tippen → Einfügen.", toast());

        // Das Feld ist weg, bevor getippt wird.
        shadowOf(s).setRootInActiveWindow(app(TELEGRAM, "Chat"));
        tippe("📥 Bericht einfügen");
        assertEquals("Kein Eingabefeld gefunden.", toast());
    }

    @Test
    public void berichtMarkiertUebergabeUndOffeneKategorien() {
        zeige(s, bericht(BERICHT, false));
        assertEquals("📋 Bericht kopieren\n⚠ Übergabe setzen\n⚠ Reiter „Wunde“, „Angehörige“ setzen\n", texte(s));
        // Übergabe gesetzt: kein Schild, beim Kopieren kein Rahmen.
        zeige(s, bericht(BERICHT, true));
        assertFalse(texte(s).contains("Übergabe setzen"));
        // With the handover switch on, copying adds no frame, so the number of overlays stays the
        // same.
        int n = einblendungen(s).size();
        tippe("📋 Bericht kopieren");
        assertEquals(n, einblendungen(s).size());
        // Ohne Übergabe-Grund im Text kein Schild.
        zeige(s, bericht("Wunde neu verbunden.", false));
        assertFalse(texte(s).contains("Übergabe setzen"));
    }

    @Test
    public void kategorienDialogMerktHaekchen() {
        zeige(s, bericht(BERICHT, true));
        // On the category dialog, Wunde is ticked and Angehörige is not, so one reminder is shown.
        zeige(s, app(DOKU, "Kategorien auswählen", schalter("Wunde", true, 40, 300, 1040, 380),
                schalter("Angehörige", false, 40, 400, 1040, 480)));
        assertEquals("⚠ bitte setzen\n", texte(s));
        // Back on the report, only Angehörige is still asked for, so the ticks from the dialog
        // were remembered.
        zeige(s, bericht(BERICHT, true));
        assertTrue(texte(s), texte(s).contains("⚠ Reiter „Angehörige“ setzen"));
        // The line saying no category is chosen overrides the remembered ticks, and both
        // categories are asked for again.
        zeige(s, bericht(BERICHT, true, "Es wurde noch keine Kategorie ausgewählt"));
        assertTrue(texte(s), texte(s).contains("⚠ Reiter „Wunde“, „Angehörige“ setzen"));
    }

    @Test
    public void patientenwechselVergisstPavkUndMessung() {
        zeige(s, app(DOKU, "Wunddoku", "Frau A", "Beeinflussende Faktoren", "pAVK, Diabetes"));
        zeige(s, app(DOKU, "Wunde 1", "Erfasst am 01.12.2026", "L = 4 B = 3 T = 0,5"));
        zeige(s, app(DOKU, "Wundtherapie", "Fixierung", "Kompressionsbinde"));
        pruefeTipps("Achtung: Kompression, aber pAVK bei den beeinflussenden Faktoren. Ärztliche Anordnung/Abklärung vorhanden?");
        // A new patient name clears the pAVK factor and Frau A's measurement, so compression gives
        // no warning and the size screen knows no earlier value.
        zeige(s, app(DOKU, "Wunddoku", "Frau B", "Beeinflussende Faktoren", "keine"));
        zeige(s, app(DOKU, "Wundtherapie", "Fixierung", "Kompressionsbinde"));
        pruefeTipps();
        zeige(s, app(DOKU, "Größe der Wunde"));
        pruefeTipps("Vorwert unbekannt – vorher kurz den Reiter „Verlauf“ der Wunde öffnen.",
                "Mit Maßband messen, Tiefe nicht vergessen.");
    }

    @Test
    public void wundReiterVerlaufTherapieAnamnese() {
        zeige(s, app(DOKU, "Wunde 1", "Erfasst am", "01.12.2026", "L = 4 B = 3 T = 0,5",
                "Erfasst am 20.11.2026", "L = 5 B = 4 T = 1"));
        zeige(s, app(DOKU, "Größe der Wunde"));
        pruefeTipps("Zuletzt 01.12.2026:  L 4 · B 3 · T 0,5 cm", "Mit Maßband messen, Tiefe nicht vergessen.");

        // Setting therapy aside on 01.12 and restarting it on 02.12 counts as no gap; setting it
        // aside on 03.12 and restarting it on 05.12 does.
        zeige(s, app(DOKU, "Wunde 1", "Angesetzt am 20.11.2026", "Abgesetzt am 01.12.2026",
                "Angesetzt am 02.12.2026", "Abgesetzt am 03.12.2026", "Angesetzt am 05.12.2026"));
        pruefeTipps("Lücke in der Therapie: abgesetzt 03.12.2026, neu angesetzt erst 05.12.2026.");
        zeige(s, app(DOKU, "Wunde 1", "Angesetzt am –"));
        pruefeTipps("Noch keine Therapie angelegt.");

        // "Chronisch" right after "Wundart" is taken as the next label, not as Wundart's value, so
        // both fields are reported as empty.
        zeige(s, app(DOKU, "Wunde 1", "Beschreibung", "Ulcus am Unterschenkel, VW 1x7", "Wundart", "Chronisch"));
        pruefeTipps("In der Beschreibung „chron“ oder „akut“ angeben.", "Feld „Chronisch“ ist leer.",
                "Feld „Wundart“ ist leer.");
        // "Chronisches" satisfies the chron check, but "12x7" is not accepted as an interval the
        // way "1x7" is.
        zeige(s, app(DOKU, "Wunde 1", "Beschreibung", "Chronisches Ulcus, VW 12x7", "Wundart", "venös"));
        pruefeTipps("Beschreibung ohne Intervall (z. B. „1x7“).");
    }

    @Test
    public void wundverlaufPrueftFelderFotoWiderspruchUndAlteMasse() {
        zeige(s, app(DOKU, "Wunde 1", "Erfasst am 01.12.2026", "L = 4 B = 3 T = 0,5"));
        // The tips expect "Wundgrund", followed directly by the label "Wundrand", to count as
        // empty; "0 Fotos" to ask for a photo; "eitrig" with "keine" to count as a contradiction;
        // and "4 x 3 x 0,5" to equal the 01.12 values.
        zeige(s, app(DOKU, "Wundverlauf", "erfasst am", "08.12.2026", "Größe in cm", "4 x 3 x 0,5",
                "Wundgrund", "Wundrand", "glatt", "Exsudat (Qualität)", "eitrig", "Entzuendungszeichen", "keine",
                "Wundfotos", "0 Fotos"));
        pruefeTipps("Noch leer: Wundgrund", "Wundfoto mit Maßband anhängen.",
                "Widerspruch: Exsudat eitrig/pusartig, aber Entzündungszeichen „keine“. Bitte prüfen.",
                "Gleiche Maße wie am 01.12.2026. Wirklich neu gemessen?");
        // Wundgrund is missing entirely here and yields no tip, so only a label present without a
        // value is reported as empty.
        zeige(s, app(DOKU, "Wundverlauf", "erfasst am", "08.12.2026", "Größe in cm", "3,5 x 3 x 0,5",
                "Exsudat (Qualität)", "eitrig", "Entzuendungszeichen", "Rötung", "Wundfotos", "2 Fotos"));
        pruefeTipps();
    }

    @Test
    public void wundtherapiePrueftIntervallUndLeereFelder() {
        zeige(s, app(DOKU, "Wunde 1", "Beschreibung", "chronisches Ulcus, VW 1x7", "Wundart", "venös"));
        zeige(s, app(DOKU, "Wundtherapie", "Wundauflage", "Wundreinigung", "Ringerlösung",
                "Fixierung", "Kompressionsbinde", "Verbandswechsel", "2 x täglich"));
        // "1x7" in the description counts as 7 per week and "2 x täglich" as 2 × 7 = 14 per week;
        // "Wundauflage" followed directly by "Wundreinigung" counts as empty.
        pruefeTipps("Intervall passt nicht zur Beschreibung: Beschreibung 7× pro Woche, Therapie 14× pro Woche.",
                "Wundauflage ist noch leer.");
        // "7 x wöchentlich" equals the description's 7 per week, and a missing Fixierung gives no
        // tip.
        zeige(s, app(DOKU, "Wundtherapie", "Wundauflage", "Hydrokolloid", "Verbandswechsel", "7 x wöchentlich"));
        pruefeTipps();
    }

    /**
     * Coordinates are relative to the view, and down time equals event time, so each call is a
     * fresh, instant touch.
     */
    private static void beruehre(View v, int aktion, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, aktion, x, y, 0));
    }

    @Test
    public void blaseKlapptZiehtUndWeichtAus() {
        zeige(s, app(DOKU, "Wunde 1", "Angesetzt am –"));
        View blase = blase(s);
        View kopf = ((ViewGroup) blase).getChildAt(0);
        // A tap without movement on the bubble's first child collapses it to the count line; a
        // second tap opens the tips again.
        beruehre(kopf, MotionEvent.ACTION_DOWN, 10, 10);
        beruehre(kopf, MotionEvent.ACTION_UP, 10, 10);
        assertEquals("1\n", texte(s));
        beruehre(kopf, MotionEvent.ACTION_DOWN, 10, 10);
        beruehre(kopf, MotionEvent.ACTION_UP, 10, 10);
        pruefeTipps("Noch keine Therapie angelegt.");

        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) blase.getLayoutParams();
        int x = lp.x, y = lp.y;
        // Moving the touch by (100, 200) between down and up must shift the window params by
        // exactly that amount.
        beruehre(kopf, MotionEvent.ACTION_DOWN, 10, 10);
        beruehre(kopf, MotionEvent.ACTION_MOVE, 110, 210);
        beruehre(kopf, MotionEvent.ACTION_UP, 110, 210);
        assertEquals((x + 100) + "," + (y + 200), lp.x + "," + lp.y);
        // Ein Feld unter der Blase: gezogen bleibt sie, auf der nächsten Maske weicht sie aus.
        zeige(s, app(DOKU, "Wunde 1", "Angesetzt am –", feld("", 0, 0, 320, y + 400)));
        assertEquals((x + 100) + "," + (y + 200), lp.x + "," + lp.y);
        // A screen with other content counts as a new form, and the bubble moves off the field
        // even though it was dragged there.
        zeige(s, app(DOKU, "Wunde 1", "Beschreibung", "akut", feld("", 0, 0, 320, y + 400)));
        assertFalse(((x + 100) + "," + (y + 200)).equals(lp.x + "," + lp.y));
    }
}
