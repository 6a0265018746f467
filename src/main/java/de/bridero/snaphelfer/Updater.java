/*
 * Keeps the app up to date without a store. pruefe asks the update server for its latest version
 * code, off the main thread, and downloads the package file into app storage when it is newer than
 * the installed one. beiBildschirmAus installs a waiting download through PackageInstaller, so the
 * update happens while nobody is using the phone. The server's address is a setting: the
 * preference KEY_SERVER, else the string resource update_server. The server answers GET "version"
 * with the version code as text and GET "snaphelfer.apk" with the package file.
 */
package de.bridero.snaphelfer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sucht nach neuen Versionen, lädt sie und installiert sie bei ausgeschaltetem Bildschirm.
 */
final class Updater {

    /** Adresse des Update-Servers; fehlt sie, gilt die Ressource update_server. */
    static final String KEY_SERVER = "updateserver";
    /** Versionscode der geladenen, noch nicht installierten Datei. */
    static final String KEY_GELADEN = "geladeneVersion";

    private Updater() {}

    /**
     * Fragt im Hintergrund nach einer neuen Version und lädt sie. Mit einem Antwortfeld (Suche
     * von Hand) steht dort das Ergebnis; mit null bleibt die Prüfung still.
     */
    static void pruefe(Context c, TextView antwort) {
        Context app = c.getApplicationContext();
        new Thread(() -> {
            String meldung;
            try {
                SharedPreferences einst = einstellungen(app);
                String server = einst.getString(KEY_SERVER, app.getString(R.string.update_server));
                if (!server.endsWith("/")) server += "/";
                long neu = Long.parseLong(new String(hole(server + "version", null),
                        StandardCharsets.UTF_8).trim());
                if (neu <= installiert(app)) {
                    meldung = "Die App ist auf dem neuesten Stand.";
                } else {
                    if (einst.getLong(KEY_GELADEN, 0) != neu || !datei(app).exists()) {
                        hole(server + "snaphelfer.apk", datei(app));
                        einst.edit().putLong(KEY_GELADEN, neu).apply();
                    }
                    meldung = "Neue Version " + neu + " geladen – sie wird installiert, "
                            + "sobald der Bildschirm aus ist.";
                }
            } catch (IOException | RuntimeException e) {
                meldung = "Update-Server nicht erreichbar.";
            }
            if (antwort != null) {
                String m = meldung;
                antwort.post(() -> antwort.setText(m));
            }
        }).start();
    }

    /** Installiert eine geladene neuere Version; ohne eine solche geschieht nichts. */
    static void beiBildschirmAus(Context c) {
        File apk = datei(c);
        if (!apk.exists() || einstellungen(c).getLong(KEY_GELADEN, 0) <= installiert(c)) return;
        try {
            PackageInstaller pi = c.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            p.setAppPackageName(c.getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            int id = pi.createSession(p);
            try (PackageInstaller.Session s = pi.openSession(id)) {
                // The file must be closed before the session is committed.
                try (InputStream ein = new FileInputStream(apk);
                     OutputStream aus = s.openWrite("snaphelfer.apk", 0, apk.length())) {
                    kopiere(ein, aus);
                    s.fsync(aus);
                }
                // The installer fills in the result, so the PendingIntent must stay mutable.
                s.commit(PendingIntent.getBroadcast(c, id, new Intent(c, Rueckmeldung.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                        .getIntentSender());
            }
        } catch (IOException | RuntimeException ignored) {
            // Beim nächsten Ausschalten wird es erneut versucht.
        }
    }

    /**
     * Ergebnis der Installation. Will das System eine Bestätigung, wird sie angezeigt, sobald
     * jemand das Telefon wieder benutzt.
     */
    public static class Rueckmeldung extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            Intent bestaetigen = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (i.getIntExtra(PackageInstaller.EXTRA_STATUS, 0)
                    == PackageInstaller.STATUS_PENDING_USER_ACTION && bestaetigen != null) {
                c.startActivity(bestaetigen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    private static SharedPreferences einstellungen(Context c) {
        return c.getSharedPreferences(HelferService.PREFS, Context.MODE_PRIVATE);
    }

    static File datei(Context c) {
        return new File(c.getFilesDir(), "update.apk");
    }

    private static long installiert(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Lädt eine Adresse in die Datei oder, mit null, in den Speicher. */
    private static byte[] hole(String adresse, File ziel) throws IOException {
        HttpURLConnection v = (HttpURLConnection) new URL(adresse).openConnection();
        v.setConnectTimeout(10_000);
        v.setReadTimeout(30_000);
        try {
            if (v.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + v.getResponseCode());
            }
            try (InputStream ein = v.getInputStream();
                 OutputStream aus = ziel == null ? new ByteArrayOutputStream() : new FileOutputStream(ziel)) {
                kopiere(ein, aus);
                return aus instanceof ByteArrayOutputStream ? ((ByteArrayOutputStream) aus).toByteArray() : null;
            }
        } finally {
            v.disconnect();
        }
    }

    private static void kopiere(InputStream ein, OutputStream aus) throws IOException {
        byte[] puffer = new byte[8192];
        for (int n; (n = ein.read(puffer)) > 0; ) aus.write(puffer, 0, n);
    }
}
