/*
 * Starts the app the way the launcher does and checks the launcher screen's links to the service.
 * The tests flip its two switches and then let the service check a screen built with the
 * Bildschirm helpers, so each test also checks that a switch change reaches the service's next
 * check. No other wiring is needed.
 */
package de.bridero.snaphelfer;

import static de.bridero.snaphelfer.Bildschirm.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Start und Einstellungen: Startbildschirm, Dienst, Testmodus, automatische Platzierung. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bildschirm.Suche.class)
public class AppTest {

    private static MainActivity startbildschirm() {
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("de.bridero.snaphelfer");
        // Fails early if the manifest's launcher entry resolves to any other activity than
        // MainActivity.
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so onResume has already
        // filled in the status text.
        return Robolectric.buildActivity(MainActivity.class, start).setup().get();
    }

    @Test
    public void launcherOeffnetStartbildschirmUndDienstZeigtBlase() {
        MainActivity a = startbildschirm();
        // Robolectric has no enabled-services entry, so the setting reads as null and MainActivity
        // takes the "off" branch.
        assertTrue(a.status.getText().toString().startsWith("Der Helfer ist aus"));
        HelferService s = dienst();
        // A DOKU window titled "Neuer Bericht" with a filled input field is enough for the copy
        // button, even though the system settings list the service as off.
        zeige(s, app(DOKU, "Neuer Bericht", feld("Wunde neu verbunden.", 40, 300, 1040, 700)));
        assertTrue(texte(s), texte(s).contains("📋 Bericht kopieren"));
    }

    @Test
    public void einstellungsKnopfOeffnetBedienungshilfen() {
        MainActivity a = startbildschirm();
        a.dienstKnopf.performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void testmodusZeigtDiagnoseBeimNaechstenPruefen() {
        MainActivity a = startbildschirm();
        HelferService s = dienst();
        zeige(s, app(DOKU, "Übersicht"));
        assertTrue(einblendungen(s).isEmpty());
        // The switch writes KEY_TEST at once, and the next check picks it up without reconnecting
        // the service.
        a.testSchalter.setChecked(true);
        zeige(s, app(DOKU, "Übersicht"));
        assertTrue(texte(s), texte(s).contains("Testmodus\nHelfer 1.0 · App: " + DOKU));
        zeige(s, null);
        assertTrue(texte(s), texte(s).contains("keine Maske lesbar"));
        zeige(s, app(DOKU, "Wundtherapie", "Verbandswechsel", "99999999999 x täglich"));
        // The eleven-digit interval makes the service fail, and test mode shows that failure in
        // the bubble instead of losing the check.
        assertTrue(texte(s), texte(s).contains("Fehler: java.lang.NumberFormatException"));
    }

    @Test
    public void ohneAutomatikBleibtDieBlaseStehen() {
        MainActivity a = startbildschirm();
        // Test mode makes a bubble appear on a screen with no tips, which the position checks
        // below need.
        a.testSchalter.setChecked(true);
        a.autoSchalter.setChecked(false);
        HelferService s = dienst();
        zeige(s, app(DOKU, "Übersicht"));
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) blase(s).getLayoutParams();
        int x = lp.x, y = lp.y;
        // Ein Eingabefeld liegt genau unter der Blase.
        zeige(s, app(DOKU, "Übersicht", feld("", 0, 0, 320, y + 200)));
        // The test reads lp again after each check, so it relies on the service moving the bubble
        // through this same params object.
        assertEquals(x + "," + y, lp.x + "," + lp.y);
        a.autoSchalter.setChecked(true);
        zeige(s, app(DOKU, "Übersicht", feld("", 0, 0, 320, y + 200)));
        assertNotEquals(x + "," + y, lp.x + "," + lp.y);
    }
}
