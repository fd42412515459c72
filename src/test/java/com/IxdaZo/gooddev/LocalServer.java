package com.IxdaZo.gooddev;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves registered bodies on localhost:8080, the server that the track arrays name. Waits for the
 * port while another run holds it. Unregistered paths answer 404.
 */
final class LocalServer implements AutoCloseable {
  private final HttpServer server;
  private final Map<String, Object[]> bodies = new ConcurrentHashMap<>();

  LocalServer() throws IOException, InterruptedException {
    HttpServer bound = null;
    for (int tries = 0; bound == null; tries++) {
      try {
        bound = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
      } catch (BindException e) {
        // After 600 failed binds at 100 ms apart, about a minute, the BindException is rethrown.
        if (tries >= 600) throw e;
        Thread.sleep(100);
      }
    }
    server = bound;
    server.createContext("/", exchange -> {
      // The lookup uses only the path, so a query string does not change which body is served.
      Object[] body = bodies.get(exchange.getRequestURI().getPath());
      if (body == null) {
        // A length of -1 sends the 404 with no body.
        exchange.sendResponseHeaders(404, -1);
      } else {
        exchange.getResponseHeaders().set("Content-Type", (String) body[1]);
        byte[] bytes = (byte[]) body[0];
        // The exact length is sent as the response size, so a client can tell how many bytes to
        // expect.
        exchange.sendResponseHeaders((Integer) body[2], bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
          os.write(bytes);
        }
      }
      exchange.close();
    });
    server.start();
  }

  LocalServer serve(String path, String contentType, byte[] body) {
    return serve(path, contentType, 200, body);
  }

  LocalServer serve(String path, String contentType, int status, byte[] body) {
    // Array order is body, content type, status, as the handler reads it; a later call for the
    // same path replaces the earlier entry.
    bodies.put(path, new Object[] {body, contentType, status});
    return this;
  }

  @Override public void close() {
    // A delay of 0 stops the server at once, without waiting for exchanges in progress.
    server.stop(0);
  }
}
