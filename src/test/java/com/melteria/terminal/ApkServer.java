/*
 * Serves a fixed 300,000-byte APK over loopback HTTP and records each request's path and Range
 * header. Tests set the volatile fields before a download starts: failures makes requests outside
 * /app/dl/ answer 500, breakAfter and stall cut the first body short and can make it wait on
 * release first, and ignoreRange forces full 200 answers. stalled lets a test wait until the
 * partial body has been sent. close() counts down release, freeing any waiting handler, before it
 * stops the server.
 */
package com.melteria.terminal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * The update server on 127.0.0.1: serves one APK at every path, honouring
 * Range, and misbehaves on demand.
 */
final class ApkServer implements AutoCloseable {
  final byte[] apk = new byte[300_000];
  /** Each request as "path Range-header". */
  final List<String> requests = new CopyOnWriteArrayList<>();
  /** Requests outside /app/dl/ answered 500 before it serves. */
  volatile int failures;
  /** The first answer breaks off after this many bytes of its body. */
  volatile int breakAfter = -1;
  /** ...and waits for release before it does. */
  volatile boolean stall;
  volatile boolean ignoreRange;
  final CountDownLatch stalled = new CountDownLatch(1);
  final CountDownLatch release = new CountDownLatch(1);
  private final HttpServer server;

  ApkServer() throws IOException {
    // The fixed seed gives the same bytes on every run; a test may overwrite apk later, and
    // sha256() hashes whatever it holds at that moment.
    new Random(42).nextBytes(apk);
    // Port 0 takes a free port, which url() reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Handlers run on pool threads, so one held in release.await() does not make later requests
    // wait.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::serve);
    server.start();
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  String sha256() throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
    return hex.toString();
  }

  private void serve(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String range = exchange.getRequestHeaders().getFirst("Range");
    requests.add(path + " " + range);
    if (!path.startsWith("/app/dl/") && failures-- > 0) {
      exchange.sendResponseHeaders(500, -1);
      exchange.close();
      return;
    }
    // The digits of the header become the start offset: "bytes=100000-" gives 100000, while no
    // header or ignoreRange gives 0.
    int from = range == null || ignoreRange ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
    if (from > 0) {
      exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
    }
    // The length is what remains: 300000 - 100000 = 200000 with 206, or all 300000 with 200 when
    // from is 0.
    exchange.sendResponseHeaders(from > 0 ? 206 : 200, apk.length - from);
    OutputStream body = exchange.getResponseBody();
    // Only the first recorded request breaks, so a retry or a later download gets the whole body.
    if (requests.size() == 1 && breakAfter >= 0) {
      body.write(apk, 0, breakAfter);
      body.flush();
      stalled.countDown();
      try {
        if (stall) release.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      throw new IOException("connection dropped"); // the server closes the socket mid-body
    }
    body.write(apk, from, apk.length - from);
    exchange.close();
  }

  @Override
  public void close() {
    release.countDown();
    server.stop(0);
  }
}
