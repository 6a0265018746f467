/*
 * Stand-in for SnapHelfer's update server, which can't be had here. It serves, from the folder it
 * is given, GET /version (the trimmed contents of the file "version", a version code) and
 * GET /snaphelfer.apk (the package file); anything else is 404. The Updater is pointed at it with
 * the preference "updateserver" or the string resource update_server (http://localhost:8765/).
 * Start: java stubs/updateserver/UpdateServer.java [port] [folder]   (default 8765 and ".")
 */
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class UpdateServer {

    private UpdateServer() {}

    /** Startet den Server auf localhost; Port 0 wählt einen freien. */
    public static HttpServer starte(int port, Path ordner) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", ex -> {
            String pfad = ex.getRequestURI().getPath();
            byte[] antwort = null;
            if (pfad.equals("/version") && Files.isRegularFile(ordner.resolve("version"))) {
                antwort = Files.readString(ordner.resolve("version")).trim().getBytes(StandardCharsets.UTF_8);
            } else if (pfad.equals("/snaphelfer.apk") && Files.isRegularFile(ordner.resolve("snaphelfer.apk"))) {
                antwort = Files.readAllBytes(ordner.resolve("snaphelfer.apk"));
            }
            ex.sendResponseHeaders(antwort == null ? 404 : 200, antwort == null ? -1 : antwort.length);
            if (antwort != null) {
                try (OutputStream aus = ex.getResponseBody()) { aus.write(antwort); }
            }
            ex.close();
        });
        s.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path ordner = Paths.get(args.length > 1 ? args[1] : ".");
        HttpServer s = starte(port, ordner);
        System.out.println("Update-Server auf http://localhost:" + s.getAddress().getPort()
                + "/ mit " + ordner.toAbsolutePath());
    }
}
