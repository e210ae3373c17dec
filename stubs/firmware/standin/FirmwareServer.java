/*
 * Stand-in for the firmware server (http://app.example/fw/racing/fw.json and
 * http://firmware.example/fw/racing/fw.txt[.1|.2] in the code), a server that can't be had: the
 * JDK's HTTP server on 127.0.0.1 answers every request, whatever its host, with the file at the
 * request's path under a folder (FOLDER/fw/racing/fw.json, FOLDER/fw/racing/fw.txt...), or 404.
 * While it is open it is the JVM's HTTP proxy (http.proxyHost/http.proxyPort, honoured by the JDK
 * and OkHttp 2), so the code's host names reach it; close() clears them.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class FirmwareServer implements Closeable {

    private final HttpServer server;

    public FirmwareServer(File folder) throws IOException {
        final Path root = folder.toPath().toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
                System.out.println("[firmware server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                        + (body == null ? " -> 404" : " -> " + file));
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
