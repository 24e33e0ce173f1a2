// Stand-in for a web site on the internet, not part of the app: a static-file web server (JDK
// com.sun.net.httpserver) that serves one folder on a local port, so that the sample
// publication's remote links (a PDF, a web page) have somewhere to go. The start's host runs it
// (AppHost.startStubServers); on its own: java WebServer.java FOLDER PORT [DELAY_MS]. Each
// answer can wait DELAY_MS first, as a server across the internet answers late.
package com.allalin.web;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

public class WebServer {

  public static void main(String[] args) throws IOException {
    start(new File(args[0]), Integer.parseInt(args[1]), args.length > 2 ? Long.parseLong(args[2]) : 0);
  }

  /** Serves the files under folder at http://localhost:port/ (port 0 takes a free one), each answer after delayMs. */
  public static HttpServer start(File folder, int port, long delayMs) throws IOException {
    File root = folder.getCanonicalFile();
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", exchange -> {
      try {
        Thread.sleep(delayMs);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
      // Any directory, the root included, answers 404 because no index page is served, and so does
      // any path that resolves outside the folder.
      boolean found = file.isFile() && file.getPath().startsWith(root.getPath() + File.separator);
      byte[] body = found ? Files.readAllBytes(file.toPath()) : "404 Not Found".getBytes("UTF-8");
      String type = found ? URLConnection.guessContentTypeFromName(file.getName()) : null;
      exchange.getResponseHeaders().set("Content-Type", type != null ? type : found ? "application/octet-stream" : "text/plain");
      exchange.sendResponseHeaders(found ? 200 : 404, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
      System.err.println("web server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (found ? 200 : 404));
    });
    server.start();
    return server;
  }
}
