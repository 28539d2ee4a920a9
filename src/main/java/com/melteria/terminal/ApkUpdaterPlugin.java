package com.melteria.terminal;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * In-app APK self-update for the Android shell.
 *
 * Flow:
 *   1. downloadAndInstall(url, sha256?) → stream via OkHttp to the cache,
 *      falling back to DownloadManager if the OkHttp lane fails
 *   2. (optional) SHA-256 verify
 *   3. hand off to system installer via FileProvider
 *
 * Progress is streamed to JS listeners via "apkProgress":
 *   { percent: 0..100, bytes: <download cursor>, total: <content-length> }
 *
 * Resume: the HTTP body is streamed directly into a file in the cache dir so
 * that a dropped connection mid-download resumes from the last committed byte
 * (Range: bytes=<offset>-) rather than starting over.
 */
@CapacitorPlugin(name = "ApkUpdater")
public class ApkUpdaterPlugin extends Plugin {

  private static final String TAG = "MelteRiaApkUpdater";
  private static final String APK_NAME = "melteria-update.apk";

  // Progress event throttle: emit on every percent change, otherwise at least
  // every 500 ms.
  private static final int PROGRESS_EVERY_MS = 500;
  private static final int BUFFER = 65536; // 64 KB stream buffer

  // ── Timeouts ───────────────────────────────────────────────────────────────
  //   connect 15 s → time allowed to establish the connection.
  //   read    30 s → maximum stall between reads on an open socket.
  //   call  180 s  → whole-fetch ceiling for a single attempt.
  private static final long CONNECT_TIMEOUT_MS   = 15_000;
  private static final long READ_TIMEOUT_MS      = 30_000;
  private static final long CALL_TIMEOUT_MS      = 180_000;

  // ── Backstop / fallback lane ──────────────────────────────────────────────
  //   SYSTEM_LANE_TIMEOUT_MS → overall ceiling for the DownloadManager lane.
  //   OKHTTP_ATTEMPTS → attempts on the okhttp lane before falling back to
  //                     the system lane.
  private static final long SYSTEM_LANE_TIMEOUT_MS = 900_000;
  private static final int  OKHTTP_ATTEMPTS = 3;

  // Single-flight: a fetch/install is already in progress
  private final AtomicBoolean busy = new AtomicBoolean(false);
  // Cooperative cancel flag — set by cancelDownload(), checked in the download loops
  private final AtomicBoolean cancelled = new AtomicBoolean(false);
  // Current okhttp in-flight call — held so cancelDownload() can interrupt it
  // immediately.
  private volatile Call currentCall;
  // Single worker thread for the blocking download/verify/handoff work, so
  // queued tasks run one at a time and never write the same APK_NAME file
  // concurrently.
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final OkHttpClient http = new OkHttpClient.Builder()
      .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
      .readTimeout   (READ_TIMEOUT_MS,    TimeUnit.MILLISECONDS)
      .callTimeout   (CALL_TIMEOUT_MS,    TimeUnit.MILLISECONDS)
      .followSslRedirects(false)
      .build();

  // Bytes committed to disk so far; updated as the body streams.
  private long doneSoFar = 0L;

  // ── JS API ─────────────────────────────────────────────────────────────────

  @PluginMethod
  public void canInstallPackages(PluginCall call) {
    JSObject r = new JSObject();
    r.put("granted", canInstall());
    call.resolve(r);
  }

  @PluginMethod
  public void requestInstallPermission(PluginCall call) {
    // Opens the "Install unknown apps" settings screen for this package on
    // API 26+; below that there is nothing to grant.
    Activity a = getActivity();
    if (a == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      call.resolve();
      return;
    }
    try {
      a.startActivity(new Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + a.getPackageName())));
      // User returns from Settings → next canInstallPackages call reflects
      // their choice.
      call.resolve();
    } catch (Exception e) {
      call.reject("cannot open install settings: " + e.getMessage(), "PERMISSION");
    }
  }

  @PluginMethod
  public void downloadAndInstall(PluginCall call) {
    String url = call.getString("url");
    String sha256 = call.getString("sha256"); // optional
    if (url == null || url.isEmpty()) { call.reject("missing url"); return; }

    // Gate on the REQUEST_INSTALL_PACKAGES grant (Install unknown apps).
    // canRequestPackageInstalls() only exists on API 26+; below that install
    // needs no grant.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !canInstall()) {
      call.reject("install permission not granted", "PERMISSION");
      return;
    }
    // Single-flight: reject a second call while one is in progress.
    if (!busy.compareAndSet(false, true)) {
      call.reject("an update is already in progress");
      return;
    }
    Log.i(TAG, "downloadAndInstall: permission=" + canInstall() + " url=" + url);

    // Keep the call alive past function return so we can resolve from our
    // executor.
    call.setKeepAlive(true);
    final Context ctx = getContext().getApplicationContext();
    final String callbackId = call.getCallbackId();

    cancelled.set(false);

    // Resolve/reject the kept call from the executor via resolveKept().
    io.execute(() -> {
      File apk = null;
      try {
        apk = fetch(ctx, url, aliasUrl(url), sha256);
        // User cancelled during fetch → abort before install.
        if (cancelled.get()) throw new IOException("cancelled");
        startInstaller(ctx, apk);
        Log.i(TAG, "installer handed off");
        resolveKept(callbackId, null);
      } catch (InstallPermissionException e) {
        // No activity to launch the installer from → reported to JS as a
        // PERMISSION rejection.
        resolveKept(callbackId, "PERMISSION");
      } catch (Exception e) {
        Log.w(TAG, "install aborted: " + e.getMessage());
        if (apk != null) apk.delete(); // drop any partial download
        resolveKept(callbackId, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
      } finally {
        currentCall = null; // fetch/install is done; no call left in flight
        busy.set(false);
      }
    });
  }

  // Cancel the in-flight download. Sets the cancelled flag (checked after each
  // chunk read in streamBody and in the system lane's poll loop) and calls
  // okhttp Call.cancel() to interrupt the blocking body read immediately.
  @PluginMethod
  public void cancelDownload(PluginCall call) {
    cancelled.set(true);
    Call c = currentCall;
    if (c != null) c.cancel(); // interrupts an in-flight okhttp body read
    call.resolve();
  }

  // ── Internals ──────────────────────────────────────────────────────────────

  private static final String ALIAS_PREFIX = "/app/dl/";
  private static final String BUNDLES_MARKER = "/app/bundles/";

  // Convert the canonical URL to the alias URL (/app/bundles/<name>.apk →
  // /app/dl/<name>). Only used by the fallback lane. Returns null if there is
  // no /app/bundles/ segment.
  private static String aliasUrl(String url) {
    int i = url.indexOf(BUNDLES_MARKER);
    if (i < 0) return null;
    String tail = url.substring(i + BUNDLES_MARKER.length());
    if (tail.endsWith(".apk")) tail = tail.substring(0, tail.length() - 4);
    return url.substring(0, i) + ALIAS_PREFIX + tail;
  }

  // Always true below API 26, where there is no per-app install grant.
  private boolean canInstall() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
    return getContext().getPackageManager().canRequestPackageInstalls();
  }

  // Acquire the APK: okhttp (resumable) lane first, system lane fallback.
  private File fetch(Context ctx, String canonicalUrl, String aliasUrl, String sha256)
      throws Exception {
    try {
      return downloadResumable(ctx, canonicalUrl, sha256);
    } catch (IOException resumableErr) {
      if (cancelled.get()) throw new CancelledException();
      Log.w(TAG, "okhttp lane exhausted (" + resumableErr.getMessage()
          + ") — falling back to DownloadManager");
      return downloadViaSystem(ctx, canonicalUrl, aliasUrl, sha256);
    }
  }

  // Resumable, checksum-verified download with okhttp. On failure deletes its
  // partial file and throws IOException so fetch() can fall through.
  //
  // The HTTP body is streamed directly into APK_NAME in the cache dir so that
  // a dropped connection mid-download resumes from the last committed byte
  // rather than starting over. doneSoFar mirrors the file's committed length.
  // The SHA-256 MessageDigest is fed incrementally as chunks arrive and reset
  // whenever the server ignores our Range (HTTP 200) and we restart from 0.
  private File downloadResumable(Context ctx, String url, String sha256)
      throws Exception {
    File out = new File(ctx.getCacheDir(), APK_NAME);
    MessageDigest digest = MessageDigest.getInstance("SHA-256");

    IOException lastErr = null;
    doneSoFar = 0; // a new call never resumes a partial file left by an earlier one

    for (int attempt = 1; attempt <= OKHTTP_ATTEMPTS; attempt++) {
      if (cancelled.get()) throw new CancelledException();

      // Resume position: bytes already committed to disk from a prior attempt.
      // Fall back to 0 (full re-stream) if the file doesn't match the tracked
      // length.
      long resumeAt = (doneSoFar > 0 && out.exists() && out.length() == doneSoFar)
          ? doneSoFar : 0L;
      if (resumeAt == 0L) {
        doneSoFar = 0;
        digest.reset();
        out.delete(); // start fresh
      }

      Log.i(TAG, "download attempt " + attempt
          + " (resume from " + resumeAt + " bytes): " + url);

      Request.Builder req = new Request.Builder().url(url);
      req.header("Accept-Encoding", "identity"); // no gzip → keeps Content-Length exact
      if (resumeAt > 0) req.header("Range", "bytes=" + resumeAt + "-");

      currentCall = http.newCall(req.build());
      try (Response res = currentCall.execute()) {
        long contentLength = res.body() == null ? -1 : res.body().contentLength();
        int code = res.code();
        Log.i(TAG, "connected, http=" + code
            + " content-length=" + contentLength
            + " ua=" + res.request().header("User-Agent"));

        boolean isPartial = code == 206; // server honored Range
        if (code == 200 && resumeAt > 0) {
          // Server ignored the Range header and is sending from 0 — restart.
          Log.w(TAG, "server ignored Range — restarting from 0");
          doneSoFar = 0;
          out.delete();
          digest.reset();
          resumeAt = 0;
          isPartial = false;
        }

        if (!res.isSuccessful()) {
          out.delete();
          doneSoFar = 0;
          throw new IOException("http " + code);
        }
        if (res.body() == null) {
          out.delete();
          doneSoFar = 0;
          throw new IOException("empty body");
        }

        // Compute total content length for progress (include already-committed bytes).
        long totalLength = contentLength < 0 ? -1 : (isPartial ? contentLength + resumeAt : contentLength);

        // Do the streaming within the try-with-resources scope so the
        // response is always closed.
        return streamBody(res, out, digest, resumeAt, totalLength, sha256);
      } catch (IOException e) {
        lastErr = e;
        if (cancelled.get()) throw new CancelledException();
        Log.w(TAG, "attempt " + attempt + " failed at " + doneSoFar
            + " bytes: " + e.getMessage());
        // Fall through to next resume attempt.
      } finally {
        currentCall = null;
      }
    }

    // All resume attempts exhausted. Drop the partial file.
    out.delete();
    doneSoFar = 0;
    throw lastErr != null ? lastErr : new IOException("download failed");
  }

  // Stream the response body into out, resuming from resumeAt bytes already on
  // disk. Commits each chunk to both the file and the SHA-256 digest.
  // Throws IOException on stream failure (leaves the file at its current
  // committed offset for resume); throws CancelledException on cancel;
  // deletes + throws IOException on truncation or checksum mismatch.
  private File streamBody(Response res, File out, MessageDigest digest,
      long resumeAt, long totalLength, String sha256) throws Exception {
    if (res.body() == null) throw new IOException("empty body");

    int lastPct = totalLength > 0 ? (int)(resumeAt * 100 / totalLength) : 0;

    // Open the output stream in APPEND mode when resuming, fresh otherwise.
    try (InputStream in = res.body().byteStream();
         OutputStream sink = new FileOutputStream(out, resumeAt > 0)) {

      byte[] buf = new byte[BUFFER];
      int n;
      long lastNotify = 0;
      while ((n = in.read(buf)) > 0) {
        if (cancelled.get()) throw new CancelledException();
        sink.write(buf, 0, n);
        digest.update(buf, 0, n);
        doneSoFar += n; // commit: this offset is safe to resume from

        long now = SystemClock.elapsedRealtime();
        int pct = totalLength > 0 ? (int)(doneSoFar * 100 / totalLength) : -1;
        if ((pct >= 0 && pct != lastPct) || (now - lastNotify) >= PROGRESS_EVERY_MS) {
          lastPct = pct >= 0 ? pct : lastPct;
          JSObject prog = new JSObject();
          if (pct >= 0) prog.put("percent", pct);
          prog.put("bytes", doneSoFar);
          if (totalLength > 0) prog.put("total", totalLength);
          notifyListeners("apkProgress", prog);
          lastNotify = now;
        }
      }
    } catch (IOException e) {
      // Stream failed mid-body. File is kept at the committed offset; the
      // outer loop decides whether to resume or give up.
      Log.w(TAG, "stream failed at " + doneSoFar + "/" + totalLength
          + " bytes: " + e.getMessage());
      throw e;
    }

    // Stream ended. Verify exact byte total when the server told us the size
    // (catches a silent mid-stream truncation that ends without an error).
    if (totalLength > 0 && doneSoFar != totalLength) {
      out.delete();
      doneSoFar = 0;
      throw new IOException("download truncated");
    }
    Log.i(TAG, "download complete: " + doneSoFar + " bytes");

    // SHA-256 verify (optional).
    if (sha256 != null && !sha256.isEmpty()) {
      StringBuilder hex = new StringBuilder();
      for (byte b : digest.digest()) hex.append(String.format("%02x", b));
      if (!hex.toString().equalsIgnoreCase(sha256.trim())) {
        out.delete(); // corrupt/tampered — never let the installer touch it
        doneSoFar = 0;
        throw new IOException("checksum mismatch");
      }
    }

    doneSoFar = 0; // reset for the next download
    return out;
  }

  // APK download through the Android DownloadManager framework. Used as the
  // fallback lane when the okhttp path fails, with progress polling and a
  // completion broadcast receiver.
  //
  // aliasUrl is used when present; otherwise canonicalUrl is downloaded.
  private File downloadViaSystem(Context ctx, String canonicalUrl, String aliasUrl, String sha256)
      throws Exception {
    String url = aliasUrl != null ? aliasUrl : canonicalUrl;
    Log.i(TAG, "system lane (DownloadManager): " + url);
    DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
    if (dm == null) throw new IOException("DownloadManager unavailable");

    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
    req.setTitle("MelteRia update");
    req.setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, APK_NAME);
    final long id = dm.enqueue(req);

    // Block this worker until the broadcast receiver for our id counts down.
    final CountDownLatch done = new CountDownLatch(1);
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent intent) {
        if (id == intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)) {
          done.countDown();
        }
      }
    };
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getContext().registerReceiver(receiver,
          new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
          Context.RECEIVER_EXPORTED); // sent by the system download provider
    } else {
      getContext().registerReceiver(receiver,
          new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    File out = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_NAME);
    try {
      long deadline = SystemClock.elapsedRealtime() + SYSTEM_LANE_TIMEOUT_MS;
      while (true) {
        if (done.await(2, TimeUnit.SECONDS)) break; // completed (success or failure)
        if (cancelled.get()) { dm.remove(id); throw new CancelledException(); }
        try (Cursor c = dm.query(new DownloadManager.Query().setFilterById(id))) {
          if (c != null && c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            long soFar = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            if (status == DownloadManager.STATUS_FAILED) {
              String reason = c.getString(c.getColumnIndex(DownloadManager.COLUMN_REASON));
              dm.remove(id);
              throw new IOException("system download failed (reason " + reason + ")");
            }
            if (total > 0) {
              JSObject prog = new JSObject();
              prog.put("percent", (int)(soFar * 100 / total));
              prog.put("bytes", soFar);
              prog.put("total", total);
              notifyListeners("apkProgress", prog);
            }
            if (status == DownloadManager.STATUS_SUCCESSFUL) break; // done, broadcast or not
          }
        }
        if (SystemClock.elapsedRealtime() > deadline) {
          dm.remove(id);
          throw new IOException("system download timed out");
        }
      }

      // Read the final status + local path.
      String localUri = null;
      try (Cursor c = dm.query(new DownloadManager.Query().setFilterById(id))) {
        if (c != null && c.moveToFirst()) {
          int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
          if (status != DownloadManager.STATUS_SUCCESSFUL) {
            dm.remove(id);
            throw new IOException("system download not successful");
          }
          localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        }
      }
      if (localUri != null) out = new File(Uri.parse(localUri).getPath());
      if (localUri == null || !out.isFile()) {
        dm.remove(id);
        throw new IOException("system download file missing");
      }

      // Copy to our FileProvider cache dir so the installer can read it, then
      // (when a checksum is required) verify before we'll install.
      File dest = new File(ctx.getCacheDir(), APK_NAME);
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream in = new FileInputStream(out);
           OutputStream sink = new FileOutputStream(dest)) {
        byte[] buf = new byte[BUFFER];
        int n;
        while ((n = in.read(buf)) > 0) {
          sink.write(buf, 0, n);
          digest.update(buf, 0, n);
        }
      }
      dm.remove(id); // release the system download entry + its file

      if (sha256 != null && !sha256.isEmpty()) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        if (!hex.toString().equalsIgnoreCase(sha256.trim())) {
          dest.delete();
          throw new IOException("checksum mismatch");
        }
      }
      Log.i(TAG, "system lane complete");
      return dest;
    } finally {
      try { getContext().unregisterReceiver(receiver); } catch (Exception ignore) {}
    }
  }

  private void startInstaller(Context ctx, File apk) throws Exception {
    Uri uri = FileProvider.getUriForFile(
        ctx, ctx.getPackageName() + ".fileprovider", apk);
    Intent install = new Intent(Intent.ACTION_VIEW);
    install.setDataAndType(uri, "application/vnd.android.package-archive");
    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    Activity a = getActivity();
    if (a == null) {
      throw new InstallPermissionException("activity gone");
    }
    a.startActivity(install);
  }

  // Resolve or reject a kept call by id on the bridge thread, then release it.
  private void resolveKept(String callbackId, String error) {
    bridge.execute(() -> {
      PluginCall c = bridge.getSavedCall(callbackId);
      if (c == null) return;
      if (error == null) {
        c.resolve();
      } else if (error.equals("PERMISSION")) {
        c.reject("install permission not granted", "PERMISSION");
      } else {
        c.reject(error);
      }
      bridge.releaseCall(c);
    });
  }

  // Thrown when the user cancels the download.
  private static final class CancelledException extends IOException {
    CancelledException() { super("cancelled"); }
  }

  private static final class InstallPermissionException extends Exception {
    InstallPermissionException(String message) { super(message); }
  }
}
