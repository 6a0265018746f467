package de.bridero.snaphelfer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The host's part for tests and the start: other apps' screens as accessibility node trees, the
 * system's text search over them (Robolectric leaves it out), a chat input field standing in for
 * Telegram's, delivery of an event to the service, and what the service's overlays show.
 */
final class Bildschirm {

    static final String DOKU = "de.beispiel.wunddoku";
    static final String TELEGRAM = "org.telegram.messenger";

    /** Berichtstext mit Übergabe-Grund und zwei offenen Kategorien. */
    static final String BERICHT = "Termin am Montag abgesagt. Tochter informiert, Wunde am Bein neu verbunden.";

    private Bildschirm() {}

    /** Sucht wie das System: Text oder Beschreibung enthält den Begriff, ohne Groß/klein. */
    @Implements(AccessibilityNodeInfo.class)
    public static class Suche extends ShadowAccessibilityNodeInfo {
        @RealObject AccessibilityNodeInfo selbst;

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
            List<AccessibilityNodeInfo> l = new ArrayList<>();
            sammle(selbst, text.toLowerCase(Locale.ROOT), l);
            return l;
        }

        private static void sammle(AccessibilityNodeInfo n, String text, List<AccessibilityNodeInfo> l) {
            CharSequence a = n.getText() != null ? n.getText() : n.getContentDescription();
            if (a != null && a.toString().toLowerCase(Locale.ROOT).contains(text)) l.add(n);
            for (int i = 0; i < n.getChildCount(); i++) sammle(n.getChild(i), text, l);
        }

        @Implementation
        protected boolean performAction(int aktion) {
            return performAction(aktion, null);
        }

        /** Eingabefeld wie im Telegram-Chat: Einfügen holt die Zwischenablage, Setzen den Text. */
        @Implementation
        protected boolean performAction(int aktion, Bundle b) {
            CharSequence vorher = selbst.getText() == null ? "" : selbst.getText();
            if (aktion == AccessibilityNodeInfo.ACTION_PASTE) {
                if (!einfuegenGeht) return false;
                ClipboardManager cm = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
                eingabe = vorher + cm.getPrimaryClip().getItemAt(0).getText().toString();
            } else if (aktion == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                if (!setzenGeht) return false;
                eingabe = b.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString();
            } else {
                return true;
            }
            selbst.setText(eingabe);
            return true;
        }
    }

    /** Ob das Eingabefeld Einfügen bzw. Setzen annimmt, und was zuletzt darin stand. */
    static boolean einfuegenGeht = true, setzenGeht = true;
    static String eingabe;

    /** Der Dienst, wie ihn das System anlegt und verbindet. */
    static HelferService dienst() {
        HelferService s = Robolectric.setupService(HelferService.class);
        s.onServiceConnected();
        return s;
    }

    /** Sichtbarer Knoten mit Text (oder null) und Lage. */
    static AccessibilityNodeInfo k(String text, int l, int o, int r, int u, AccessibilityNodeInfo... kinder) {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setText(text);
        n.setVisibleToUser(true);
        n.setBoundsInScreen(new Rect(l, o, r, u));
        for (AccessibilityNodeInfo c : kinder) shadowOf(n).addChild(c);
        return n;
    }

    /** Eingabefeld mit Inhalt. */
    static AccessibilityNodeInfo feld(String text, int l, int o, int r, int u) {
        AccessibilityNodeInfo n = k(text, l, o, r, u);
        n.setEditable(true);
        return n;
    }

    /** Kippschalter mit Beschriftung. */
    static AccessibilityNodeInfo schalter(String text, boolean an, int l, int o, int r, int u) {
        AccessibilityNodeInfo n = k(text, l, o, r, u);
        n.setCheckable(true);
        n.setChecked(an);
        return n;
    }

    /** Fenster einer App: die Texte untereinander, je 60 Pixel hoch. */
    static AccessibilityNodeInfo app(String paket, Object... inhalt) {
        AccessibilityNodeInfo root = k(null, 0, 0, 1080, 2400);
        root.setPackageName(paket);
        int y = 200;
        for (Object o : inhalt) {
            AccessibilityNodeInfo n = o instanceof AccessibilityNodeInfo
                    ? (AccessibilityNodeInfo) o : k((String) o, 40, y, 600, y + 60);
            n.setPackageName(paket);
            shadowOf(root).addChild(n);
            y += 80;
        }
        return root;
    }

    /** Berichtsmaske: Titel, Textfeld, Schalter „Übergabe“, Kategorie-Knopf und weitere Zeilen. */
    static AccessibilityNodeInfo bericht(String text, boolean uebergabe, String... mehr) {
        List<Object> l = new ArrayList<>(List.of("Neuer Bericht", feld(text, 40, 300, 1040, 700),
                schalter("Übergabe", uebergabe, 40, 760, 400, 820), k("Kategorie auswählen", 40, 860, 600, 920)));
        l.addAll(List.of(mehr));
        return app(DOKU, l.toArray());
    }

    /** Das System meldet eine Änderung am Fenster; der Helfer prüft nach der Beruhigung. */
    static void zeige(HelferService s, AccessibilityNodeInfo root) {
        shadowOf(s).setRootInActiveWindow(root);
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        e.setPackageName(root == null ? "?" : root.getPackageName());
        s.onAccessibilityEvent(e);
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
    }

    /** Alle sichtbaren Einblendungen des Helfers (Blase, Knopf, Schilder). */
    static List<View> einblendungen(HelferService s) {
        ShadowWindowManagerImpl wm = Shadow.extract(s.getSystemService(WindowManager.class));
        List<View> l = new ArrayList<>();
        for (View v : wm.getViews()) {
            if (v.getVisibility() == View.VISIBLE && ((WindowManager.LayoutParams) v.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY) l.add(v);
        }
        return l;
    }

    /** Die sichtbaren Texte aller Einblendungen, eine Zeile je Text. */
    static String texte(HelferService s) {
        StringBuilder sb = new StringBuilder();
        for (View v : einblendungen(s)) texte(v, sb);
        return sb.toString();
    }

    private static void texte(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texte(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Die Blase, vermessen und ausgelegt (Robolectric legt Einblendungen nicht selbst aus). */
    static View blase(HelferService s) {
        View b = einblendungen(s).get(0);
        b.measure(0, 0);
        b.layout(0, 0, b.getMeasuredWidth(), b.getMeasuredHeight());
        return b;
    }

    /** Die Einblendung, die den Text zeigt. */
    static TextView knopf(HelferService s, String text) {
        for (View v : einblendungen(s)) {
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        }
        return null;
    }

    static void warte(Duration d) {
        ShadowLooper.idleMainLooper(d.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
