/*
 * Sorts German free text into fixed categories such as advice, doctor, emergency, fall, wound,
 * costs, complaint, palliative care and relatives, and also finds a reason for a shift handover.
 * Each category has a Regel made of case-sensitive patterns on the raw text, lowercase phrase
 * patterns on the normalized text, word pairs within one sentence, and word lists matched exactly,
 * as a substring, as a stem or by near match. The static initializer fills KATEGORIEN in the order
 * the rules are tested. finde runs each rule through passt on the same normalized text. After a
 * consuming rule matches, its spans are blanked so later rules cannot reuse them. uebergabeGrund
 * calls finde first, and only if neither emergency nor fall is found does it apply the separate
 * UEBERGABE rule.
 */
package de.bridero.snaphelfer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Erkennt anhand fester Regeln, welche Kategorien ein deutscher Text anspricht.
 * Gearbeitet wird über den kleingeschriebenen, Umlaut-normalisierten Text:
 * Wortstämme treffen Wörter, die mit ihnen beginnen, Kurzformen nur als
 * exaktes Wort. Dazu kommen Muster, Phrasen und Wortpaare innerhalb eines
 * Satzes sowie ein unscharfer Vergleich des Wortanfangs (Tippfehler) per
 * Abstand mit Vertauschung.
 */
final class KategorieErkennung {

    /**
     * Holds only static rules and helpers, so no instances are created.
     */
    private KategorieErkennung() {}

    /**
     * Regel für Übergabe-Gründe: Termin- und Einsatzänderungen, Abwesenheiten
     * und Klinikaufenthalte.
     */
    static final Regel UEBERGABE = new Regel();

    /** Kategorien in fester Prüfreihenfolge. */
    static final Map<String, Regel> KATEGORIEN = new LinkedHashMap<String, Regel>();

    static {
        // § 37-Beratungen vor der allgemeinen Regel "Beratung". Verbrauchend:
        // die Treffer werden für die folgenden Regeln ausgeblendet.
        Regel pb = new Regel();
        // Consuming mode makes passt collect every span rather than stop at the first hit, so
        // finde can blank all of them before the general Beratung rule runs.
        pb.verbraucht = true;
        pb.staemme = new String[]{
                "pflegeberat", "beratungsbesuch", "beratungseinsatz",
                "pflichtberat", "pflichteinsatz", "pflegegeldberat"};
        // Example: "beratung nach § 37 durchgefuehrt" matches the last phrase here, and that span
        // is blanked, so Beratung sees no "beratung" word and only Pflegeberatung is reported.
        pb.phrasen = ci(
                "(§\\s*)?37\\s*(abs\\.?\\s*)?(3|iii)\\b", "\\b37\\s*[.,]\\s*3\\b",
                "\\b37\\s*sgb\\s*xi\\b",
                "\\b(halb|viertel)jaehrlich\\w*\\s+beratung\\w*",
                "\\bberatung\\w*\\s+nach\\s+(§\\s*)?37\\b");
        KATEGORIEN.put("Pflegeberatung", pb);

        // The stems are matched against the start of each word, so "berat" catches "beratung" and
        // "beraten", and near-miss spellings such as "beartung" (prefix "beart" is one swap away
        // from "berat") also count.
        Regel be = new Regel();
        be.staemme = new String[]{
                "berat", "beriet", "beraet", "ratschlag", "ratschlaeg", "ratgeb",
                "angerat", "anrat", "tipp", "hinweis", "hingewies", "hinzuweis",
                "empfehl", "empfohl", "empfiehl", "empfahl", "aufklaer",
                "aufgeklaer", "aufzuklaer", "angeleit", "anleitung", "anzuleit",
                "geschult", "schulung", "unterwies", "unterweis", "instruier",
                "instruktion", "nahegeleg", "nahezuleg", "vorgeschlag",
                "vorschlag", "vorzuschlag", "edukat", "ermahn", "ermutig",
                "sturzgefahr", "sturzrisik", "sturzpraevent", "sturzangst"};
        // A substring entry, so compounds like "sturzprophylaxe" or "dekubitusprophylaxe" count
        // wherever the part appears.
        be.enthaelt = new String[]{"prophylax"};
        // Short forms are compared to the whole word only, because as stems "rat" would catch
        // "ratte" and "tip" would catch "tipp" variants twice; wortPasst checks this list before
        // its three-letter minimum.
        be.genau = new String[]{"rat", "rate", "raete", "raten", "tip", "tips", "riet", "raet"};
        // A word that begins with any of these is skipped before matching, and a fuzzy prefix that
        // is the start of one of them is rejected too, so "gerat" keeps "geraten" from passing as
        // a near miss of "berat".
        be.ausnahmen = new String[]{"rathaus", "vorrat", "hinweisschild",
                "beratungsresistent", "angeleg", "unterweg", "bereit", "gerat",
                "geraet", "betrat", "betret"};
        // Mitteilungswort und pflegerisches Thema im selben Satz
        String mitteilen = "informier mitgeteilt mitteilt besprochen bespricht gesprochen"
                + " erklaert erlaeutert aufmerksam gemacht verdeutlicht sensibilisiert gewarnt"
                + " warnte ausgesprochen thematisiert";
        // The rule also matches when one sentence holds both a word from the first list and a word
        // from the second, for example "auf die Sturzgefahr aufmerksam gemacht" via "aufmerksam"
        // and "*gefahr"; a '*' entry may occur anywhere in the word, any other entry must start
        // it.
        be.paar(mitteilen,
                "*risik *gefahr *gefaehrd *folgen vorsicht *sicherheit *massnahm *vorbeug"
                        + " vermeid *schutz *hypotherm unterkuehl auskuehl dehydr exsikk"
                        + " *trinkmenge *fluessigkeit *ernaehrung *hautpflege *mobilisa"
                        + " *bewegung *hilfsmittel *rollator *glaett *hitze *kaelte"
                        + " *umgang verhalten notwendig wichtig *medikamenteneinnahm"
                        + " *einnahme *blutzucker *diaet");
        KATEGORIEN.put("Beratung", be);

        Regel ar = new Regel();
        // Substring match, so "hausarzt", "zahnaerztin" and "arztbrief" all hit, unless the word
        // starts with one of the exceptions below.
        ar.enthaelt = new String[]{"arzt", "aerzt"};
        ar.staemme = new String[]{
                "doktor", "praxis", "sprechstund", "visite", "befund", "rezept",
                "verordn", "ueberweisung", "internist", "neurolog", "urolog",
                "dermatolog", "chirurg", "orthopaed", "kardiolog", "diabetolog",
                "gynaekolog", "psychiater", "onkolog", "nephrolog", "pneumolog",
                "radiolog"};
        // genau (nicht als Wortstamm): kurze Kürzel
        ar.genau = new String[]{"hno", "mfa", "doc", "vo"};
        // "befind" blocks "befinden" and "befindlichkeit" from reaching the near-match step for
        // the stem "befund", which is one letter away.
        ar.ausnahmen = new String[]{"befind", "rezeption", "praxisanleit", "praktik"};
        // These patterns run on the raw text with case intact, so "HA" or "Dr." in capitals hit
        // while the lowercase words "ha" or "dr" in ordinary text do not.
        ar.muster = cs(
                "\\bDrs?\\.(?!\\s*-)(?!-)",   // "Dr." nicht vor Bindestrich
                "\\bDr\\b(?!\\.?-)", "\\bHA\\b", "\\bFA\\b",
                "\\bNA\\b");                    // Haus-, Fach- und Notarzt-Kürzel
        KATEGORIEN.put("Arzt", ar);

        Regel nf = new Regel();
        // Substring entries, so for example "krankenwagenfahrt" or "hausnotruf" count, since the
        // part may sit anywhere in the word.
        nf.enthaelt = new String[]{
                "notfall", "notruf", "notaufnahm", "notdienst", "notarzt",
                "notaerzt", "rettungsdienst", "rettungswagen", "rettungshubschr",
                "rettungssanit", "krankenwagen", "sanitaeter", "bereitschaftseinsatz",
                "rufbereitschaft", "bereitschaftsdienst", "bereitschaftsarzt",
                "reanimat", "krankenhauseinweis", "klinikeinweis", "notoeffnung"};
        // Stems that must begin the word; "unterzucker" covers "unterzuckerung" and, through the
        // near match, one-letter typos of it.
        nf.staemme = new String[]{
                "bewusstlos", "atemnot", "herzinfarkt", "schlaganfall", "apoplex",
                "krampfanfall", "unterzucker", "hypoglyk", "reanimier"};
        // Notfall-Vorsorge ist kein Notfall
        nf.ausnahmen = new String[]{"notfallplan", "notfallmappe", "notfallnummer",
                "notfalldose", "notfallkarte", "notfallausweis", "notfallkoffer"};
        // The numbers are anchored by \b so "112" inside longer numbers such as "11234" does not
        // hit; "\\b116\\s?117\\b" accepts the number with or without a space.
        nf.muster = cs("\\b112\\b", "\\b116\\s?117\\b", "\\bRTW\\b", "\\bNEF\\b",
                "\\bNAW\\b", "\\bRTH\\b", "\\bNA\\b", "\\bRD\\b", "\\bZNA\\b", "\\bHNR\\b",
                "\\bCPR\\b");
        // Phrase patterns are written in lowercase without umlauts because they run on the text
        // after normalisiere, for example "ins krankenhaus gebracht".
        nf.phrasen = ci(
                "\\bins\\s+(krankenhaus|kh|klinikum|klinik|spital)\\s+(gebracht|gefahren|eingeliefert|eingewiesen|transportiert|mitgenommen)",
                "\\bkh[-\\s]?einweis", "\\bnicht\\s+(mehr\\s+)?ansprechbar",
                "\\bpolizei\\s+(gerufen|verstaendigt|informiert)", "\\bfeuerwehr\\b",
                "\\btuer\\s+(gewaltsam\\s+)?geoeffnet");
        // Ruf und Stelle im selben Satz
        nf.paar("gerufen alarmiert verstaendigt eingeliefert gebracht",
                "polizei feuerwehr *krankenhaus klinik");
        KATEGORIEN.put("Notfall", nf);

        Regel st = new Regel();
        // Substring entries, so "gestuerzt" and "sturzereignis" match; a word directly after a
        // negation such as "nicht gestuerzt" is skipped in passt.
        st.enthaelt = new String[]{"sturz", "stuerz"};
        st.staemme = new String[]{
                "hingefallen", "umgefallen", "hinfall", "ausgerutscht",
                "ausrutsch", "gestolpert", "stolper", "umgeknickt", "bodenlage"};
        // Vorbeugung/Gefahr meinen keine Sturzereignisse
        st.ausnahmen = new String[]{"sturzgefahr", "sturzrisik", "sturzprophylax",
                "sturzpraevent", "sturzangst", "sturzhelm", "wettersturz", "absturz",
                "abstuerz", "umstuerz", "einsturz", "einstuerz", "stuerzen", "hinfaell"};
        // Phrases that describe the fall event itself, for example "zu boden gegangen" or "auf dem
        // boden liegend".
        st.phrasen = ci(
                "\\bzu\\s+boden\\s+(gefallen|gegangen|gestuerzt|gerutscht)",
                "\\baus\\s+dem\\s+(bett|stuhl|rollstuhl|sessel|sofa)\\s+(gefallen|gerutscht|gestuerzt)",
                "\\b(am|auf\\s+dem)\\s+boden\\s+(liegend|gelegen|aufgefunden|gesessen|sitzend|vorgefunden)");
        // rutschen/fallen/liegen und Ort im selben Satz
        st.paar("gefallen gerutscht abgerutscht weggerutscht umgekippt gekippt",
                "boden fussboden *bett stuhl rollstuhl sessel sofa toilette treppe badewanne dusche flur rollator");
        // A second pair for lying or found-on-the-floor wording; both pair lists of a rule are
        // tried for every sentence.
        st.paar("lag lagen gelegen liegend aufgefunden vorgefunden gesessen sitzend",
                "boden fussboden");
        KATEGORIEN.put("Sturzereignis", st);

        Regel wu = new Regel();
        // Substring entries, so "druckwunde" and "kompressionsverband" contain a hit, but words
        // starting with an exception such as "stuetzverband" are skipped first.
        wu.enthaelt = new String[]{"wunde", "verband"};
        wu.staemme = new String[]{
                "wund", "exsudat", "kompresse", "mullbinde", "fixierbinde",
                "fixomull", "pflasterverband", "tamponade", "hydrokolloid",
                "schaumverband", "alginat", "silberauflage", "debridement",
                "fibrin", "granulation", "granuliert", "epithel", "nekrose",
                "nekrot", "mazera", "ulkus", "ulcus", "ulzera", "dekubitus",
                "druckgeschwuer", "hautdefekt", "hauteinriss", "verbrennung",
                "verbruehung", "veraetzung", "erfrierung", "brandblase",
                "spannungsblase", "reibungsblase", "blasenbildung", "abszess",
                "fistel", "phlegmone", "intertrigo", "dehiszenz"};
        // Exact short forms, allowed even below three letters because the genau check runs before
        // the length limit in wortPasst.
        wu.genau = new String[]{"deku", "belag", "belaege", "vw", "vbw", "ucv", "uca", "dfs", "iad"};
        // Prevention and risk wording is blocked here, so "dekubitusprophylaxe" does not count
        // although it starts with the stem "dekubitus".
        wu.ausnahmen = new String[]{"wunder", "verwunder", "bewunder", "dekubitusprophylax",
                "dekubitusgefahr", "dekubitusrisik", "kompression", "sozialverband",
                "wohlfahrtsverband", "berufsverband", "stuetzverband"};
        // Case-sensitive on the raw text: "W." as an abbreviation with a dot, and DFS in capitals.
        wu.muster = cs("\\bW\\.", "\\bDFS\\b");
        // The first phrase catches short notes such as "chron. w" or "akt wunde" after
        // normalization.
        wu.phrasen = ci(
                "\\b(chron\\w*|akut\\w*|akt)\\.?\\s*(w\\b|wunde)", "\\bskin\\s+tear",
                "\\boffene[sn]?\\s+bein", "\\bmalum\\s+perforans");
        // Zustandswort und Körperstelle im selben Satz
        wu.paar("offen offene offener aufgerissen eingerissen aufgeschuerft aufgeplatzt"
                        + " blutet blutend naesst naessend eitert eitrig nekrot",
                "stelle stellen haut ferse fersen steiss sakral gesaess zeh zehe zehen"
                        + " unterschenkel schienbein knoechel *fuss bein beine leiste bauchfalte"
                        + " ruecken *finger handruecken unterarm ellenbogen ohr");
        KATEGORIEN.put("Wunde", wu);

        Regel ko = new Regel();
        // Substring entries, so "fahrtkosten", "kostet" and "festpreis" match unless the word
        // begins with an exception.
        ko.enthaelt = new String[]{"kosten", "kostet", "preis"};
        ko.staemme = new String[]{"gebuehr", "rechnung", "eigenanteil", "zuzahl", "selbstzahl",
                "privatzahl", "privatleist", "abrechn", "bezahl", "zahlung", "lastschrift",
                "mahnung", "erstatt", "budget", "entlastungsbetrag", "verhinderungspfleg",
                "sachleistung", "kombinationsleistung", "beihilfe", "sozialamt",
                "kostenvoranschlag", "kostenuebernahm"};
        // Exact words, so "euro" counts while "europa" does not.
        ko.genau = new String[]{"euro", "eur", "vhp"};
        ko.ausnahmen = new String[]{"preiselbeer", "zahlungsunfaehig"};
        // Euro sign and paragraph references on the raw text, e.g. "§ 45b" or "45b".
        ko.muster = cs("€", "§\\s*45\\s*b", "\\b45b\\b", "§\\s*39\\b");
        ko.phrasen = ci(
                "\\b(privat|selbst)\\s+(be)?zahl", "\\bwer\\s+(be)?zahlt",
                "\\bnicht\\s+uebernommen", "\\bhilfe\\s+zur\\s+pflege",
                "\\b(kasse|krankenkasse|pflegekasse)\\s+(hat\\s+)?abgelehnt",
                "\\bvon\\s+der\\s+(kranken|pflege)?kasse\\s+abgelehnt");
        // "kostet" als Zeit-, Kraft- oder Überwindungskosten ist keine Rechnung:
        // diese Stellen werden vor der Prüfung ausgeblendet.
        ko.ohne = ci("\\bkostet\\w*\\s+(\\w+\\s+){0,3}" +
                "(zeit|kraft|ueberwindung|nerven|muehe|energie|anstrengung)");
        // Kostenträger und Entscheidung im selben Satz
        ko.paar("kasse krankenkasse pflegekasse sozialamt beihilfe",
                "uebernimmt uebernehmen uebernommen zahlt zahlen traegt erstattet");
        // Example for the ohne pattern above: "das kostet viel zeit" is replaced by a space before
        // any other check, so "kostet" is no longer seen and this rule does not hit for that
        // sentence.
        KATEGORIEN.put("Kostenklärung", ko);

        Regel bs = new Regel();
        bs.staemme = new String[]{
                "beschwer", "unzufried", "veraerger", "aergerlich", "aerger",
                "empoer", "entruest", "aufgebracht", "wuetend", "erbost",
                "verstimmt", "enttaeusch", "unmut", "missfall", "kritik",
                "kritisier", "bemaengel", "maengel", "reklamier", "reklamation",
                "monier", "vorwurf", "vorwuerf", "vorgeworf", "beanstand",
                "unverschaemt", "frechheit", "zumutung"};
        // "beschwerden" (symptoms) is blocked while "beschwert" still matches the stem "beschwer",
        // because exceptions are compared to the word start.
        bs.ausnahmen = new String[]{"beschwerden", "beschwerdefrei", "beschwerdearm",
                "beschwerlich", "kritisch", "mangel", "montier", "empor"};
        // Unzufriedenheit, Kündigungsabsicht, Anbieterwechsel, Wunsch nach der Leitung
        bs.phrasen = ci(
                "\\bnicht\\s+(mehr\\s+)?(einverstanden|zufrieden)",
                "\\bdroht\\w*\\s+mit\\s+(der\\s+)?kuendig",
                "\\b(will|moechte|wollen|moechten)\\s+(\\w+\\s+)?kuendigen",
                "\\b(pflegedienst|anbieter)\\s+wechseln", "\\banderen\\s+pflegedienst",
                "\\b(leitung|pdl|chef\\w*)\\s+sprechen");
        // klagendes Verb und Gegenstand der Klage im selben Satz
        bs.paar("klagt beklagt beklagte aeussert aeusserte bemerkt",
                "unpuenktlich verspaet *zu_spaet pflegekraft pflegekraefte mitarbeiter"
                        + " personal pflegedienst wechselnd *wechsel versorgung tour dienst");
        KATEGORIEN.put("Beschwerde", bs);

        Regel pa = new Regel();
        pa.staemme = new String[]{"palliativ", "hospiz", "sterbebegleit", "sterbend",
                "sterbephase", "finalphase", "praefinal", "terminalphase", "lebensende",
                "rasselatm", "schnappatm", "cheyne", "marmorier"};
        // Stops "hospitalisiert" and similar words from reaching "hospiz" through the near match,
        // since "hospi" is a prefix of both.
        pa.ausnahmen = new String[]{"hospit"};
        // Case-sensitive acronyms on the raw text only.
        pa.muster = cs("\\bSAPV\\b", "\\bAAPV\\b", "\\bPKD\\b", "\\bPCT\\b");
        pa.phrasen = ci("\\bim\\s+sterben\\b", "\\bletzte[nr]?\\s+lebensphase",
                "\\bbegleitung\\s+bis\\s+zum\\s+tod");
        KATEGORIEN.put("Palliativ", pa);

        Regel an = new Regel();
        an.staemme = new String[]{
                "angehoer", "familienangehoer", "verwandt", "verwandtschaft",
                "tochter", "toechter", "ehefrau", "ehemann", "ehepartner",
                "ehegatt", "lebensgefaehrt", "lebenspartner", "schwieger",
                "schwager", "schwaeger", "cousin", "cousine", "kusine",
                "grossmutter", "grossvater", "grosseltern", "grossonkel",
                "grosstante", "grossneffe", "grossnichte", "urgross", "urenkel",
                "enkelkind", "enkeltochter", "enkelsohn", "stiefsohn",
                "stieftochter", "stiefvater", "stiefmutter", "stiefkind",
                "stiefbruder", "stiefschwester", "stiefeltern", "halbbruder",
                "halbschwester", "geschwister", "adoptivsohn", "adoptivtochter",
                "adoptivkind", "pflegesohn", "pflegetochter", "patenkind",
                "patentochter", "patensohn", "familie", "bevollmaecht",
                "vorsorgevollmacht", "betreuerin", "betreuer"};
        // kurze Verwandtschaftswörter nur als exaktes Wort
        an.genau = new String[]{"sohn", "soehne", "enkel", "enkelin", "enkelinnen",
                "neffe", "neffen", "nichte", "nichten", "bruder", "brueder", "partner",
                "partnerin", "gatte", "gattin", "mutter", "vater", "eltern", "oma",
                "opa", "omi", "opi", "kinder", "onkel", "tante", "tanten", "pate",
                "patin", "mama", "papa", "vetter"};
        // Words starting with these are skipped before any matching, so care words such as
        // "betreuen", "betreut" or "betreuung" do not pass as near matches of the stem "betreuer".
        an.ausnahmen = new String[]{"familienname", "betreuungskraft", "verwandel",
                "familienstand", "betreuen", "betreut", "betreuung", "schwanger"};
        // "Schwester" nur mit Possessiv, sonst wäre auch die Pflegekraft gemeint
        an.phrasen = ci("\\b(ihre|seine|deren|dessen)\\s+(schwester|schwestern)\\b",
                "\\bgesetzliche[nr]?\\s+betreu");
        KATEGORIEN.put("Angehörige", an);

        // UEBERGABE is not in KATEGORIEN, so finde never tests it; only uebergabeGrund does. Its
        // phrases pair an appointment word with a change word in either order with up to four (or
        // three) words between them, e.g. "termin am montag abgesagt".
        UEBERGABE.phrasen = ci(
                // Termin und Änderungswort, in beiden Reihenfolgen
                "\\b" + "(termin\\w*|einsatz\\w*|einsaetze|besuch\\w*|hausbesuch\\w*"
                        + "|versorgung\\w*|pflege|tour\\w*|leistung\\w*|grundpflege"
                        + "|behandlungspflege|ganzwaschung|duschen|abendrunde"
                        + "|morgenrunde|spaetdienst|fruehdienst)" + "\\s+(\\w+\\s+){0,4}"
                        + "(verschoben|verschieben|verschiebt|verlegt|abgesagt|absagen"
                        + "|sagt\\w*\\s+ab|faellt\\s+(\\w+\\s+)?aus|fallen\\s+(\\w+\\s+)?aus"
                        + "|ausgefallen|entfaellt|entfallen|storniert|gestrichen|pausiert"
                        + "|pausieren|ruht|ausgesetzt|aussetzen|gecancelt|abbestellt|geaendert"
                        + "|aendert\\s+sich|vorgezogen|vorverlegt)" + "\\b",
                "\\b" + "(verschoben|verschieben|verschiebt|verlegt|abgesagt|absagen"
                        + "|sagt\\w*\\s+ab|faellt\\s+(\\w+\\s+)?aus|fallen\\s+(\\w+\\s+)?aus"
                        + "|ausgefallen|entfaellt|entfallen|storniert|gestrichen|pausiert"
                        + "|pausieren|ruht|ausgesetzt|aussetzen|gecancelt|abbestellt|geaendert"
                        + "|aendert\\s+sich|vorgezogen|vorverlegt)" + "\\s+(\\w+\\s+){0,3}"
                        + "(termin\\w*|einsatz\\w*|einsaetze|besuch\\w*|hausbesuch\\w*"
                        + "|versorgung\\w*|pflege|tour\\w*|leistung\\w*|grundpflege"
                        + "|behandlungspflege|ganzwaschung|duschen|abendrunde"
                        + "|morgenrunde|spaetdienst|fruehdienst)" + "\\b",
                // Zeitverschiebungen: früher/später kommen
                "\\b(frueher|spaeter|eher)\\s+(\\w+\\s+){0,2}"
                        + "(versorg\\w*|kommen|anfahren|angefahren|besuch\\w*"
                        + "|einplanen|eingeplant)",
                "\\b" + "(versorg\\w*|kommen|anfahren)\\s+(\\w+\\s+){0,2}"
                        + "(frueher|spaeter|eher)\\b",
                // trennbares "absagen": "sagt den Termin ... ab"
                "\\b" + "(sagt|sagte|sagen|sagten)\\s+(\\w+\\s+){0,3}(termin\\w*|einsatz\\w*"
                        + "|einsaetze|besuch\\w*|hausbesuch\\w*|versorgung\\w*|pflege|tour\\w*"
                        + "|leistung\\w*|grundpflege|behandlungspflege|ganzwaschung|duschen"
                        + "|abendrunde|morgenrunde|spaetdienst|fruehdienst)"
                        + "\\s+(\\w+\\s+){0,4}ab\\b",
                "\\bnicht\\s+(in\\s+der\\s+haeuslichkeit|in\\s+der\\s+wohnung|im\\s+haus)"
                        + "\\s+(anwesend|angetroffen)",
                "\\bauf\\s+abruf\\b", "\\bbis\\s+auf\\s+weiteres\\b",
                // Abwesenheiten und Aufenthalte
                "\\bnicht\\s+(zu\\s+hause|zuhause|da|anwesend|angetroffen"
                        + "|erreichbar|geoeffnet)\\b",
                "\\b(im|ins)\\s+(krankenhaus|kh|klinik|klinikum)\\b",
                "\\b(kurzzeitpflege|reha|urlaub|verreist)\\b.{0,40}"
                        + "\\b(bis|ab|vom|zum)\\b");
        // Single-word forms of the same changes, matched as stems, e.g. "terminverschiebung" or
        // "entlassung".
        UEBERGABE.staemme = new String[]{
                "terminverschieb", "terminaender", "terminabsag", "einsatzabsag",
                "einsatzverschieb", "versorgungspause", "pflegepause",
                "einsatzpause", "pausierung", "absage", "terminausfall",
                "einsatzausfall", "zeitaender", "uhrzeitaender",
                "krankenhausaufenthalt", "klinikaufenthalt", "einweisung",
                "eingewiesen", "entlass"};
        // "absagen" as a lone word does not count as a stem hit of "absage"; the phrase patterns
        // can still catch it next to an appointment word.
        UEBERGABE.ausnahmen = new String[]{"terminplan", "absagen"};
    }

    /** Verneinungen: unmittelbar vor einem Wort heben sie dessen Treffer auf. */
    private static final Set<String> VERNEINUNG = new HashSet<String>(
            Arrays.asList("kein", "keine", "keinen", "keiner", "keinem",
                    "keinerlei", "ohne", "nicht", "nie"));

    /**
     * Liefert den Grund für eine Übergabe oder null: "Notfall" bzw.
     * "Sturzereignis", wenn diese Kategorien erkannt werden, sonst den ersten
     * Treffer der Übergabe-Regel.
     */
    static String uebergabeGrund(String text) {
        // Null or blank text yields no reason at all.
        if (text == null || text.trim().isEmpty()) return null;
        // Running all categories first lets emergency and fall override every other reason.
        Map<String, String> k = finde(text);
        // Notfall und Sturz haben Vorrang vor der Übergabe-Regel
        if (k.containsKey("Notfall")) return "Notfall";
        if (k.containsKey("Sturzereignis")) return "Sturzereignis";
        // One-element array used as an out-parameter, because passt returns only the boolean and
        // writes the first hit here.
        String[] grund = new String[1];
        // The span list is required by passt but discarded here; UEBERGABE is not consuming, so
        // passt returns at its first hit.
        boolean ok = passt(text, normalisiere(text), UEBERGABE, grund,
                new ArrayList<int[]>());
        return ok ? grund[0] : null;
    }

    /**
     * Erkannte Kategorien in Prüfreihenfolge, jeweils mit dem ersten Treffer
     * als Grund.
     */
    static Map<String, String> finde(String text) {
        // LinkedHashMap keeps the test order of KATEGORIEN, so keys come out in the same order as
        // the rules.
        Map<String, String> treffer = new LinkedHashMap<String, String>();
        // Null or blank text returns the empty map without running any rule.
        if (text == null || text.trim().isEmpty()) {
            return treffer;
        }
        // Normalized once and shared by all rules, unless a consuming rule blanks parts of it.
        String norm = normalisiere(text);
        // Iteration follows insertion order, so Pflegeberatung is tested and blanked before
        // Beratung sees the text.
        for (Map.Entry<String, Regel> e : KATEGORIEN.entrySet()) {
            Regel r = e.getValue();
            String[] grund = new String[1];
            // Fresh span list per rule; only the spans of a matching consuming rule are used.
            List<int[]> verbrauch = new ArrayList<int[]>();
            if (passt(text, norm, r, grund, verbrauch)) {
                treffer.put(e.getKey(), grund[0]);
                // Only consuming rules change the text seen by the following rules.
                if (r.verbraucht) {
                    // Treffer einer verbrauchenden Regel werden für die
                    // folgenden Kategorien mit Leerzeichen überschrieben
                    // Spans from passt are positions in the normalized text, so blanking happens
                    // there; replacing characters with spaces keeps the length and every later
                    // position unchanged. The raw text stays as it is for the case-sensitive
                    // patterns of the following rules.
                    StringBuilder n = new StringBuilder(norm);
                    for (int[] sp : verbrauch) {
                        // Each span is start inclusive, end exclusive; the length check keeps a
                        // span that runs past the text from throwing.
                        for (int i = sp[0]; i < sp[1] && i < n.length(); i++) {
                            n.setCharAt(i, ' ');
                        }
                    }
                    norm = n.toString();
                }
            }
        }
        return treffer;
    }

    /**
     * Same keys as finde, in test order, without the reasons.
     */
    static Set<String> kategorien(String text) {
        return new LinkedHashSet<String>(finde(text).keySet());
    }

    /**
     * Trifft eine Regel den Text? grund erhält den ersten Treffer, verbrauch
     * sammelt die Spannen der Phrasen- und Worttreffer. Nicht verbrauchende
     * Regeln brechen beim ersten Treffer ab.
     */
    private static boolean passt(String original, String norm, Regel r, String[] grund,
            List<int[]> verbrauch) {
        boolean gefunden = false;
        // Blanks idioms listed in ohne before any other step; only norm is changed, the raw text
        // for the muster step stays as it was.
        for (Pattern p : r.ohne) {
            norm = p.matcher(norm).replaceAll(" ");
        }

        // 1) Muster über den Originaltext (Groß-/Kleinschreibung zählt)
        for (Pattern p : r.muster) {
            // Case-sensitive patterns need the raw text, since the normalized text is all
            // lowercase.
            Matcher m = p.matcher(original);
            if (m.find()) {
                grund[0] = m.group();
                gefunden = true;
                // A non-consuming rule stops at the first hit; a consuming one goes on so all
                // spans can be collected.
                if (!r.verbraucht) return true;
            }
        }

        // 2) Phrasenmuster über den normalisierten Text
        for (Pattern p : r.phrasen) {
            // All matches of each phrase are visited, which matters only for consuming rules that
            // need every span.
            Matcher m = p.matcher(norm);
            while (m.find()) {
                // Keeps an earlier reason, so a muster hit stays the reason over later phrase
                // hits.
                if (grund[0] == null) grund[0] = m.group().trim();
                gefunden = true;
                // The span is recorded for the blanking in finde; muster and pair hits are not
                // recorded.
                verbrauch.add(new int[]{m.start(), m.end()});
                if (!r.verbraucht) return true;
            }
        }

        // 3) Wortpaare innerhalb eines Satzes; "zu spät" wird dafür zu einem Wort
        if (!r.paare.isEmpty()) {
            // Turning "zu spaet" into one token lets the pair entry "*zu_spaet" match it;
            // sentences end at . ! ? ; : line breaks or a dash set apart by spaces.
            for (String satz : norm.replaceAll("\\bzu\\s+spaet", "zu_spaet")
                    .split("[.!?;:\\n]+|\\s-\\s")) {
                List<String> woerter = new ArrayList<String>();
                // SATZWORT keeps the underscore so "zu_spaet" stays one word.
                Matcher sm = SATZWORT.matcher(satz);
                while (sm.find()) {
                    woerter.add(sm.group());
                }
                // For each pair, a sentence hits when it has at least one word from each list; the
                // same word may satisfy both lists.
                for (String[][] pr : r.paare) {
                    String a = trifft(woerter, pr[0]);
                    String b = trifft(woerter, pr[1]);
                    if (a != null && b != null) {
                        // The reason names both words, e.g. "aufmerksam … sturzgefahr".
                        if (grund[0] == null) grund[0] = a + " … " + b;
                        gefunden = true;
                        if (!r.verbraucht) return true;
                    }
                }
            }
        }

        // 4) exakte und unscharfe Wortstämme
        Matcher wm = WORT.matcher(norm);
        // Holds the previous word so a word right after a negation can be skipped; a negation only
        // affects the next word.
        String vorher = "";
        while (wm.find()) {
            String w = wm.group();
            // The check uses the previous word before vorher is updated, so a negation word also
            // becomes the "previous" word for the one after it.
            boolean verneint = VERNEINUNG.contains(vorher);
            vorher = w;
            // Exceptions are tested on the whole word before any matching, so "notfallmappe" is
            // skipped even though it contains "notfall".
            if (verneint || beginntMit(w, r.ausnahmen)) continue;
            if (!wortPasst(w, r)) continue;
            if (grund[0] == null) grund[0] = w;
            gefunden = true;
            // Word spans, like phrase spans, feed the blanking in finde.
            verbrauch.add(new int[]{wm.start(), wm.end()});
            if (!r.verbraucht) return true;
        }
        // Reached by non-consuming rules only when nothing matched, so false; consuming rules
        // return whether anything matched.
        return gefunden;
    }

    /**
     * Erstes Wort, das einen Eintrag der Liste trifft (am Wortanfang, mit '*'
     * auch im Wort), sonst null. Wörter direkt nach einer Verneinung zählen
     * nicht.
     */
    private static String trifft(List<String> woerter, String[] liste) {
        // Scans words in sentence order and returns the first that fits, which becomes part of the
        // reason.
        for (int i = 0; i < woerter.size(); i++) {
            String w = woerter.get(i);
            // Same negation rule as in passt: a word directly after "kein", "nicht" and the like
            // is ignored.
            if (i > 0 && VERNEINUNG.contains(woerter.get(i - 1))) continue;
            for (String e : liste) {
                // Empty entries arise when a list string has doubled spaces before split; skipping
                // them avoids matching every word.
                if (e.isEmpty()) continue;
                // A leading '*' switches from start-of-word to anywhere in the word, e.g.
                // "*gefahr" hits "sturzgefahr".
                boolean irgendwo = e.charAt(0) == '*';
                String k = irgendwo ? e.substring(1) : e;
                if (irgendwo ? w.contains(k) : w.startsWith(k)) return w;
            }
        }
        return null;
    }

    /** Trifft das Wort die Regel: exakt, als enthaltener Teil, per Stamm oder unscharf? */
    private static boolean wortPasst(String w, Regel r) {
        // Exact words come first and are allowed at any length, so two-letter short forms such as
        // "vo" can match.
        for (String g : r.genau) {
            if (w.equals(g)) return true;
        }
        // Words under three letters are never matched by substring, stem or near match.
        if (w.length() < 3) return false;
        // Substring match anywhere in the word, with no near match.
        for (String e : r.enthaelt) {
            if (w.contains(e)) return true;
        }
        // Stems are tried in list order; the first that fits ends the search.
        for (String s : r.staemme) {
            if (w.startsWith(s)) return true; // Komposita am Beginn ("Wundmanagement")
            // Unscharf nur über den Wortanfang und nur bei Stämmen ab 5 Zeichen.
            if (s.length() >= 5 && w.length() >= s.length() - 1) {
                // Prefixes of the word from one shorter to one longer than the stem are tried.
                // Example: stem "berat", word "beartung": l runs 4 to 6, and l = 5 gives "beart",
                // one swap from "berat", so the word hits.
                for (int l = s.length() - 1; l <= Math.min(w.length(), s.length() + 1); l++) {
                    String anfang = w.substring(0, l);
                    // A near-matched prefix is rejected if an exception starts with it or it
                    // starts with an exception, so fuzzy matching cannot reach blocked words.
                    if (abstand(anfang, s) <= 1 && !istAusnahmeAnfang(anfang, r)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Prüft, ob ein unscharf getroffener Wortanfang Anfang einer Ausnahme ist
     * oder mit einer Ausnahme beginnt.
     */
    private static boolean istAusnahmeAnfang(String anfang, Regel r) {
        // Checks both directions: "geraet" is refused because "gerat"-style entries overlap its
        // start, and prefixes that are themselves the start of an exception are refused as well.
        for (String a : r.ausnahmen) {
            if (a.startsWith(anfang) || anfang.startsWith(a)) return true;
        }
        return false;
    }

    /** Beginnt das Wort mit einem Eintrag der Liste? */
    private static boolean beginntMit(String w, String[] liste) {
        // Plain start-of-word comparison; an empty list entry would match every word.
        for (String a : liste) {
            if (w.startsWith(a)) return true;
        }
        return false;
    }

    /**
     * Lowercases with German rules, then writes umlauts as ae, oe, ue and ß as ss, e.g. "Übergabe"
     * becomes "uebergabe"; all word lists and phrases are written in this form.
     */
    static String normalisiere(String s) {
        // The replacements make the text longer, so positions in the normalized text differ from
        // those in the raw text.
        return s.toLowerCase(Locale.GERMANY)
                .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
    }

    /** Levenshtein mit ergänzter Vertauschung, für den unscharfen Stammvergleich. */
    static int abstand(String a, String b) {
        // d[i][j] holds the distance between the first i chars of a and the first j chars of b.
        int n = a.length();
        int m = b.length();
        // Table of (n+1) by (m+1) entries; first row and column are the costs of deleting or
        // inserting everything.
        int[][] d = new int[n + 1][m + 1];
        for (int i = 0; i <= n; i++) d[i][0] = i;
        for (int j = 0; j <= m; j++) d[0][j] = j;
        for (int i = 1; i <= n; i++) {
            for (int j = 1; j <= m; j++) {
                // Substitution costs 0 for equal chars, 1 otherwise, on top of deletion and
                // insertion at cost 1.
                int k = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1),
                        d[i - 1][j - 1] + k);
                // Two neighbouring chars swapped count as one step. Example: "beart" to "berat":
                // the swap of 'a' and 'r' gives distance 1 instead of 2.
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2)
                        && a.charAt(i - 2) == b.charAt(j - 1)) {
                    d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
                }
            }
        }
        // Bottom-right cell is the distance between the full strings.
        return d[n][m];
    }

    // Regelteile je Kategorie
    static final class Regel {
        /**
         * Each list starts empty, so a rule that leaves a part unset simply skips that step in
         * passt and wortPasst.
         */
        String[] staemme = new String[0];
        String[] enthaelt = new String[0];
        String[] genau = new String[0];
        String[] ausnahmen = new String[0];
        Pattern[] muster = new Pattern[0];
        Pattern[] phrasen = new Pattern[0];
        /** Redewendungen, die vor der Prüfung ausgeblendet werden. */
        Pattern[] ohne = new Pattern[0];
        /**
         * Verbrauchende Regeln blenden ihre Treffer für die folgenden
         * Kategorien aus und prüfen den ganzen Text statt nur bis zum ersten
         * Treffer.
         */
        boolean verbraucht = false;
        /**
         * Wortpaare: trifft im selben Satz ein Wort der ersten und eines der
         * zweiten Liste, trifft die Regel.
         */
        List<String[][]> paare = new ArrayList<String[][]>();

        /**
         * Splits both lists on single spaces and appends the pair; returns the rule itself so
         * calls can be chained.
         */
        Regel paar(String a, String b) {
            paare.add(new String[][]{a.split(" "), b.split(" ")});
            return this;
        }
    }

    /**
     * Compiles the patterns without flags, so they are case-sensitive; used for muster on the raw
     * text.
     */
    private static Pattern[] cs(String... re) {
        Pattern[] p = new Pattern[re.length];
        for (int i = 0; i < re.length; i++) p[i] = Pattern.compile(re[i]);
        return p;
    }

    // Für den normalisierten (kleingeschriebenen) Text
    private static Pattern[] ci(String... re) {
        // Also compiles without flags; the patterns are written in lowercase with ae, oe, ue and
        // ss so they fit the output of normalisiere.
        Pattern[] p = new Pattern[re.length];
        for (int i = 0; i < re.length; i++) p[i] = Pattern.compile(re[i]);
        return p;
    }

    /** Buchstaben- und Ziffernwörter des normalisierten Textes. */
    private static final Pattern WORT = Pattern.compile("[a-z0-9]+");

    /** Dieselben Wörter samt Unterstrich ("zu_spaet"). */
    private static final Pattern SATZWORT = Pattern.compile("[a-z0-9_]+");
}
