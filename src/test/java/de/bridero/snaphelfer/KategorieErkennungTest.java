/*
 * Checks the two rules of KategorieErkennung: uebergabeGrund returns one reason string or null,
 * and finde returns a map whose keys name the categories found in a text. The helper kategorien
 * compares those keys with an expected list. The tests cover which reason wins when several match,
 * the rule that one match consumes text so a later category misses it, and negations, exceptions
 * and a misspelling.
 */
package de.bridero.snaphelfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;

/** Die Regeln, auf denen Übergabe-Markierung und Kategorie-Hinweise beruhen. */
public class KategorieErkennungTest {

    /**
     * Compares as sets, so the keys must match exactly, with none missing and none extra; an empty
     * expected list means no category is found. The text is the failure message.
     */
    private static void kategorien(String text, String... erwartet) {
        assertEquals(text, new LinkedHashSet<>(Arrays.asList(erwartet)), KategorieErkennung.finde(text).keySet());
    }

    @Test
    public void uebergabeGrundHatVorrangUndFehltBeiLeeremText() {
        // RTW outranks the fall, and the fall outranks the appointment; with only the appointment,
        // the matched phrase itself comes back lowercased and without the full stop.
        assertEquals("Notfall", KategorieErkennung.uebergabeGrund(
                "Gestürzt, RTW gerufen, Termin am Montag abgesagt."));
        assertEquals("Sturzereignis", KategorieErkennung.uebergabeGrund(
                "Im Bad gestürzt. Termin am Montag abgesagt."));
        assertEquals("termin am montag abgesagt",
                KategorieErkennung.uebergabeGrund("Termin am Montag abgesagt."));
        // Routine care text, blank text and null all give no reason.
        assertNull(KategorieErkennung.uebergabeGrund("Ganzwaschung durchgeführt, gut gelaunt."));
        assertNull(KategorieErkennung.uebergabeGrund("  "));
        assertNull(KategorieErkennung.uebergabeGrund(null));
    }

    @Test
    public void kategorienInPruefreihenfolge() {
        kategorien("Tochter hat beim Hausarzt angerufen, der Verband am Bein ist neu.",
                "Arzt", "Wunde", "Angehörige");
        kategorien("  ");
        kategorien(null);
    }

    @Test
    public void verbrauchendeRegelBlendetTrefferFuerSpaetereAus() {
        // The § 37 consultation yields only Pflegeberatung, not Beratung as well, because its
        // match consumes the word.
        kategorien("Beratung nach § 37 durchgeführt.", "Pflegeberatung");
        // A second consulting phrase outside the consumed part still yields Beratung.
        kategorien("Beratung nach § 37 durchgeführt, zur Sturzgefahr beraten.", "Pflegeberatung", "Beratung");
        kategorien("Beratung nach § 37 durchgeführt, SAPV und Dr. Meier sind eingebunden.",
                "Pflegeberatung", "Arzt", "Palliativ");
    }

    @Test
    public void verneinungAusnahmenUndTippfehler() {
        // Negated, Sturzgefahr, Notfallmappe and keine Beschwerden do not count, and the misspelt
        // Beartung still counts as Beratung.
        kategorien("Heute nicht gestürzt.");
        kategorien("Sturzgefahr besprochen, Notfallmappe liegt bereit, keine Beschwerden.", "Beratung");
        kategorien("Das kostet viel Zeit.");
        kategorien("Zur Hautpflege Beartung gegeben.", "Beratung");
    }
}
