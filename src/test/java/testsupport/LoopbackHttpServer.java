package testsupport;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The HTTP server for downloads in tests and tries: the JDK's own, on 127.0.0.1, serving the files of
 * one folder (GET and HEAD; 404 for anything else). It keeps and prints each request. Run its main to
 * keep one up for the start: arguments are port (0: any) and folder.
 */
public final class LoopbackHttpServer implements AutoCloseable {
  private final HttpServer myServer;
  private final List<String> myRequests = new CopyOnWriteArrayList<>();

  public LoopbackHttpServer(int port, File folder) throws IOException {
    myServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    myServer.createContext("/", exchange -> {
      String method = exchange.getRequestMethod();
      File file = new File(folder, exchange.getRequestURI().getPath());
      boolean found = file.isFile() && (method.equals("GET") || method.equals("HEAD"));
      myRequests.add(method + " " + exchange.getRequestURI().getPath());
      System.out.println("[http] " + method + " " + exchange.getRequestURI() + " -> " + (found ? 200 : 404));
      if (!found) {
        exchange.sendResponseHeaders(404, -1);
      }
      else if (method.equals("HEAD")) {
        exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
        exchange.sendResponseHeaders(200, -1);
      }
      else {
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
          Files.copy(file.toPath(), out);
        }
      }
      exchange.close();
    });
    myServer.start();
  }

  public String url(String path) {
    return "http://127.0.0.1:" + myServer.getAddress().getPort() + "/" + path;
  }

  public List<String> getRequests() {
    return myRequests;
  }

  @Override
  public void close() {
    myServer.stop(0);
  }

  public static void main(String[] args) throws Exception {
    LoopbackHttpServer server = new LoopbackHttpServer(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("HTTP server at " + server.url("") + " serving " + new File(args[1]).getAbsolutePath());
    Thread.currentThread().join();
  }
}
