/*
 * Runs the Updater under Robolectric against a local UpdateServer. server() writes the version
 * file and the package into a temporary folder, starts the server and stores its address under
 * Updater.KEY_SERVER. Each test then triggers a search, either by hand through MainActivity's
 * update button or in the background after dienst(). It checks the result through the answer text,
 * the downloaded file, and the package installer sessions after a screen-off broadcast. bis polls
 * a condition between waits, and stoppe stops the server after each test.
 */
package de.bridero.snaphelfer;

import static de.bridero.snaphelfer.Bildschirm.dienst;
import static de.bridero.snaphelfer.Bildschirm.warte;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import updateserver.UpdateServer;

/** Update-Suche gegen den Update-Server-Stub, Laden und Installieren bei ausgeschaltetem Bildschirm. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The downloaded file must equal these bytes exactly.
     */
    private final byte[] paket = {'P', 'K', 3, 4, 42};
    private HttpServer server;

    /** Ein Update-Server mit der Version; ohne Version ist er nicht erreichbar. */
    private void server(String version) throws Exception {
        Path ordner = Files.createTempDirectory("update");
        // Without a version, the file is left empty and the server is stopped at once, so the
        // stored address points to a port nobody serves.
        Files.writeString(ordner.resolve("version"), version == null ? "" : version);
        Files.write(ordner.resolve("snaphelfer.apk"), paket);
        // Port 0 picks a free port, so the real one is read back from getAddress.
        server = UpdateServer.starte(0, ordner);
        // commit writes synchronously, so the address is stored before the app starts searching.
        app.getSharedPreferences(HelferService.PREFS, 0).edit().putString(Updater.KEY_SERVER,
                "http://localhost:" + server.getAddress().getPort()).commit();
        if (version == null) server.stop(0);
    }

    @After
    public void stoppe() {
        server.stop(0);
    }

    private static void bis(BooleanSupplier fertig) {
        // Gives up after 200 tries of at least 50 ms sleep each, without failing; the assertion
        // after the call then reports the failure.
        for (int i = 0; i < 200 && !fertig.getAsBoolean(); i++) {
            warte(Duration.ofMillis(50));
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        warte(Duration.ZERO);
    }

    private String suchtVonHand() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.updateKnopf.performClick();
        // While searching, the answer starts with "Suche"; once it changes, it holds the final
        // message.
        bis(() -> !a.updateAntwort.getText().toString().startsWith("Suche"));
        return a.updateAntwort.getText().toString();
    }

    /**
     * The number of installer sessions after the screen goes off; 0 means nothing was installed.
     */
    private int bildschirmAus() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        warte(Duration.ZERO);
        PackageInstaller pi = app.getPackageManager().getPackageInstaller();
        return pi.getAllSessions().size();
    }

    @Test
    public void neuereVersionWirdGeladenUndBeiBildschirmAusInstalliert() throws Exception {
        server("2");
        dienst();
        // A screen-off before the download has finished starts no installation.
        assertEquals(0, bildschirmAus());
        warte(Duration.ofSeconds(20));
        bis(() -> app.getSharedPreferences(HelferService.PREFS, 0).contains(Updater.KEY_GELADEN));
        assertArrayEquals(paket, Files.readAllBytes(Updater.datei(app).toPath()));
        // Once the package is stored, the next screen-off opens exactly one session.
        assertEquals(1, bildschirmAus());
    }

    @Test
    public void gleicheVersionLaedtNichts() throws Exception {
        // Version 1 gives the up-to-date message, so no file is written and no session opens.
        server("1");
        assertEquals("Die App ist auf dem neuesten Stand.", suchtVonHand());
        assertFalse(Updater.datei(app).exists());
        assertEquals(0, bildschirmAus());
    }

    @Test
    public void unerreichbarerServerWirdGemeldetUndNichtsInstalliert() throws Exception {
        server(null);
        assertEquals("Update-Server nicht erreichbar.", suchtVonHand());
        assertEquals(0, bildschirmAus());
    }
}
