// Stand-in for the app's backend server, which can't be had here (run: java stubs/BackendStub.java PORT DIR).
// GET serves any file under DIR (404 when missing); POST /api/ping answers the request's JSON body back.
// Prints one line a request: method, path, the X-Local-IP and User-Agent headers, and the body.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class BackendStub {
    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 50);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            System.out.println(method + " " + exchange.getRequestURI() + " X-Local-IP=" + exchange.getRequestHeaders().getFirst("X-Local-IP")
                    + " User-Agent=" + exchange.getRequestHeaders().getFirst("User-Agent") + " " + body);
            Path file = dir.resolve(path.substring(1)).normalize();
            if (method.equals("POST") && path.equals("/api/ping")) {
                send(exchange, 200, (body.isBlank() ? "{}" : body).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("BackendStub on 127.0.0.1:" + server.getAddress().getPort() + " serving " + dir);
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws java.io.IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
