/*
 * Replacement for the web servers the app names (the club's forecast server, message.txt, the
 * licence service, the satellite, webcam, KNMI and Met Office image hosts), which can't be reached
 * here. It serves files from a folder by host, path and query (<folder>/<host><path>[?<query>]),
 * keeps a log of the requests it answered, refuses every licence request and answers 404 for
 * anything else. Requests reach it as an http proxy (see README).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class StubServer {
    public static final String LICENCE_PATH = "/RasCucco/api/checkLicense.php";
    public static final String REFUSAL = "Licence refused: this server is a stand-in";

    private final File mRoot;
    private final HttpServer mServer;
    private final List<String> mLog = Collections.synchronizedList(new ArrayList<>());

    public StubServer(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::answer);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** Lines "METHOD host/path[?query][ body]", oldest first. */
    public List<String> getLog() {
        synchronized (mLog) {
            return new ArrayList<>(mLog);
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost()
                : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String target = host + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = exchange.getRequestMethod();
        mLog.add(method + " " + target + (body.isEmpty() ? "" : " " + body));

        byte[] answer = null;
        String type = "application/octet-stream";
        if (method.equals("POST") && uri.getRawPath().equals(LICENCE_PATH)) {
            answer = ("{\"isLicensed\":\"0\",\"reason\":\"" + REFUSAL + "\"}").getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (method.equals("GET")) {
            File file = new File(mRoot, target);
            if (file.isFile()) {
                answer = Files.readAllBytes(file.toPath());
                String guessed = URLConnection.guessContentTypeFromName(file.getName());
                if (guessed != null)
                    type = guessed;
            }
        }
        int status = 200;
        if (answer == null) {
            status = 404;
            answer = "Not found".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
