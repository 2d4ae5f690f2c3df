// Stand-in for the till's API, which can't be had here: the one member the app calls,
// GET /api/guest-orders?mine=1, on 127.0.0.1. It answers 401 without "Authorization: Bearer <token>",
// else 200 with the JSON array of waiting orders, read afresh from the orders file on every request.
// Run: java stubs/till/TillApi.java PORT TOKEN ORDERS_FILE
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class TillApi {
  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    String bearer = "Bearer " + args[1];
    Path orders = Path.of(args[2]);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/guest-orders", exchange -> {
      boolean allowed = bearer.equals(exchange.getRequestHeaders().getFirst("Authorization"));
      int status = allowed ? 200 : 401;
      byte[] body = allowed ? Files.readAllBytes(orders) : "{\"error\":\"unauthorized\"}".getBytes();
      System.out.println("GET " + exchange.getRequestURI() + " device "
          + exchange.getRequestHeaders().getFirst("X-Device-Id") + ": " + status);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    System.out.println("till API on http://127.0.0.1:" + port + ", orders from " + orders);
  }
}
