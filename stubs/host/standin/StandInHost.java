// Stand-in for the sample data's remote hosts (feeds.harborwave-radio.net, media..., stream...:8000):
// a small HTTP proxy on localhost that answers from files under <stubs.dir>/host/files/<host>[_<port>]/.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public final class StandInHost {
    private static HttpServer server;

    /** Starts the proxy (once) and points http.proxyHost/http.proxyPort at it; returns its port. */
    public static synchronized int start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/", StandInHost::answer);
            server.start();
        }
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.clearProperty("http.nonProxyHosts");
        return port;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        int port = uri.getPort() == 80 ? -1 : uri.getPort();
        File hostDir = new File(System.getProperty("stubs.dir", "stubs"),
                "host/files/" + uri.getHost() + (port == -1 ? "" : "_" + port));
        File file = new File(hostDir, uri.getPath());
        int status = !hostDir.isDirectory() ? HttpURLConnection.HTTP_BAD_GATEWAY
                : file.isFile() ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND;
        byte[] body = status == HttpURLConnection.HTTP_OK ? Files.readAllBytes(file.toPath()) : new byte[0];
        if (status == HttpURLConnection.HTTP_OK) {
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "xml": return "application/rss+xml";
            case "html": return "text/html";
            case "wav": return "audio/x-wav";
            case "mp3": return "audio/mpeg";
            default: return "application/octet-stream";
        }
    }
}
