/*
 * Runs the portal as an HTTP server bound to 127.0.0.1. One context at "/" hands the raw path and
 * query of each request, plus the body of a POST, to a PortalRouter built for a SQLServerDriver
 * with the JDBC caller. The router's headers, content type, status and body are then copied back;
 * a null answer gets 404.
 */
package macromedia.jdbc.sqlserver.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;

import macromedia.jdbc.sqlserver.SQLServerDriver;
import macromedia.jdbc.sqlserver.portal.impl.util.HttpResponse;

/**
 * serves the portal over HTTP on 127.0.0.1: each request goes to
 * {@link PortalRouter#handleRequest}, and a request it has no answer for gets 404.
 * 
 * Usage: {@code PortalServer [port]}, port 0 (the default) picks a free port.
 */
public class PortalServer {
  private final PortalRouter router;
  private final HttpServer server;

  public PortalServer(int port) throws IOException {
    router = new PortalRouter(new SQLServerDriver(), Caller.JDBC);
    // With port 0 the system picks a free port, which getUrl reads back from the bound address.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::exchange);
  }

  public static void main(String[] args) throws IOException {
    PortalServer portal = new PortalServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    portal.start();
    System.out.println("Portal at " + portal.getUrl());
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  /** @return the address of the portal's entry page */
  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + router.resolveLaunchPath(null);
  }

  private void exchange(HttpExchange ex) throws IOException {
    // The try-with-resources block closes the exchange on every path, including the 404 return and
    // any exception.
    try (ex) {
      URI uri = ex.getRequestURI();
      // Path and query are passed on still percent-encoded.
      String path = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
      byte[] body = "POST".equals(ex.getRequestMethod()) ? ex.getRequestBody().readAllBytes() : null;
      HttpResponse resp = router.handleRequest(path, body);
      if (resp == null) {
        ex.sendResponseHeaders(404, -1);
        return;
      }
      resp.getHeaders().forEach(ex.getResponseHeaders()::set);
      if (resp.getContentType() != null) {
        ex.getResponseHeaders().set("Content-Type", resp.getContentType().toString());
      }
      byte[] bytes = resp.getBody();
      // A length of -1 tells HttpServer there is no body, so an empty body is sent as none;
      // otherwise the exact byte count is declared before the write.
      ex.sendResponseHeaders(resp.getStatus(), bytes.length == 0 ? -1 : bytes.length);
      ex.getResponseBody().write(bytes);
    }
  }
}
