/*
 * An accessibility service that, a moment after the foreground app's UI stops changing, reads that
 * app's visible text tree, works out which documentation screen is open, and shows hints in a
 * draggable overlay bubble, plus pulsing frames with labels over places that still need input.
 * Every event is debounced onto one main-thread handler that runs pruefeBildschirm. That method
 * gathers texts and occupied screen areas, branches on recognised screen markers into the check
 * methods, and ends in zeige, which may post platziere to move the bubble off busy areas. State
 * kept across screens (patient, pAVK flag, current wound, its last measurement and its weekly
 * interval) lets a later screen compare against values read earlier, so those earlier screens must
 * be visited first. On the report screen a floating button copies the text to the clipboard; while
 * the copy is under 30 minutes old and unchanged, it opens Telegram instead, where a second button
 * puts the text into the chat input.
 */
package de.bridero.snaphelfer;

import android.accessibilityservice.AccessibilityService;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Liest den Inhalt der gerade geöffneten Dokumentationsmaske mit und zeigt dazu
 * kleine Erinnerungen an.
 */
public class HelferService extends AccessibilityService {

    /**
     * Name of the private preferences file, which is re-read on every check. KEY_TEST (default
     * false) enables the diagnostic block in the bubble and the error display in pruefen. KEY_AUTO
     * (default true) allows zeige to schedule automatic placement of the bubble.
     */
    static final String PREFS = "einstellungen";
    static final String KEY_TEST = "testmodus";
    static final String KEY_AUTO = "autoplatz";

    // --- Plausibilitäts-Regeln ---------------------------------------------

    private static final String[] VERLAUF_FELDER = {
            "Größe in cm", "Wundgrund", "Wundrand", "Wundumgebung", "Wundgeruch",
            "Exsudat (Menge)", "Exsudat (Qualität)", "Entzuendungszeichen",
            "Schmerzen", "Wundfotos"
    };
    /**
     * These label lists matter to wertNach. A text that directly follows a label and is itself one
     * of the listed labels is taken as "no value", so an empty field is not mistaken for the next
     * label.
     */
    private static final String[] THERAPIE_FELDER = {
            "Arzt angesetzt", "angesetzt am", "Wundauflage", "Wundreinigung",
            "Fixierung", "Verbandswechsel", "Arzt abgesetzt", "abgesetzt am"
    };
    /**
     * pruefeAnamnese queries only Beschreibung, Chronisch and Wundart from this list. The
     * remaining entries serve as stop markers when deciding whether a field is empty.
     */
    private static final String[] ANAMNESE_FELDER = {
            "Beschreibung", "behandelnder Arzt", "Wundart", "Chronisch",
            "Rezidiv", "Anzahl Rezidiv", "Wunde besteht seit", "Entstehungsort",
            "Wundberater", "Persönliche Informationen", "Verheilt am"
    };

    /**
     * Parses and formats day.month.four-digit-year strings in the German locale. It is used from
     * the main-thread handler only, via datum and the gap message.
     */
    private static final SimpleDateFormat DATUM =
            new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
    /**
     * Finds the first date-shaped substring anywhere in a text, so a line like "Erfasst am"
     * followed by a date on the same line still yields its date.
     */
    private static final Pattern DATUM_RE = Pattern.compile("(\\d{2}\\.\\d{2}\\.\\d{4})");
    /**
     * Matches an integer or a decimal with dot or comma. For "L = 4,5 B = 3 T = 0.5", zahlen gets
     * 4.5, 3 and 0.5 after turning the comma into a dot.
     */
    private static final Pattern ZAHL_RE = Pattern.compile("(\\d+(?:[.,]\\d+)?)");
    /**
     * Only a single digit on each side of the x, each standing as its own word, matches. "1x7" and
     * "2 x 3" match, giving 7 and 6 once multiplied, while "12x7" does not match because no word
     * boundary precedes the 2.
     */
    private static final Pattern INTERVALL_RE = Pattern.compile("\\b(\\d)\\s*[xX]\\s*(\\d)\\b");

    /** Merkt sich über Screens hinweg den Kontext eines einzelnen Patienten. */
    private String patient = null;
    /**
     * Null means unknown. It is set true or false only when the overview screen shows the
     * influencing-factors field, and pruefeTherapie warns only on TRUE.
     */
    private Boolean pavk = null;

    /**
     * Title text such as "Wunde 2" from the last wound detail screen. It is the key into the two
     * per-wound maps below and stays until vergessen or the next title.
     */
    private String aktuelleWunde = null;
    /**
     * Per wound title, the first measurement block found on the history tab. It is read by
     * pruefeVerlauf and the dialog branch to compare or show earlier values.
     */
    private final Map<String, Messung> letzteMessung = new HashMap<>();
    /**
     * Per wound title, the visits per week parsed from the description's "NxM" pattern as N·M.
     * pruefeTherapie compares it with the dressing-change interval.
     */
    private final Map<String, Integer> intervallBeschreibung = new HashMap<>();

    /**
     * Der zuletzt kopierte Berichtstext und wann er kopiert wurde. Daran erkennt
     * der Helfer, ob der Bericht schon kopiert ist und was er in Telegram
     * einfügen soll.
     */
    private String kopierterText = null;
    /**
     * Time of the copy in milliseconds since the epoch. Each check drops kopierterText once this
     * is older than KOPIE_GUELTIG_MS, which turns the button back into "copy".
     */
    private long kopiertUm = 0;
    /** Wie lange der gemerkte Text noch „derselbe Bericht“ ist (30 Minuten). */
    private static final long KOPIE_GUELTIG_MS = 30 * 60 * 1000;

    /**
     * Package names treated as the chat app. istTelegram checks membership, and telegramOeffnen
     * launches the first one in this order that has a launch intent.
     */
    private static final String[] TELEGRAM_PAKETE = {
            "org.telegram.messenger", "org.telegram.messenger.web",
            "org.thunderdog.challegram"
    };

    // --- Oberfläche --------------------------------------------------------

    private WindowManager wm;
    /**
     * Root of the overlay bubble, built once by baueBlase and attached for the service's lifetime.
     * It holds kopfBox (icon, hidden title, counter), inhalt with the tips, and aktionen with
     * buttons.
     */
    private LinearLayout blase;
    private LinearLayout kopfBox;
    private TextView kopf;
    private TextView inhalt;
    /**
     * Round badge in the head showing how many tips are listed; zeige hides it when there are
     * none.
     */
    private TextView zaehler;
    private LinearLayout aktionen;
    /**
     * Window parameters of the bubble, shared by the drag handler and platziere. Both change x and
     * y in place and then push them with updateViewLayout.
     */
    private WindowManager.LayoutParams lp;

    /**
     * Bound to the main looper, so checks, button actions and every overlay change run on the UI
     * thread. The debounce relies on removeCallbacks finding the same pending Runnable.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The single check task that events, copying and pasting schedule. Any RuntimeException from
     * reading the other app's tree stops here, so a failing check only skips that round.
     */
    private final Runnable pruefen = () -> {
        try {
            pruefeBildschirm();
        } catch (RuntimeException e) {
            // Der Helfer darf niemals die Eingaben der mitlesenden App stören.
            if (getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_TEST, false)) {
                // zeige talks to the window manager and can throw too; the inner catch keeps a
                // failed error display from escaping the runnable.
                try { zeige(null, null, null, "Fehler: " + e); } catch (RuntimeException ignored) {}
            }
        }
    };
    /**
     * Whether the tips text is shown. A tap on the head toggles it, and zeige sets it back to true
     * whenever the tip content changes.
     */
    private boolean aufgeklappt = true;
    /** Flächen am Bildschirm, die die Blase nicht verdecken soll. */
    private final List<Rect> belegt = new ArrayList<>();
    /** Hat eine Person die Blase schon selbst verschoben? Dann nicht mehr anfassen. */
    private boolean manuellVerschoben = false;
    /**
     * Fingerprint of the last shown tip list plus button count. A different fingerprint reopens a
     * collapsed bubble, an equal one leaves the user's choice alone.
     */
    private String letzterInhalt = "";
    /**
     * Screen name from the previous zeige call. A change resets manuellVerschoben so automatic
     * placement resumes on the new screen.
     */
    private String letzteMaske = null;
    /** Zuletzt gelesener Berichtstext, Grundlage für die Kategorie-Hinweise. */
    private String letzterBerichtText = "";
    /**
     * Category names seen ticked in the category dialog. They are subtracted in offeneKategorien
     * and cleared when the report screen says no category has been chosen yet.
     */
    private final Set<String> gesetzteKategorien = new HashSet<>();
    /** Eigene „blinkende“ Markierungen über fremden Maskenfeldern. */
    private final Map<String, Marke> marken = new HashMap<>();
    /**
     * Kept as a field so rahmenWeg can cancel exactly the Runnable that blinkeUm scheduled; a new
     * method reference each time would not match in removeCallbacks.
     */
    private final Runnable rahmenAus = this::rahmenWeg;
    /** Prüft alle sechs Stunden auf neue Versionen. */
    private final Runnable updatePruefung = new Runnable() {
        // Reschedules itself six hours after each run. The first run is posted 20 seconds after
        // connecting, and onDestroy removes the pending run.
        @Override public void run() {
            Updater.pruefe(HelferService.this, null);
            handler.postDelayed(this, 6 * 60 * 60 * 1000L);
        }
    };

    /** Meldet dem Updater, wenn der Bildschirm ausgeht. */
    private final BroadcastReceiver bildschirmAus = new BroadcastReceiver() {
        // Receives ACTION_SCREEN_OFF, which is delivered only to receivers registered at runtime,
        // as done in onServiceConnected.
        @Override public void onReceive(Context c, Intent i) {
            Updater.beiBildschirmAus(c);
        }
    };

    /**
     * wm must be assigned before baueBlase, because baueBlase ends by adding the bubble through
     * it.
     */
    @Override
    protected void onServiceConnected() {
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        baueBlase();
        // Kurz nach dem Einschalten nach einer neuen Version fragen.
        handler.postDelayed(updatePruefung, 20_000);

        IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // Failure to register is ignored, and onDestroy wraps the matching unregister the same
        // way, so neither step can stop the service.
        try { registerReceiver(bildschirmAus, f); } catch (RuntimeException ignored) {}
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        CharSequence pkg = event.getPackageName();
        // Events from this app's own overlays are dropped; otherwise every bubble or button update
        // would schedule yet another check.
        if (pkg != null && getPackageName().contentEquals(pkg)) return; // unsere eigene Blase
        // Nicht bei jedem Pinselstrich prüfen, sondern erst, wenn es sich beruhigt hat.
        handler.removeCallbacks(pruefen);
        // Each event cancels the pending check and schedules a new one. The check therefore runs
        // 350 ms after the last event of a burst, for example once after a whole scroll.
        handler.postDelayed(pruefen, 350);
    }

    /**
     * Nothing is running in the background that would need stopping here.
     */
    @Override
    public void onInterrupt() {}

    @Override
    public void onDestroy() {
        // Pending checks are removed first, so no queued pruefen can re-add overlays after they
        // are taken down below.
        handler.removeCallbacks(pruefen);
        handler.removeCallbacks(updatePruefung);
        try { unregisterReceiver(bildschirmAus); } catch (RuntimeException ignored) {}
        // Only the bubble is removed here; the frame, anchor button and marks are removed by their
        // own helpers, followed by the per-patient state.
        if (blase != null && drin(blase)) wm.removeView(blase);
        rahmenWeg();
        ankerWeg();
        alleMarkenWeg();
        vergessen();
        kopierterText = null;
        super.onDestroy();
    }

    /**
     * Clears everything tied to one patient. It runs when the overview shows a different patient
     * name and on destroy; categories and the copied text are left untouched.
     */
    private void vergessen() {
        patient = null;
        pavk = null;
        aktuelleWunde = null;
        letzteMessung.clear();
        intervallBeschreibung.clear();
    }

    // --- Prüfen ------------------------------------------------------------

    private void pruefeBildschirm() {
        // Reads the active window's tree. Telegram gets an early branch; otherwise the screen is
        // recognised in this order: report (by "Übergabe" or "Neuer Bericht" plus an input field),
        // category dialog, history, therapy, overview, then wound detail by its "Wunde N" title.
        AccessibilityNodeInfo root = getRootInActiveWindow();
        SharedPreferences einst = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Preferences are read again on every check, so turning test mode on takes effect on the
        // next event without reconnecting.
        boolean test = einst.getBoolean(KEY_TEST, false);
        if (root == null) {
            // With no readable window the bubble disappears, unless test mode wants to say why.
            zeige(null, null, null, test ? "keine Maske lesbar" : null);
            return;
        }

        // A node without package name gets "?", which matches none of the checks below and falls
        // through to the normal screen detection.
        String paket = root.getPackageName() == null ? "?" : root.getPackageName().toString();
        // Returning here leaves the bubble, buttons and marks exactly as the last real screen left
        // them, for example while the notification shade is open.
        if (paket.equals(getPackageName()) || paket.equals("com.android.systemui")) {
            // Eigene Oberfläche und Systemleiste werden nicht geprüft.
            return;
        }

        List<String> t = new ArrayList<>();
        // Texts in depth-first order; the value lookups rely on a value coming right after its
        // label in this list.
        sammle(root, t, 0);

        // Wo sind Maskenfelder? Dort darf keine Blase liegen, sie verdeckt sonst etwas.
        belegt.clear();
        // belegt is rebuilt on every check from the current tree, then the keyboard area is
        // appended; platziere and the button placement read it afterwards.
        sammleFlaechen(root, 0);
        tastaturFlaeche();

        String maske = null;
        List<String> tipps = new ArrayList<>();
        List<Aktion> knoepfe = new ArrayList<>();
        StringBuilder diag = new StringBuilder();
        // Diagnostic lines are collected in every branch but shown only in test mode.
        diag.append("\nTexte gelesen: ").append(t.size());

        // Nach längerer Zeit ist aus „derselbe Bericht“ eine neue Übergabe geworden.
        // Dann darf der gemerkte Text nicht länger den Kopier-Knopf auslösen.
        if (kopierterText != null && System.currentTimeMillis() - kopiertUm > KOPIE_GUELTIG_MS) {
            // Once expired, the report button falls back to "copy", and Telegram no longer offers
            // pasting.
            kopierterText = null;
        }

        // This branch ends the check early. The screen detection further down is not reached while
        // a Telegram window is in front.
        if (istTelegram(paket)) {
            // Telegram-Chat: Knopf zum Einfügen des kopierten Berichts anbieten.
            rahmenWeg();
            alleMarkenWeg();
            AccessibilityNodeInfo feld = findeEditierbar(root);
            diag.append("\nEingabefeld: ").append(feld == null ? "nicht gefunden" : "gefunden");
            if (kopierterText != null && feld != null) {
                maske = "Telegram-Chat";
                Rect fr = new Rect(); feld.getBoundsInScreen(fr);
                // In the chat the button sits right-aligned above the input field, because the
                // keyboard usually occupies the space below it.
                zeigeAnker("📥 Bericht einfügen", this::inTelegramEinfuegen, fr, null, true);
            } else {
                ankerWeg();
            }
            // Only test mode names the screen when nothing was copied, so the bubble can stay
            // hidden otherwise.
            if (maske == null && test) maske = "Telegram (kein kopierter Bericht)";
            zeige(maske, tipps, knoepfe, test ? "Helfer " + version() + " · App: " + paket
                    + "\nMaske: " + (maske == null ? "nicht erkannt" : maske) + diag : null);
            return;
        }

        // Berichtsmaske: erkennbar an „Übergabe“ (auch unsichtbar) oder am Titel „Neuer Bericht“.
        AccessibilityNodeInfo ueb = findeExakt(root, "Übergabe", true);
        AccessibilityNodeInfo bericht = findeExakt(root, "Neuer Bericht");
        boolean berichtOffen = ueb != null || bericht != null;
        // The first visible editable node is taken as the report text field.
        AccessibilityNodeInfo feld = berichtOffen ? findeEditierbar(root) : null;
        if (berichtOffen && feld != null) {
            maske = "Bericht";
            String text = feldText(feld);
            // Null when no "Übergabe" node exists or its state cannot be read; both count as "not
            // set" below.
            Boolean uebergeben = ueb == null ? null : uebergabeGesetzt(ueb, diag);
            if (Boolean.TRUE.equals(uebergeben)) {
                // Once the handover is set, the blinking frame from berichtKopieren has done its
                // job and goes away.
                rahmenWeg();
            }
            Rect fr = new Rect(); feld.getBoundsInScreen(fr);
            Rect ur = null;
            // Bounds of the "Neuer Bericht" title, used by zeigeBerichtKnopf as the row to centre
            // the button on.
            if (bericht != null) { ur = new Rect(); bericht.getBoundsInScreen(ur); }
            // Kopier-Knopf; ist der Text schon kopiert, der Sprung zu Telegram.
            if (text.isEmpty()) {
                ankerWeg();  // leerer Bericht: kein Knopf
            } else if (text.equals(kopierterText)) {
                zeigeBerichtKnopf("✈️ Telegram öffnen", this::telegramOeffnen, fr, ur);
            } else {
                zeigeBerichtKnopf("📋 Bericht kopieren", this::berichtKopieren, fr, ur);
            }
            // Stored for offeneKategorien, which the category dialog also calls when this report
            // screen is no longer visible.
            letzterBerichtText = text;

            // The screen says no category is set yet, so ticks remembered from an earlier dialog
            // no longer apply.
            if (startetMit(t, "Es wurde noch keine Kategorie")) gesetzteKategorien.clear();

            Set<String> offen = offeneKategorien();
            diag.append("\nKategorie-Hinweis: ").append(offen.isEmpty() ? "–" : String.join(", ", offen));

            String uebGrund = KategorieErkennung.uebergabeGrund(text);
            // The handover label needs a reason from the text, a visible switch and a state other
            // than TRUE; an unreadable state (null) still gets the label.
            boolean uebMarke = uebGrund != null && ueb != null && ueb.isVisibleToUser()
                    && !Boolean.TRUE.equals(uebergeben);
            diag.append("\nÜbergabe-Hinweis: ").append(uebGrund == null ? "–" : uebGrund)
                    .append(" (Übergabe gesetzt: ").append(uebergeben)
                    .append(", sichtbar: ").append(ueb != null && ueb.isVisibleToUser()).append(')');
            // Where the report button ended up, and whether the keyboard is open, is shown in
            // diagnostics, because both decide its position.
            diag.append("\nKopier-Knopf: ").append(letzteAnkerLage)
                    .append(", Tastatur: ").append(tastaturOben >= 0 ? "offen" : "zu");

            // So wie auf dem Kategorien-Bildschirm: Wo etwas fehlt, ein blinkendes
            // Schild über der Stelle – nicht eine Zeile am Blasenrand.
            markenWegAusser(offen.isEmpty() ? "-" : "kat", uebMarke ? "ueb" : "-");
            if (uebMarke) {
                Rect ur2 = new Rect(); ueb.getBoundsInScreen(ur2);
                markiere("ueb", ur2, "Übergabe setzen", false);
            }
            if (!offen.isEmpty()) {
                // Partial match after KategorieErkennung.normalisiere, so the category button is
                // found even with a longer label text.
                AccessibilityNodeInfo kb = findeEnthaelt(root, "kategorie ausw", 0);
                diag.append("\nKategorie-Knopf: ").append(kb == null ? "NICHT gefunden" : "gefunden");
                if (kb != null) {
                    Rect kr = new Rect(); kb.getBoundsInScreen(kr);
                    // One label on the category button lists all open categories, for example
                    // „Wunde“, „Schmerz“ when both are missing.
                    markiere("kat", kr,
                            "Reiter „" + String.join("“, „", offen) + "“ setzen", false);
                }
            }
        // Dialog „Kategorien auswählen“.
        } else if (t.contains("Kategorien auswählen")) {
            // Merken, welche Kategorien angehakt sind und welche nicht.
            StringBuilder zust = new StringBuilder();
            // Only categories found on screen are updated. A box whose state cannot be read (null)
            // leaves the remembered state as it was.
            for (String name : KategorieErkennung.KATEGORIEN.keySet()) {
                AccessibilityNodeInfo n = findeExakt(root, name);
                if (n == null) continue;
                Boolean an = angehakt(n);
                zust.append(name).append('=').append(an).append(' ');
                if (Boolean.TRUE.equals(an)) gesetzteKategorien.add(name);
                else if (Boolean.FALSE.equals(an)) gesetzteKategorien.remove(name);
            }
            diag.append("\nKategorien: ").append(zust.toString().trim());
            // Offene Kategorien bekommen auf dieser Maske ihr Schild.
            Set<String> offen = offeneKategorien();
            // Ids of the per-category marks drawn in this pass; any mark not among them is removed
            // afterwards, including "kat" and "ueb" from the report screen.
            Set<String> behalten = new HashSet<>();
            for (String name : offen) {
                AccessibilityNodeInfo n = findeExakt(root, name);
                if (n == null) continue;
                Rect zr = zeilenRahmen(n);
                markiere("kat-" + name, zr, "bitte setzen", true);
                behalten.add("kat-" + name);
            }
            for (String id : new ArrayList<>(marken.keySet())) if (!behalten.contains(id)) markeWeg(id);

            // The final cleanup spares exactly this screen name, which is why the per-category
            // marks drawn above stay visible on the dialog.
            maske = "Dialog Kategorien";
        // Dialog „Größe der Wunde“: the wound-measuring tips belong here, not to the categories.
        } else if (t.contains("Größe der Wunde")) {
            maske = "Dialog Größe der Wunde";
            // With a known wound and a stored measurement, the earlier L, B and T values are
            // shown; otherwise the tip asks to open the history tab first, since only it fills
            // letzteMessung.
            Messung m = aktuelleWunde == null ? null : letzteMessung.get(aktuelleWunde);
            if (m != null) {
                tipps.add("Zuletzt " + m.datumText + ":  L " + zahl(m.werte[0])
                        + " · B " + zahl(m.werte[1]) + " · T " + zahl(m.werte[2]) + " cm");
            } else {
                tipps.add("Vorwert unbekannt – vorher kurz den Reiter „Verlauf“ der Wunde öffnen.");
            }
            tipps.add("Mit Maßband messen, Tiefe nicht vergessen.");
        } else if (t.contains("Wundverlauf")) {
            maske = "Wundverlauf";
            // The history screen is checked for empty fields, missing photos, contradictions and
            // values that repeat the earlier ones.
            pruefeVerlauf(t, tipps);
        } else if (t.contains("Wundtherapie")) {
            maske = "Wundtherapie";
            // The therapy screen is checked for compression with pAVK, an interval mismatch and
            // empty fields.
            pruefeTherapie(t, tipps);
        } else if (t.contains("Wunddoku")) {
            maske = "Wunddoku (Übersicht)";
            // Kontext: besteht ein PAVK als beeinflussender Faktor?
            int i = t.indexOf("Wunddoku");
            // The patient name is taken to be the text right after "Wunddoku". A different name
            // clears all per-patient state before the new name is stored.
            String p = (i + 1 < t.size()) ? t.get(i + 1) : null;
            if (p != null && !p.equals(patient)) { vergessen(); patient = p; }
            // With an empty label list, any following text counts as the value unless it starts
            // with "erstellt von" or "zuletzt geändert".
            String fak = wertNach(t, "Beeinflussende Faktoren", new String[0]);
            // When the field is missing, pavk keeps its previous value rather than becoming false.
            if (fak != null) pavk = fak.toLowerCase(Locale.GERMANY).contains("pavk");
        } else {
            // A wound detail screen is recognised by a text of the form "Wunde" plus digits; which
            // tab is open is then decided by the texts it shows.
            String wunde = wundTitel(t);
            if (wunde != null) {
                aktuelleWunde = wunde;
                // The history tab lists entries starting with "Erfasst am"; its first measurement
                // is remembered for later comparison.
                if (t.contains("Erfasst am") || startetMit(t, "Erfasst am")) {
                    maske = wunde + " – Verlauf";
                    merkeLetzteMessung(t, wunde);
                } else if (startetMit(t, "Angesetzt am") || startetMit(t, "Abgesetzt am")) {
                    maske = wunde + " – Therapie";
                    // The therapy tab lists start and stop dates; gaps between them are checked.
                    pruefeTherapieLuecke(t, tipps);
                } else if (t.contains("Beschreibung")) {
                    maske = wunde + " – Anamnese";
                    // The anamnesis tab stores the weekly interval for this wound, which the
                    // therapy screen compares against later.
                    pruefeAnamnese(t, wunde, tipps);
                } else {
                    maske = wunde;
                }
            }
        }

        // Floating button and handover frame belong to the report screen only, and every other
        // result removes them.
        if (!"Bericht".equals(maske)) { rahmenWeg(); ankerWeg(); }
        // Marks survive only on the report screen and the category dialog, the two places that
        // draw them.
        if (!"Bericht".equals(maske) && !"Dialog Kategorien".equals(maske)) alleMarkenWeg();
        zeige(maske, tipps, knoepfe, test ? "Helfer " + version() + " · App: " + paket
                + "\nMaske: " + (maske == null ? "nicht erkannt" : maske) + diag : null);
    }

    /**
     * A label present on screen whose wertNach value is null counts as empty, so fields the screen
     * does not show are not reported.
     */
    private void pruefeVerlauf(List<String> t, List<String> tipps) {
        // Leere Felder.
        List<String> leer = new ArrayList<>();
        for (String f : VERLAUF_FELDER) {
            if (t.contains(f) && wertNach(t, f, VERLAUF_FELDER) == null) leer.add(f);
        }
        if (!leer.isEmpty()) tipps.add("Noch leer: " + String.join(", ", leer));

        // Wundfotos nur mit Maßband.
        String fotos = wertNach(t, "Wundfotos", VERLAUF_FELDER);
        // A photo value beginning with the digit 0 triggers the reminder; anything else, or no
        // value, does not.
        if (fotos != null && fotos.startsWith("0")) tipps.add("Wundfoto mit Maßband anhängen.");

        // Eitriges Exsudat schließt keine Entzündungszeichen aus.
        String qual = klein(wertNach(t, "Exsudat (Qualität)", VERLAUF_FELDER));
        // Lower-cased so "Pus" and "Eitrig" match. An empty inflammation field counts like
        // "keine", so the contradiction is reported in both cases.
        String entz = klein(wertNach(t, "Entzuendungszeichen", VERLAUF_FELDER));
        if (qual != null && (qual.contains("pus") || qual.contains("eitr"))
                && (entz == null || entz.startsWith("kein"))) {
            tipps.add("Widerspruch: Exsudat eitrig/pusartig, aber Entzündungszeichen „keine“. Bitte prüfen.");
        }

        // Messungen nie abschreiben: Ist „erfasst am“ neu, Werte aber die alten?
        String groesse = wertNach(t, "Größe in cm", VERLAUF_FELDER);
        // Matched case-insensitively against the screen labels by wertNach; its value is parsed
        // with datum below.
        String erfasst = wertNach(t, "erfasst am", VERLAUF_FELDER);
        // Example: stored 4 × 3 × 0.5 from an earlier date, and now "4 x 3 x 0,5" with a later
        // date gives the same three numbers within 0.001, so the "really measured again?" tip
        // appears.
        Messung alt = aktuelleWunde == null ? null : letzteMessung.get(aktuelleWunde);
        if (groesse != null && alt != null) {
            double[] neu = zahlen(groesse);
            Date d = datum(erfasst);
            // All four conditions must hold. With fewer than three numbers, an unreadable date on
            // either side, or a date that is not later, no comparison is made.
            if (neu.length >= 3 && d != null && alt.datum != null
                    && d.after(alt.datum) && gleich(neu, alt.werte)) {
                tipps.add("Gleiche Maße wie am " + alt.datumText + ". Wirklich neu gemessen?");
            }
        }
    }

    /**
     * The pAVK warning needs the Fixierung value to contain "kompression" and pavk to be TRUE,
     * which only the overview screen sets.
     */
    private void pruefeTherapie(List<String> t, List<String> tipps) {
        // Kompression bei pAVK nur mit ärztlicher Abklärung.
        String fix = klein(wertNach(t, "Fixierung", THERAPIE_FELDER));
        if (fix != null && fix.contains("kompression") && Boolean.TRUE.equals(pavk)) {
            tipps.add("Achtung: Kompression, aber pAVK bei den beeinflussenden Faktoren. Ärztliche Anordnung/Abklärung vorhanden?");
        }

        // Intervall der Behandlung zur Beschreibung der Wunde.
        Integer proWoche = therapieProWoche(t);
        // Both the therapy interval and the described interval must be known and differ, for
        // example 7 per week described against 14 derived from "2 x täglich".
        Integer soll = aktuelleWunde == null ? null : intervallBeschreibung.get(aktuelleWunde);
        if (proWoche != null && soll != null && !proWoche.equals(soll)) {
            tipps.add("Intervall passt nicht zur Beschreibung: Beschreibung "
                    + soll + "× pro Woche, Therapie " + proWoche + "× pro Woche.");
        }

        // Only these four labels are checked, and only when the screen shows them.
        for (String f : new String[]{"Wundauflage", "Wundreinigung", "Fixierung", "Verbandswechsel"}) {
            if (t.contains(f) && wertNach(t, f, THERAPIE_FELDER) == null) tipps.add(f + " ist noch leer.");
        }
    }

    /**
     * Scans at most four texts after "Verbandswechsel", stopping at the next therapy label, and
     * takes the first integer in them. "1 x täglich" gives 7, "2 x wöchentlich" gives 2, and text
     * without either keyword gives null.
     */
    private Integer therapieProWoche(List<String> t) {
        int i = t.indexOf("Verbandswechsel");
        if (i < 0) return null;
        StringBuilder sb = new StringBuilder();
        for (int k = i + 1; k < t.size() && k <= i + 4 && !istFeld(t.get(k), THERAPIE_FELDER); k++) {
            sb.append(t.get(k)).append(' ');
        }
        String s = sb.toString().toLowerCase(Locale.GERMANY);
        Matcher m = Pattern.compile("(\\d+)").matcher(s);
        if (!m.find()) return null;
        int n = Integer.parseInt(m.group(1));
        // "täglich" is tested before "woche", so a text with both counts as daily.
        if (s.contains("täglich") || s.contains("tgl")) return n * 7;
        if (s.contains("wöchentl") || s.contains("woche")) return n;
        return null;
    }

    /**
     * The interval is N·M from the first "NxM" in the description, stored under this wound. For
     * "1x7" this is 7, which equals therapieProWoche's result for "1 x täglich".
     */
    private void pruefeAnamnese(List<String> t, String wunde, List<String> tipps) {
        String b = wertNach(t, "Beschreibung", ANAMNESE_FELDER);
        if (b != null) {
            Matcher m = INTERVALL_RE.matcher(b);
            if (m.find()) intervallBeschreibung.put(wunde, Integer.parseInt(m.group(1)) * Integer.parseInt(m.group(2)));
            else tipps.add("Beschreibung ohne Intervall (z. B. „1x7“).");
            String kb = b.toLowerCase(Locale.GERMANY);
            // Any of the three substrings satisfies the check, anywhere in the lower-cased
            // description.
            if (!kb.contains("chron") && !kb.contains("akut") && !kb.contains("akt")) {
                tipps.add("In der Beschreibung „chron“ oder „akut“ angeben.");
            }
        }
        // Reported only when the label is on screen and the next text is another label, a metadata
        // line, or nothing.
        if (t.contains("Chronisch") && wertNach(t, "Chronisch", ANAMNESE_FELDER) == null) tipps.add("Feld „Chronisch“ ist leer.");
        if (t.contains("Wundart") && wertNach(t, "Wundart", ANAMNESE_FELDER) == null) tipps.add("Feld „Wundart“ ist leer.");
    }

    /**
     * Each stop date is paired with the earliest start date on or after it. Dates parse to local
     * midnight, so restarting the next day differs by 24 hours (25 around a clock change) and
     * stays under the 25-hour limit, while a start two days later (48 hours) is reported.
     */
    private void pruefeTherapieLuecke(List<String> t, List<String> tipps) {
        List<Date> an = new ArrayList<>(), ab = new ArrayList<>();
        for (String s : t) {
            // A line without a readable date is skipped and does not count as an entry.
            if (s.startsWith("Angesetzt am")) { Date d = datum(s); if (d != null) an.add(d); }
            if (s.startsWith("Abgesetzt am")) { Date d = datum(s); if (d != null) ab.add(d); }
        }
        long tag = 24L * 60 * 60 * 1000;
        for (Date a : ab) {
            Date naechste = null;
            for (Date s : an) {
                if (!s.before(a) && (naechste == null || s.before(naechste))) naechste = s;
            }
            if (naechste != null && naechste.getTime() - a.getTime() > tag + 60 * 60 * 1000) {
                tipps.add("Lücke in der Therapie: abgesetzt " + DATUM.format(a)
                        + ", neu angesetzt erst " + DATUM.format(naechste) + ".");
            }
        }
        // Only when neither start nor stop dates could be read at all.
        if (ab.isEmpty() && an.isEmpty()) tipps.add("Noch keine Therapie angelegt.");
    }

    /**
     * Walks the "Erfasst am" entries in screen order. The date comes from the same text or the
     * next one, and the measurements from a text starting with "L =" or "L=" within the following
     * four.
     */
    private void merkeLetzteMessung(List<String> t, String wunde) {
        for (int i = 0; i < t.size(); i++) {
            if (!t.get(i).startsWith("Erfasst am")) continue;
            // Datum steht entweder in derselben Zeile …
            String dt = null;
            Matcher dm = DATUM_RE.matcher(t.get(i));
            if (dm.find()) dt = dm.group(1);
            else if (i + 1 < t.size()) {
                dm = DATUM_RE.matcher(t.get(i + 1));
                if (dm.find()) dt = dm.group(1);
            }
            // … oder in der nächsten. Die Maße folgen in einer der nächsten vier Zeilen.
            for (int k = i + 1; k < t.size() && k <= i + 4; k++) {
                // Both spellings of the length prefix are accepted; other lines in the window are
                // skipped.
                if (!t.get(k).startsWith("L =") && !t.get(k).startsWith("L=")) continue;
                double[] w = zahlen(t.get(k));
                // Stored only with at least three numbers and a date; the first three are taken as
                // L, B and T.
                if (w.length >= 3 && dt != null) {
                    Messung m = new Messung();
                    m.werte = new double[]{w[0], w[1], w[2]};
                    m.datumText = dt;
                    m.datum = datum(dt);
                    letzteMessung.put(wunde, m);
                }
                // Stops at the first measurement line found, even if nothing was stored. Later
                // entries can only be used when an earlier "Erfasst am" had no such line within
                // reach.
                return;
            }
        }
    }

    // --- Werkzeuge zum Lesen der Maske -------------------------------------

    /** Sammelt alle sichtbaren Texte der Oberfläche, in Lesereihenfolge. */
    private void sammle(AccessibilityNodeInfo n, List<String> out, int tiefe) {
        // Depth is capped at 40, and an invisible node ends its whole subtree. Text falls back to
        // the content description when missing or empty.
        if (n == null || tiefe > 40 || !n.isVisibleToUser()) return;
        CharSequence tx = n.getText();
        if (tx == null || tx.length() == 0) tx = n.getContentDescription();
        if (tx != null) {
            String s = tx.toString().trim();
            if (!s.isEmpty()) out.add(s);
        }
        for (int i = 0; i < n.getChildCount(); i++) sammle(n.getChild(i), out, tiefe + 1);
    }

    /** Der Wert eines Feldes steht als nächster Text hinter der Bezeichnung. */
    private String wertNach(List<String> t, String feld, String[] felder) {
        // Uses the first case-insensitive label match only. Null if the label is absent, last in
        // the list, or followed by another label or a created-by/changed-by line.
        int i = -1;
        for (int k = 0; k < t.size(); k++) {
            if (t.get(k).equalsIgnoreCase(feld)) { i = k; break; }
        }
        if (i < 0 || i + 1 >= t.size()) return null;
        String w = t.get(i + 1);
        if (istFeld(w, felder) || w.startsWith("erstellt von") || w.startsWith("zuletzt geändert")) return null;
        return w;
    }

    /**
     * Case-insensitive, so "erfasst am" also matches labels written with a capital letter.
     */
    private boolean istFeld(String s, String[] felder) {
        for (String f : felder) if (f.equalsIgnoreCase(s)) return true;
        return false;
    }

    /**
     * The whole text must match, so "Wunde 2" counts but "Wunde 2 rechts" does not; the first one
     * in reading order wins.
     */
    private String wundTitel(List<String> t) {
        for (String s : t) if (s.matches("Wunde \\d+")) return s;
        return null;
    }

    /** Sucht einen sichtbaren Knoten, dessen Text den Begriff ENTHÄLT (also nicht nur exakt gleich). */
    private AccessibilityNodeInfo findeEnthaelt(AccessibilityNodeInfo n, String teil, int tiefe) {
        // Invisible nodes cannot match themselves, but their children are still searched. Both
        // sides go through KategorieErkennung.normalisiere, and whitespace runs in the node text
        // are collapsed first.
        if (n == null || tiefe > 40) return null;
        CharSequence a = n.getText() != null ? n.getText() : n.getContentDescription();
        if (a != null && n.isVisibleToUser()
                && KategorieErkennung.normalisiere(a.toString()).replaceAll("\\s+", " ").contains(KategorieErkennung.normalisiere(teil))) {
            return n;
        }
        for (int i = 0; i < n.getChildCount(); i++) {
            AccessibilityNodeInfo k = findeEnthaelt(n.getChild(i), teil, tiefe + 1);
            if (k != null) return k;
        }
        return null;
    }

    /**
     * Case-sensitive prefix test over all collected texts.
     */
    private boolean startetMit(List<String> t, String anfang) {
        for (String s : t) if (s.startsWith(anfang)) return true;
        return false;
    }

    /**
     * Null passes through, so callers can lower-case an optional field value and test it for null
     * afterwards.
     */
    private static String klein(String s) { return s == null ? null : s.toLowerCase(Locale.GERMANY); }

    /**
     * Returns an empty array when the text holds no number; callers check the length before
     * indexing.
     */
    private static double[] zahlen(String s) {
        List<Double> l = new ArrayList<>();
        Matcher m = ZAHL_RE.matcher(s);
        while (m.find()) l.add(Double.parseDouble(m.group(1).replace(',', '.')));
        double[] r = new double[l.size()];
        for (int i = 0; i < r.length; i++) r[i] = l.get(i);
        return r;
    }

    /**
     * Compares the first three values only, each within 0.001, so both arrays must have at least
     * three entries.
     */
    private static boolean gleich(double[] a, double[] b) {
        for (int i = 0; i < 3; i++) if (Math.abs(a[i] - b[i]) > 0.001) return false;
        return true;
    }

    /**
     * Whole numbers lose their fraction, and others use a decimal comma: 4.0 gives "4", 4.5 gives
     * "4,5".
     */
    private static String zahl(double d) {
        return d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d).replace('.', ',');
    }

    /**
     * Uses the first date-shaped substring. Null for null input, no match, or a parse failure.
     */
    private static Date datum(String s) {
        if (s == null) return null;
        Matcher m = DATUM_RE.matcher(s);
        if (!m.find()) return null;
        try { return DATUM.parse(m.group(1)); } catch (ParseException e) { return null; }
    }

    // --- Blase zeichnen ----------------------------------------------------

    private void baueBlase() {
        // Built hidden and attached once. Later checks only change texts, visibility and position;
        // the view is never rebuilt.
        blase = new LinearLayout(this);
        blase.setOrientation(LinearLayout.VERTICAL);

        // Kopfzeile: Titel zuklappen / bewegen.
        kopfBox = new LinearLayout(this);
        kopfBox.setOrientation(LinearLayout.HORIZONTAL);
        kopfBox.setGravity(Gravity.CENTER_VERTICAL);
        kopfBox.setPadding(dp(8), dp(6), dp(8), dp(6));
        kopfBox.setMinimumHeight(dp(48));
        // Head pill in the app's petrol colour with a coral border, defined on MainActivity.
        GradientDrawable kbg = new GradientDrawable();
        kbg.setColor(MainActivity.PETROL);
        kbg.setCornerRadius(dp(26));
        kbg.setStroke(dp(2), MainActivity.KORALLE);
        kopfBox.setBackground(kbg);

        ImageView auge = new ImageView(this);
        auge.setImageResource(R.drawable.ic_auge);
        kopfBox.addView(auge, new LinearLayout.LayoutParams(dp(32), dp(32)));

        kopf = new TextView(this);
        kopf.setTextColor(Color.WHITE);
        kopf.setTypeface(null, Typeface.BOLD);
        kopf.setTextSize(15);
        kopf.setText("BrideRo-Tipps");
        kopf.setPadding(dp(8), 0, dp(6), 0);
        kopfBox.addView(kopf);

        zaehler = new TextView(this);
        zaehler.setTextColor(Color.WHITE);
        zaehler.setTypeface(null, Typeface.BOLD);
        zaehler.setTextSize(13);
        zaehler.setGravity(Gravity.CENTER);
        GradientDrawable zbg = new GradientDrawable();
        zbg.setShape(GradientDrawable.OVAL);
        zbg.setColor(MainActivity.KORALLE);
        zaehler.setBackground(zbg);
        LinearLayout.LayoutParams zlp = new LinearLayout.LayoutParams(dp(24), dp(24));
        zlp.leftMargin = dp(4);
        kopfBox.addView(zaehler, zlp);

        // Inhalt: die eigentlichen Tipps.
        inhalt = new TextView(this);
        inhalt.setTextColor(MainActivity.DUNKEL);
        inhalt.setTextSize(14);
        // The width cap makes long tips wrap instead of growing the bubble across the screen.
        inhalt.setMaxWidth(dp(280));
        inhalt.setPadding(dp(14), dp(10), dp(14), dp(10));
        GradientDrawable ibg = new GradientDrawable();
        ibg.setColor(MainActivity.SAND);
        ibg.setCornerRadius(dp(14));
        inhalt.setBackground(ibg);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ilp.topMargin = dp(4);

        // Knöpfe unter den Tipps.
        aktionen = new LinearLayout(this);
        aktionen.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        alp.topMargin = dp(4);

        blase.addView(kopfBox, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        blase.addView(inhalt, ilp);
        blase.addView(aktionen, alp);
        // Stays hidden until zeige has something to show.
        blase.setVisibility(View.GONE);

        // An accessibility overlay needs no separate draw-over-apps permission for this service.
        // FLAG_NOT_FOCUSABLE keeps keyboard focus in the app underneath.
        lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = dp(12);
        // Start position near the top left, used until a drag or platziere moves it.
        lp.y = dp(120);

        // Tippen klappt auf/zu, Ziehen an der Kopfzeile verschiebt.
        kopfBox.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state: start position of the bubble, start position of the finger, and
            // whether the finger moved far enough to count as a drag.
            int ox, oy; float sx, sy; boolean bewegt;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sx = e.getRawX(); sy = e.getRawY();
                        // ACTION_DOWN must return true, or the view would not get the following
                        // MOVE and UP events.
                        ox = lp.x; oy = lp.y; bewegt = false; return true;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) (e.getRawX() - sx), dy = (int) (e.getRawY() - sy);
                        // Moving more than 6 dp makes it a drag, which also stops automatic
                        // placement until the screen changes. Smaller moves still shift the bubble
                        // but count as a tap.
                        if (Math.abs(dx) > dp(6) || Math.abs(dy) > dp(6)) {
                            bewegt = true;
                            manuellVerschoben = true;
                        }
                        lp.x = ox + dx; lp.y = oy + dy;
                        // Updating a detached view would throw, hence the attachment check.
                        if (drin(blase)) wm.updateViewLayout(blase, lp);
                        return true;
                    case MotionEvent.ACTION_UP:
                        // A tap toggles the tips, but an empty tip text stays hidden even when
                        // expanded.
                        if (!bewegt) {
                            aufgeklappt = !aufgeklappt;
                            inhalt.setVisibility(aufgeklappt && inhalt.getText().length() > 0
                                    ? View.VISIBLE : View.GONE);
                        }
                        return true;
                }
                return false;
            }
        });

        // wm.addView is the last step, once the touch handler and layout parameters are in place.
        wm.addView(blase, lp);
    }

    /**
     * Does nothing before baueBlase has run. With no tips, no buttons and no test text, the bubble
     * is hidden and the fingerprint cleared, so the next content reopens it.
     */
    private void zeige(String maske, List<String> tipps, List<Aktion> knoepfe, String testInfo) {
        if (blase == null) return;
        int n = tipps == null ? 0 : tipps.size();
        int k = knoepfe == null ? 0 : knoepfe.size();
        if (n == 0 && k == 0 && testInfo == null) { blase.setVisibility(View.GONE); letzterInhalt = ""; return; }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append("• ").append(tipps.get(i)).append('\n');
        // The diagnostics follow the tips after a blank line, or stand alone when there are no
        // tips.
        if (testInfo != null) sb.append(n > 0 ? "\n" : "").append("Testmodus\n").append(testInfo);

        // Test text is left out of the fingerprint, so changing diagnostics do not reopen a bubble
        // the user collapsed.
        String inhaltNeu = (tipps == null ? "" : tipps.toString()) + k;
        if (!inhaltNeu.equals(letzterInhalt)) { aufgeklappt = true; letzterInhalt = inhaltNeu; }

        // The head shows only the icon and the counter; the title text stays hidden.
        kopf.setVisibility(View.GONE);
        zaehler.setText(String.valueOf(n));
        zaehler.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
        inhalt.setText(sb.toString().trim());
        inhalt.setVisibility(aufgeklappt && sb.length() > 0 ? View.VISIBLE : View.GONE);

        // Buttons are rebuilt on every call from the given actions.
        aktionen.removeAllViews();
        if (knoepfe != null) {
            for (Aktion a : knoepfe) {
                TextView b = new TextView(this);
                b.setText(a.text);
                b.setTextColor(Color.WHITE);
                b.setTypeface(null, Typeface.BOLD);
                b.setTextSize(15);
                b.setPadding(dp(16), dp(10), dp(16), dp(10));
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(MainActivity.KORALLE);
                bg.setCornerRadius(dp(22));
                b.setBackground(bg);
                // Each button runs its action's Runnable on the main thread through the click
                // listener.
                b.setOnClickListener(v -> a.tun.run());
                LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                blp.topMargin = dp(4);
                aktionen.addView(b, blp);
            }
        }
        aktionen.setVisibility(aktionen.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        blase.setVisibility(View.VISIBLE);

        // Die Blase wandert mit: neue Maske → neuer Platz. Wer sie selbst wegzieht,
        // will sie dort haben – die Automatik tritt dann erst wieder bei der nächsten
        // Maske an.
        String m = maske != null ? maske : "";
        // A null screen name counts as "", so moving between unrecognised screens does not reset
        // the manual flag.
        if (!m.equals(letzteMaske)) { manuellVerschoben = false; letzteMaske = m; }
        if (!manuellVerschoben
                && getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_AUTO, true)) {
            // Posted to the view so platziere runs after the new content has been laid out and
            // measured; a size of zero makes it return early.
            blase.post(this::platziere);
        }
    }

    /** Merkt sich Bereiche, in die keine Blase gehört: Eingabefelder, Knöpfe, Inhalt. */
    private void sammleFlaechen(AccessibilityNodeInfo n, int tiefe) {
        // Collects areas the bubble should avoid: editable, clickable or checkable nodes, and
        // nodes with non-blank text. Depth is capped at 40, and invisible subtrees are skipped.
        if (n == null || tiefe > 40 || !n.isVisibleToUser()) return;
        CharSequence tx = n.getText();
        if (tx == null) tx = n.getContentDescription();
        // Nur Felder, Knöpfe, Kästchen und Text zählen.
        boolean wichtig = n.isEditable() || n.isClickable() || n.isCheckable()
                || (tx != null && tx.toString().trim().length() > 0);
        if (wichtig) {
            Rect r = new Rect();
            n.getBoundsInScreen(r);
            // Riesenflächen (Scroll-Container, Hintergrund) schließen wir aus,
            // Eingabefelder zählen immer.
            int bildschirm = getResources().getDisplayMetrics().widthPixels
                    * getResources().getDisplayMetrics().heightPixels;
            // Areas of 35 % or more of the screen are ignored unless editable. On 1080 × 2400
            // pixels the limit is 907,200 square pixels, so a full-screen scroll container is not
            // counted.
            if (!r.isEmpty() && (n.isEditable()
                    || (long) r.width() * r.height() < bildschirm * 0.35)) {
                belegt.add(r);
            }
        }
        for (int i = 0; i < n.getChildCount(); i++) sammleFlaechen(n.getChild(i), tiefe + 1);
    }

    /** Oberkante der Bildschirmtastatur, -1 wenn sie zu ist. */
    private int tastaturOben = -1;

    /**
     * Resets tastaturOben, then records the bounds of any input-method window. Exceptions from
     * getWindows are swallowed, leaving -1 (closed).
     */
    private void tastaturFlaeche() {
        tastaturOben = -1;
        try {
            for (AccessibilityWindowInfo w : getWindows()) {
                if (w.getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD) {
                    Rect r = new Rect();
                    w.getBoundsInScreen(r);
                    if (!r.isEmpty()) {
                        belegt.add(r);
                        tastaturOben = r.top;
                    }
                }
            }
        } catch (RuntimeException ignored) {}
    }

    /** Schiebt das Aufklapp-Fenster dorthin, wo es niemanden stört. */
    private void platziere() {
        // Tries three columns (left, centre, right) at every 24 dp step from 90 dp down to the
        // last row that fits. Each spot costs its overlap with belegt plus a quarter of its
        // Manhattan distance from the current spot.
        if (blase == null || !drin(blase) || manuellVerschoben) return;
        int w = blase.getWidth(), h = blase.getHeight();
        if (w == 0 || h == 0) return;

        int bw = getResources().getDisplayMetrics().widthPixels;
        int bh = getResources().getDisplayMetrics().heightPixels;
        int rand = dp(8);
        int oben = dp(90); // unter dem Maskentitel
        int schritt = dp(24);

        // Kandidaten: links, Mitte, rechts – in jeder Höhe.
        long aktuell = ueberdeckung(lp.x, lp.y, w, h);
        long bester = Long.MAX_VALUE;
        int bx = lp.x, by = lp.y;
        for (int y = oben; y <= bh - h - rand; y += schritt) {
            // When the bubble is wider than the screen, the centre and right columns come out
            // negative and are skipped.
            for (int x : new int[]{rand, (bw - w) / 2, bw - w - rand}) {
                if (x < 0) continue;
                long u = ueberdeckung(x, y, w, h);
                // Weite Sprünge vom jetzigen Platz kosten etwas.
                u += (Math.abs(x - lp.x) + Math.abs(y - lp.y)) / 4;
                if (u < bester) { bester = u; bx = x; by = y; }
            }
        }
        // Nur umziehen, wenn es merklich besser wird – nicht zappeln.
        if (bester + (long) w * h / 10 < aktuell && (bx != lp.x || by != lp.y)) {
            lp.x = bx; lp.y = by;
            wm.updateViewLayout(blase, lp);
        }
    }

    /**
     * Sums the intersection of the candidate rectangle with each occupied area. Areas that overlap
     * each other count more than once, which weighs crowded spots higher.
     */
    private long ueberdeckung(int x, int y, int w, int h) {
        Rect b = new Rect(x, y, x + w, y + h);
        long summe = 0;
        Rect s = new Rect();
        for (Rect r : belegt) if (s.setIntersect(b, r)) summe += (long) s.width() * s.height();
        return summe;
    }

    // --- Bericht kopieren und nach Telegram bringen -------------------------
    //
    // Nur auf ausdrücklichen Tipp hin; gesendet wird nie etwas.

    private void berichtKopieren() {
        // Reads the text fresh when tapped, since the report may have changed since the last
        // check.
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return;
        AccessibilityNodeInfo feld = findeEditierbar(root);
        String text = feld == null ? "" : feldText(feld);
        if (text.isEmpty()) { kurz("Kein Berichtstext gefunden."); return; }

        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Bericht", text);
        // Only on API 33 or newer is the sensitive-content flag in the clip description honoured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Als sensibel markieren, damit keine Inhaltsvorschau erscheint.
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(extras);
        }
        cm.setPrimaryClip(clip);
        // Remembering the text and time lets the next check recognise the report as copied and
        // offer the Telegram button.
        kopierterText = text;
        kopiertUm = System.currentTimeMillis();
        kurz("Bericht kopiert");

        // Nach Übergabe fragen – aber nur, wenn sie noch nicht gesetzt ist.
        AccessibilityNodeInfo ueb = findeExakt(root, "Übergabe");
        if (ueb != null && !Boolean.TRUE.equals(uebergabeGesetzt(ueb, new StringBuilder()))) {
            Rect r = new Rect(); ueb.getBoundsInScreen(r);
            blinkeUm(r);
        }
        // Den Knopf gleich durch „Telegram öffnen“ ersetzen.
        handler.post(pruefen);
    }

    /**
     * Button and frame are removed before leaving the app. The first installed chat package is
     * launched, and FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service.
     */
    private void telegramOeffnen() {
        rahmenWeg();
        ankerWeg();
        for (String p : TELEGRAM_PAKETE) {
            Intent i = getPackageManager().getLaunchIntentForPackage(p);
            if (i != null) { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); return; }
        }
        kurz("Telegram ist auf diesem Gerät nicht installiert.");
    }

    /**
     * Focuses the chat input, then tries the clipboard paste. If that fails or leaves the text
     * unchanged, it sets the text directly, appended after a newline to what the field already
     * holds.
     */
    private void inTelegramEinfuegen() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        AccessibilityNodeInfo feld = root == null ? null : findeEditierbar(root);
        if (feld == null || kopierterText == null) { kurz("Kein Eingabefeld gefunden."); return; }

        feld.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
        // The text before pasting shows whether ACTION_PASTE really changed the field; some apps
        // report success without inserting anything.
        String vorher = feldText(feld);
        // Zuerst der saubere Weg: Einfügen aus der Zwischenablage.
        boolean ok = feld.performAction(AccessibilityNodeInfo.ACTION_PASTE);
        // Fällt das Einfügen aus, den Text direkt setzen – an vorhandenen Text angehängt.
        if (!ok || feldText(feld).equals(vorher)) {
            Bundle b = new Bundle();
            // Example: "Hallo" already in the field gives "Hallo", a newline, and then the report;
            // an empty field gets the report alone.
            String neu = vorher.isEmpty() ? kopierterText : vorher + "\n" + kopierterText;
            b.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, neu);
            ok = feld.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, b);
        }

        if (ok) {
            kurz("Eingefügt – bitte prüfen und selbst senden.");
            // Clearing the copy makes the next check stop offering the paste button, so the same
            // report is not inserted repeatedly.
            kopierterText = null; // Nicht dreimal denselben Bericht einschieben.
        } else {
            // Weder Einfügen noch Setzen ging.
            kurz("Einfügen ging nicht. Bitte lange ins Feld tippen → Einfügen.");
        }
        // Schedules a check so the button disappears or changes to match the new state.
        handler.post(pruefen);
    }

    /**
     * Exact match against the known chat package names.
     */
    private boolean istTelegram(String paket) {
        for (String p : TELEGRAM_PAKETE) if (p.equals(paket)) return true;
        return false;
    }

    /** Exakter Treffer, nur sichtbare Knoten. */
    private AccessibilityNodeInfo findeExakt(AccessibilityNodeInfo root, String text) {
        return findeExakt(root, text, false);
    }

    /** Exakter Treffer (ohne Groß-/Kleinschreibung); auf Wunsch auch unsichtbare Knoten. */
    private AccessibilityNodeInfo findeExakt(AccessibilityNodeInfo root, String text, boolean auchUnsichtbar) {
        // The framework search matches substrings without regard to case. The loop therefore keeps
        // only nodes whose trimmed text or description equals the term, still ignoring case, and
        // returns the first one.
        List<AccessibilityNodeInfo> l = root.findAccessibilityNodeInfosByText(text);
        if (l == null) return null;
        for (AccessibilityNodeInfo n : l) {
            CharSequence a = n.getText() != null ? n.getText() : n.getContentDescription();
            if (a != null && a.toString().trim().equalsIgnoreCase(text)
                    && (auchUnsichtbar || n.isVisibleToUser())) return n;
        }
        return null;
    }

    /** Erstes sichtbares Eingabefeld. */
    private AccessibilityNodeInfo findeEditierbar(AccessibilityNodeInfo n) {
        // Depth-first in child order, with no depth cap. An invisible node ends its subtree, so
        // the first visible editable node wins.
        if (n == null || !n.isVisibleToUser()) return null;
        if (n.isEditable()) return n;
        for (int i = 0; i < n.getChildCount(); i++) {
            AccessibilityNodeInfo f = findeEditierbar(n.getChild(i));
            if (f != null) return f;
        }
        return null;
    }

    /** Inhalt eines Eingabefelds – ohne einen eventuellen Platzhaltertext mitzunehmen. */
    private String feldText(AccessibilityNodeInfo f) {
        // A hint shown in place of text means the field is empty.
        if (f.isShowingHintText()) return "";
        CharSequence c = f.getText();
        if (c == null) return "";
        String s = c.toString().trim();
        // Steht noch der Platzhalter im Feld?
        if (s.equals("Info") || s.equals("Nachricht") || s.equals("Message")) return "";
        return s;
    }

    /**
     * Ist „Übergabe“ gesetzt? Geprüft werden der Knoten und bis zu zwei Eltern:
     * als Kippschalter (checkable) zählt checked, sonst selected.
     */
    private Boolean uebergabeGesetzt(AccessibilityNodeInfo n, StringBuilder diag) {
        // Looks at the node and up to two ancestors. The first checkable one decides, even when
        // unchecked; a selected one means set; if neither appears, the result is null.
        for (int i = 0; i < 3 && n != null; i++, n = n.getParent()) {
            diag.append("\nÜbergabe[").append(i).append("]: checkable=").append(n.isCheckable())
                    .append(" checked=").append(n.isChecked())
                    .append(" selected=").append(n.isSelected());
            if (n.isCheckable()) return n.isChecked();
            if (n.isSelected()) return true;
        }
        return null; // nicht zu erkennen – dann erinnern wir lieber
    }

    /** Blinkende Markierung um die Übergabe. */
    private void blinkeUm(Rect r) {
        // Any earlier frame and its pending removal are cleared first, so at most one handover
        // frame exists.
        rahmenWeg();
        if (r.isEmpty()) return;
        int pad = dp(6);
        rahmen = new View(this);
        GradientDrawable g = new GradientDrawable();
        // Partly transparent coral fill, so the label under the frame stays readable.
        g.setColor(Color.argb(60, 255, 121, 94)); // zart getönt, damit man noch liest
        g.setStroke(dp(4), MainActivity.KORALLE);
        g.setCornerRadius(dp(10));
        rahmen.setBackground(g);

        // FLAG_NOT_TOUCHABLE lets taps pass through to the switch underneath. The no-limits flags
        // allow exact placement at the node's screen coordinates.
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                r.width() + 2 * pad, r.height() + 2 * pad,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.TOP | Gravity.START;
        p.x = r.left - pad;
        p.y = r.top - pad;
        wm.addView(rahmen, p);

        // 450 ms per pass with 13 repeats makes 14 passes, about 6.3 seconds of blinking. The
        // removal after 6.5 seconds takes the frame away shortly after it ends.
        blinken = ObjectAnimator.ofFloat(rahmen, "alpha", 1f, 0.15f);
        blinken.setDuration(450);
        blinken.setRepeatMode(ObjectAnimator.REVERSE);
        blinken.setRepeatCount(13);
        blinken.start();

        handler.postDelayed(rahmenAus, 6500);
    }

    /** Rahmen um die Übergabe und seine Blink-Animation. */
    private View rahmen;
    /**
     * The running blink animation; rahmenWeg cancels it before removing the frame.
     */
    private ObjectAnimator blinken;

    /** Schwebender Knopf am Textfeld. */
    private TextView anker;
    /**
     * Created together with anker on first use and reused for every later placement.
     */
    private WindowManager.LayoutParams ankerLp;
    /**
     * The click listener runs whatever is stored here, so one button serves copy, open and paste.
     * ankerWeg sets it to null so a detached button does nothing.
     */
    private Runnable ankerAktion;

    /**
     * Convenience overload that always places the button.
     */
    private void zeigeAnker(String text, Runnable tun, Rect feld, Rect zeile, boolean oberhalb) {
        zeigeAnker(text, tun, feld, zeile, oberhalb, false);
    }

    /** Zeigt den Knopf am Feld; mit nurVorbereiten wird er nur bestückt und gemessen. */
    private void zeigeAnker(String text, Runnable tun, Rect feld, Rect zeile, boolean oberhalb, boolean nurVorbereiten) {
        // The button is created lazily on first use. An empty field rectangle or a missing window
        // manager skips the call entirely.
        if (wm == null || feld.isEmpty()) return;
        if (anker == null) {
            anker = new TextView(this);
            anker.setTextColor(Color.WHITE);
            anker.setTypeface(null, Typeface.BOLD);
            anker.setTextSize(15);
            anker.setPadding(dp(16), dp(9), dp(16), dp(9));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(MainActivity.KORALLE);
            bg.setCornerRadius(dp(22));
            bg.setStroke(dp(2), MainActivity.PETROL);
            anker.setBackground(bg);
            anker.setElevation(dp(4));
            anker.setOnClickListener(v -> {
                if (ankerAktion != null) ankerAktion.run();
            });
            ankerLp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            ankerLp.gravity = Gravity.TOP | Gravity.START;
        }
        ankerAktion = tun;
        anker.setText(text);
        // Measuring with unspecified size gives the button's natural width and height for the new
        // label before it is placed.
        anker.measure(0, 0);
        // Used by zeigeBerichtKnopf, which positions the button itself after this prepares and
        // measures it.
        if (nurVorbereiten) return;

        int w = anker.getMeasuredWidth(), h = anker.getMeasuredHeight();
        int bw = getResources().getDisplayMetrics().widthPixels;
        // Fast bildschirmbreite Flächen (z. B. die Tastatur), die ins Feld ragen, kürzen es unten.
        int unten = feld.bottom;
        for (Rect r : belegt) {
            // A near-full-width area whose top lies inside the field raises the usable bottom.
            // With a field from 300 to 1800 and the keyboard starting at 1400, the bottom becomes
            // 1400.
            if (r.width() >= bw * 0.9 && r.top > feld.top && r.top < unten) unten = r.top;
        }
        int x, y;
        // Right-aligned 8 dp above the field, but never closer than 8 dp to the left edge.
        if (oberhalb) {
            x = Math.max(dp(8), feld.right - w - dp(8));
            y = feld.top - h - dp(8);
        } else if (zeile != null) {
            x = Math.max(dp(8), feld.left);
            y = zeile.bottom + dp(10);
            // Passt er nicht mehr unter die Zeile, rechts unten ins Feld.
            if (y + h > unten - dp(4)) {
                x = Math.max(dp(8), feld.right - w - dp(8));
                y = unten - h - dp(8);
            }
        } else {
            x = Math.max(dp(8), feld.right - w - dp(8));
            y = unten - h - dp(8);
        }
        // Keeps the right edge 8 dp inside the screen; y is clamped at 0 so the button cannot
        // leave the top.
        if (x + w > bw - dp(8)) x = bw - w - dp(8);
        ankerLp.x = x;
        ankerLp.y = Math.max(0, y);
        if (drin(anker)) wm.updateViewLayout(anker, ankerLp);
        else wm.addView(anker, ankerLp);
    }

    /**
     * Kopier- bzw. Telegram-Knopf der Berichtsmaske: unter dem Textfeld, oder –
     * bei offener Tastatur oder zu wenig Platz – rechts neben der Titelzeile.
     */
    private void zeigeBerichtKnopf(String text, Runnable aktion, Rect feld, Rect slot) {
        // Prepares the shared button through zeigeAnker, then chooses its spot: below the field,
        // or centred on the title row at the far right.
        if (wm == null || feld.isEmpty()) return;
        zeigeAnker(text, aktion, feld, null, false, true); // nur bestücken, nicht platzieren

        int w = anker.getMeasuredWidth(), h = anker.getMeasuredHeight();
        int bw = getResources().getDisplayMetrics().widthPixels;
        int bh = getResources().getDisplayMetrics().heightPixels;

        // Reicht Platz unter dem Feld und ist die Tastatur zu? Sonst neben die Titelzeile.
        boolean oben = tastaturOben >= 0 || feld.bottom + dp(10) + h > bh - dp(48);
        int x, y;
        if (oben) {
            // Weit rechts, mittig zur Titelzeile.
            x = bw - w - dp(60);
            // Without title bounds, the row is assumed to be centred 110 dp from the top.
            y = (slot != null && !slot.isEmpty() ? slot.centerY() : dp(110)) - h / 2;
        } else {
            x = Math.max(dp(8), feld.right - w);
            y = feld.bottom + dp(10);
        }
        ankerLp.x = Math.max(0, x);
        ankerLp.y = Math.max(0, y);
        // Kept for the diagnostic line of the next check.
        letzteAnkerLage = oben ? "Titelzeile" : "unter dem Textfeld";
        try {
            if (drin(anker)) wm.updateViewLayout(anker, ankerLp);
            else wm.addView(anker, ankerLp);
        } catch (RuntimeException e) {
            letzteAnkerLage = "Fehler: " + e.getMessage();
        }
    }

    /**
     * Shown in diagnostics until the first report button has been placed.
     */
    private String letzteAnkerLage = "–";

    /**
     * Any failure while reading the installed version name yields "?".
     */
    private String version() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    /**
     * A view added through the window manager has a parent until it is removed; this is how the
     * class tells which overlays are currently showing.
     */
    private static boolean drin(View v) { return v != null && v.getParent() != null; }

    private void ankerWeg() {
        // Clearing the action as well means a stale click cannot run the previous screen's action.
        if (anker != null && drin(anker)) wm.removeView(anker);
        ankerAktion = null;
    }

    /**
     * Bildschirmrahmen des letzten Zeichens im Feld, falls die App das anbietet;
     * sonst null.
     */
    private Rect letzteZeile(AccessibilityNodeInfo f, int laenge) {
        // Asks the field for the screen rectangle of its last character, at index laenge - 1 with
        // length 1, through the character-location extra data. Null if laenge is not positive, the
        // field does not offer it, or the refresh fails.
        if (laenge <= 0) return null;
        try {
            final String key = AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_KEY;
            List<String> verfuegbar = f.getAvailableExtraData();
            if (verfuegbar == null || !verfuegbar.contains(key)) return null;
            Bundle a = new Bundle();
            a.putInt(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_ARG_START_INDEX, laenge - 1);
            a.putInt(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_ARG_LENGTH, 1);
            if (!f.refreshWithExtraData(key, a)) return null;
            Parcelable[] p = f.getExtras().getParcelableArray(key);
            // The extra holds float rectangles; the first is truncated to whole pixels.
            if (p == null || p.length == 0 || !(p[0] instanceof RectF)) return null;
            RectF r = (RectF) p[0];
            return new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Was sollte gesetzt sein – und was ist es (noch) nicht? */
    private Set<String> offeneKategorien() {
        // Categories that KategorieErkennung finds in the latest report text, minus those seen
        // ticked in the dialog.
        Set<String> o = KategorieErkennung.kategorien(letzterBerichtText);
        o.removeAll(gesetzteKategorien);
        return o;
    }

    /**
     * Walks the node and up to two ancestors. At each level the node itself, then its direct
     * children, are checked for the first checkable one, whose state is returned.
     */
    private Boolean angehakt(AccessibilityNodeInfo n) {
        // Das Kästchen kann am Knoten selbst oder an den Knoten daneben/darüber hängen.
        for (int i = 0; i < 3 && n != null; i++, n = n.getParent()) {
            if (n.isCheckable()) return n.isChecked();
            for (int c = 0; c < n.getChildCount(); c++) {
                AccessibilityNodeInfo ch = n.getChild(c);
                if (ch != null && ch.isCheckable()) return ch.isChecked();
            }
        }
        return null; // nicht zu erkennen
    }

    /** Der Bereich, der zum Anklicken des Knotens gehört (für die blinkende Markierung). */
    private Rect zeilenRahmen(AccessibilityNodeInfo n) {
        // Uses the first clickable or checkable node among the node and two ancestors, so the
        // frame covers the whole row; otherwise the node's own bounds.
        Rect r = new Rect();
        AccessibilityNodeInfo k = n;
        for (int i = 0; i < 3 && k != null; i++, k = k.getParent()) {
            if (k.isClickable() || k.isCheckable()) { k.getBoundsInScreen(r); return r; }
        }
        n.getBoundsInScreen(r);
        return r;
    }

    /**
     * Eigener Rahmen + Schildchen direkt über der Stelle, wo etwas zu tun ist.
     * Je Kennung eine Markierung; mehrere können gleichzeitig blinken.
     */
    private void markiere(String id, Rect r, String text, boolean schildRechts) {
        // The same id with unchanged bounds and text is left alone, so the pulse does not restart
        // on every check. Any change replaces the mark.
        if (wm == null || r.isEmpty()) return;
        Marke m = marken.get(id);
        if (m != null && m.r.equals(r) && text.equals(m.text)) return;
        if (m != null) markeWeg(id);

        m = new Marke();
        m.r.set(r);
        m.text = text;
        // The frame extends 4 dp beyond the target on each side.
        int pad = dp(4);
        // Marks never take touches or focus, so the app underneath stays fully usable.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        m.rahmen = new View(this);
        GradientDrawable g = new GradientDrawable();
        g.setColor(Color.argb(55, 255, 121, 94));
        g.setStroke(dp(4), MainActivity.KORALLE);
        g.setCornerRadius(dp(10));
        m.rahmen.setBackground(g);
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                r.width() + 2 * pad, r.height() + 2 * pad,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, flags, PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.TOP | Gravity.START;
        p.x = r.left - pad;
        p.y = r.top - pad;
        wm.addView(m.rahmen, p);

        m.schild = new TextView(this);
        m.schild.setText("⚠ " + text);
        m.schild.setTextColor(Color.WHITE);
        m.schild.setTypeface(null, Typeface.BOLD);
        m.schild.setTextSize(13);
        m.schild.setPadding(dp(10), dp(4), dp(10), dp(4));
        GradientDrawable sg = new GradientDrawable();
        sg.setColor(MainActivity.KORALLE);
        sg.setCornerRadius(dp(14));
        sg.setStroke(dp(1), MainActivity.PETROL);
        m.schild.setBackground(sg);
        m.schild.measure(0, 0);
        int sw = m.schild.getMeasuredWidth(), sh = m.schild.getMeasuredHeight();
        WindowManager.LayoutParams sp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, flags, PixelFormat.TRANSLUCENT);
        sp.gravity = Gravity.TOP | Gravity.START;
        // Inside the row at its right edge and vertically centred for dialog rows; otherwise
        // centred below the target, 6 dp under it, and at least 8 dp from the left edge.
        if (schildRechts) {
            // Schild rechts im Rahmen, mittig zur Zeile.
            sp.x = Math.max(0, r.right - sw - dp(12));
            sp.y = r.centerY() - sh / 2;
        } else {
            sp.x = Math.max(dp(8), r.centerX() - sw / 2);
            sp.y = r.bottom + dp(6);
        }
        wm.addView(m.schild, sp);

        // The pulse repeats without end; only markeWeg cancels it.
        m.puls = ObjectAnimator.ofFloat(m.rahmen, "alpha", 1f, 0.25f);
        m.puls.setDuration(600);
        m.puls.setRepeatMode(ObjectAnimator.REVERSE);
        m.puls.setRepeatCount(ObjectAnimator.INFINITE);
        m.puls.start();
        marken.put(id, m);
    }

    /**
     * Removes the mark from the map first, then stops its pulse and detaches frame and label if
     * they are attached.
     */
    private void markeWeg(String id) {
        Marke m = marken.remove(id);
        if (m == null) return;
        if (m.puls != null) m.puls.cancel();
        if (m.rahmen != null && drin(m.rahmen)) wm.removeView(m.rahmen);
        if (m.schild != null && drin(m.schild)) wm.removeView(m.schild);
    }

    /**
     * Works on a copy of the keys, because markeWeg removes entries from the map while the loop
     * runs.
     */
    private void markenWegAusser(String... behalten) {
        List<String> b = Arrays.asList(behalten);
        for (String id : new ArrayList<>(marken.keySet())) if (!b.contains(id)) markeWeg(id);
    }

    /**
     * Same copy of the keys as in markenWegAusser, for the same reason.
     */
    private void alleMarkenWeg() {
        for (String id : new ArrayList<>(marken.keySet())) markeWeg(id);
    }

    /**
     * One mark: the target rectangle and text (compared in markiere to skip redraws), the frame
     * and label views, and the pulse animation.
     */
    private static class Marke {
        final Rect r = new Rect();
        String text;
        View rahmen;
        TextView schild;
        ObjectAnimator puls;
    }

    /**
     * The pending automatic removal is cancelled too, so a later frame is not taken down by an old
     * timer.
     */
    private void rahmenWeg() {
        handler.removeCallbacks(rahmenAus);
        if (blinken != null) { blinken.cancel(); blinken = null; }
        if (rahmen != null) {
            if (drin(rahmen)) wm.removeView(rahmen);
            rahmen = null;
        }
    }

    /**
     * Short toast for one-off feedback after button actions.
     */
    private void kurz(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts density-independent pixels to pixels, rounded; for example 8 dp at density 2.75
     * gives 22.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * One measurement: L, B and T in that order, the date text as read, and its parsed date, which
     * is null when the text does not parse.
     */
    private static class Messung {
        double[] werte;
        Date datum;
        String datumText;
    }

    /**
     * Label and action for a button drawn by zeige under the tips.
     */
    private static class Aktion {
        final String text;
        final Runnable tun;
        Aktion(String text, Runnable tun) { this.text = text; this.tun = tun; }
    }
}
