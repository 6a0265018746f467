/*
 * The launcher screen. It holds the app colours that the service's bubble, buttons and marks use,
 * says whether the helper is turned on, leads to the system's accessibility settings, writes the
 * two settings that HelferService re-reads on every check, and asks the Updater for a check now.
 */
package de.bridero.snaphelfer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Startbildschirm: Helfer einschalten, Einstellungen, Update-Suche.
 */
public class MainActivity extends Activity {

    /** Farben der App: Petrol und Koralle für Blase und Knöpfe, dunkle Schrift auf Sand. */
    static final int PETROL = 0xFF00606B;
    static final int KORALLE = 0xFFFF795E;
    static final int DUNKEL = 0xFF1F2A2E;
    static final int SAND = 0xFFF4EBDD;

    TextView status;
    Button dienstKnopf;
    Switch testSchalter;
    Switch autoSchalter;
    Button updateKnopf;
    TextView updateAntwort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackgroundColor(SAND);
        int p = Math.round(16 * getResources().getDisplayMetrics().density);
        l.setPadding(p, p, p, p);

        text(l, "Der Helfer liest die Dokumentationsmaske mit und zeigt Hinweise in einer Blase. "
                + "Berichte kopiert er nur auf Tipp – gesendet wird nie etwas.");
        status = text(l, "");
        dienstKnopf = knopf(l, "Bedienungshilfen öffnen",
                v -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        testSchalter = schalter(l, "Testmodus (Diagnose in der Blase)", HelferService.KEY_TEST, false);
        autoSchalter = schalter(l, "Blase automatisch platzieren", HelferService.KEY_AUTO, true);
        updateKnopf = knopf(l, "Nach Update suchen", v -> {
            updateAntwort.setText("Suche nach Updates …");
            Updater.pruefe(this, updateAntwort);
        });
        updateAntwort = text(l, "");

        ScrollView s = new ScrollView(this);
        s.setBackgroundColor(SAND);
        s.addView(l);
        setContentView(s);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The system lists the turned-on services as "package/class" entries.
        String an = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        status.setText(an != null && an.contains(getPackageName() + "/")
                ? "Der Helfer ist eingeschaltet."
                : "Der Helfer ist aus: unter Bedienungshilfen „SnapHelfer“ einschalten.");
    }

    private TextView text(LinearLayout l, String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(DUNKEL);
        t.setTextSize(16);
        t.setPadding(0, 0, 0, 24);
        l.addView(t);
        return t;
    }

    private Button knopf(LinearLayout l, String s, View.OnClickListener tun) {
        Button b = new Button(this);
        b.setText(s);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(PETROL);
        b.setOnClickListener(tun);
        l.addView(b);
        return b;
    }

    /** Zeigt den gespeicherten Wert und schreibt jede Änderung sofort in die Einstellungen. */
    private Switch schalter(LinearLayout l, String s, String key, boolean standard) {
        SharedPreferences einst = getSharedPreferences(HelferService.PREFS, MODE_PRIVATE);
        Switch w = new Switch(this);
        w.setText(s);
        w.setTextColor(DUNKEL);
        w.setTextSize(16);
        w.setChecked(einst.getBoolean(key, standard));
        w.setOnCheckedChangeListener((v, an) -> einst.edit().putBoolean(key, an).apply());
        l.addView(w);
        return w;
    }
}
