// Stand-in for the app's server (it cannot be had): a small HTTP server on this machine that
// keeps every request it is sent and answers from it. A stream-URL request gets a publish URL
// made from its host and uid; gift and call-signalling requests get "ok". The app reaches it
// through the setting in ServiceManager (system property pixy.server).
package appserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppServer {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public AppServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            requests.add(path + "?" + query);
            String answer = "ok";
            if (path.equals("/channel/stream")) {
                String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
                answer = "rtmp://" + host + "/live/" + query.replaceAll(".*uid=([^&]*).*", "$1");
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The base URL to give the app's pixy.server setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
