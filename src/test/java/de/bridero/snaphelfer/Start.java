package de.bridero.snaphelfer;

import static de.bridero.snaphelfer.Bildschirm.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start under Robolectric (the host): the launcher opens MainActivity, the system connects
 * HelferService, and the documentation app shows a report screen; prints what the helper shows.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bildschirm.Suche.class)
public class Start {
    @Test
    public void start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        System.out.println("== MainActivity: " + a.status.getText());

        HelferService s = dienst();
        zeige(s, bericht(BERICHT, false,
                "Es wurde noch keine Kategorie ausgewählt"));
        System.out.println("== Berichtsmaske, der Helfer zeigt:\n" + texte(s));
    }
}
