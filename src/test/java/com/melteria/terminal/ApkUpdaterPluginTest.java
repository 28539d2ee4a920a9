/*
 * Robolectric tests drive the ApkUpdater plugin as the page would, through Host's bridge, against
 * a fresh local ApkServer with the install grant turned on. Calls return a callbackId, and answers
 * are read back from the scripts the bridge evaluates. The plugin first fetches the URL itself,
 * with progress events, resume by Range and cancel. When that fails or the checksum does not
 * match, it enqueues a DownloadManager request. Robolectric only records that request, so
 * systemDownloads plays the system: it fetches the file, sets the status and can send the
 * completion broadcast. An install is checked through the cached file and the ACTION_VIEW intent
 * served through the FileProvider.
 */
package com.melteria.terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterPluginTest {
  private ApkServer server;
  private Host host;

  @Before
  public void start() throws Exception {
    server = new ApkServer();
    host = new Host();
    // Most tests need the grant; tests about refusal call grant(false) afterwards.
    grant(true);
  }

  @After
  public void stop() {
    // Also frees a handler that is still waiting on release.
    server.close();
  }

  private void grant(boolean granted) {
    shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(granted);
  }

  private String download(String path) throws Exception {
    // Uses the served bytes' real hash, so the checksum check passes.
    return download(path, server.sha256());
  }

  private String download(String path, String sha256) {
    // The call is only posted here; its answer is read later with host.answer.
    return host.call("downloadAndInstall", "{\"url\":\"" + server.url(path) + "\",\"sha256\":\"" + sha256 + "\"}");
  }

  private String error(String callbackId) throws Exception {
    JSONObject answer = host.answer(callbackId);
    assertFalse(answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  private File cachedApk() {
    // This is where the plugin puts the APK, as assertInstalled checks byte for byte.
    return new File(host.activity.getCacheDir(), "melteria-update.apk");
  }

  private void assertInstalled(String callbackId) throws Exception {
    JSONObject answer = host.answer(callbackId);
    assertTrue(answer.toString(), answer.getBoolean("success"));
    assertArrayEquals(server.apk, Files.readAllBytes(cachedApk().toPath()));
    Intent install = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertNotEquals(0, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    assertEquals("com.melteria.terminal.fileprovider", install.getData().getAuthority());
    // Reading the intent's content URI back proves that the FileProvider maps it to the cached
    // file.
    try (InputStream in = host.activity.getContentResolver().openInputStream(install.getData())) {
      assertArrayEquals(server.apk, in.readAllBytes());
    }
  }

  @Test
  public void canInstallPackagesAnswersTheInstallGrant() throws Exception {
    assertTrue(host.answer(host.call("canInstallPackages", "{}")).getJSONObject("data").getBoolean("granted"));
    grant(false);
    assertFalse(host.answer(host.call("canInstallPackages", "{}")).getJSONObject("data").getBoolean("granted"));
  }

  @Test
  public void requestInstallPermissionOpensUnknownAppSettingsForThisPackage() throws Exception {
    assertTrue(host.answer(host.call("requestInstallPermission", "{}")).getBoolean("success"));
    Intent settings = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.melteria.terminal", settings.getDataString());
  }

  @Test
  public void downloadAndInstallStreamsWithProgressAndHandsTheApkToTheInstaller() throws Exception {
    // Progress events are delivered under the listener's own callbackId, not the download's.
    String progress = host.call("addListener", "{\"eventName\":\"apkProgress\"}");
    assertInstalled(download("/app/bundles/terminal.apk"));
    List<JSONObject> events = host.messages(progress);
    // More than two events means progress was reported along the way, not only at the end.
    assertTrue(events.size() > 2);
    JSONObject last = events.get(events.size() - 1).getJSONObject("data");
    assertEquals(100, last.getInt("percent"));
    assertEquals(server.apk.length, last.getLong("bytes"));
    assertEquals(server.apk.length, last.getLong("total"));
  }

  @Test
  public void cancelDownloadStopsTheTransferInFlight() throws Exception {
    // The first answer sends 100,000 bytes and then waits on release, which keeps the transfer in
    // flight.
    server.breakAfter = 100_000;
    server.stall = true;
    String first = download("/app/bundles/terminal.apk");
    assertTrue(server.stalled.await(10, TimeUnit.SECONDS));
    while (cachedApk().length() < 100_000) Thread.sleep(10);
    // While the first call is still running, a second call is refused.
    assertEquals("an update is already in progress", error(download("/app/bundles/terminal.apk")));
    host.call("cancelDownload", "{}");
    assertEquals("cancelled", error(first));
    // A cancelled download starts no installer.
    assertNull(shadowOf(host.activity).getNextStartedActivity());
    // Lets the stalled handler finish throwing, so its thread ends.
    server.release.countDown();
    new Random(7).nextBytes(server.apk); // a newer build, fetched without a checksum
    // The server has already recorded a request, so this one is served whole; an empty sha256
    // means no checksum is checked.
    assertInstalled(download("/app/bundles/terminal-2.apk", ""));
  }

  @Test
  public void aDroppedTransferResumesWithRange() throws Exception {
    server.breakAfter = 100_000;
    assertInstalled(download("/app/bundles/terminal.apk"));
    // Exactly two requests: the dropped one, then a resume from offset 100000 that gets the
    // remaining 200,000 bytes with 206.
    assertEquals(Arrays.asList("/app/bundles/terminal.apk null", "/app/bundles/terminal.apk bytes=100000-"),
        server.requests);
  }

  @Test
  public void aServerThatIgnoresRangeRestartsTheDownloadFromZero() throws Exception {
    server.breakAfter = 100_000;
    // The retry still asks for bytes=100000-, but it gets a full 200 body, so the plugin must
    // start over and drop the 100,000 bytes it kept.
    server.ignoreRange = true;
    assertInstalled(download("/app/bundles/terminal.apk"));
    assertEquals("/app/bundles/terminal.apk bytes=100000-", server.requests.get(1));
  }

  @Test
  public void downloadAndInstallRejectsWithoutUrlOrInstallGrant() throws Exception {
    // Without url, the call is rejected with this message.
    assertEquals("missing url", error(host.call("downloadAndInstall", "{}")));
    grant(false);
    JSONObject answer = host.answer(download("/app/bundles/terminal.apk"));
    assertEquals("PERMISSION", answer.getJSONObject("error").getString("code"));
    // The grant is checked before any network request is made.
    assertTrue(server.requests.isEmpty());
  }

  // ── The system lane: Robolectric's DownloadManager records requests; the
  // test plays the system's part for them.

  private DownloadManager downloads() {
    return (DownloadManager) host.activity.getSystemService(Context.DOWNLOAD_SERVICE);
  }

  /** Carries out the enqueued download as the system would; returns the URL it fetched. */
  private String systemDownloads(int status, boolean broadcast) throws Exception {
    long deadline = System.currentTimeMillis() + 30_000;
    // The plugin registers a completion receiver, which shows that it has enqueued its request;
    // polls every 10 ms for up to 30 seconds.
    while (shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
        .noneMatch(r -> r.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE))) {
      assertTrue("nothing enqueued", System.currentTimeMillis() < deadline);
      Thread.sleep(10);
    }
    long id;
    try (Cursor c = downloads().query(new DownloadManager.Query())) {
      // Takes the first row, so one enqueued download is expected.
      assertTrue(c.moveToFirst());
      id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
    }
    ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads()).getRequest(id));
    File destination = new File(request.getDestination().getPath());
    // For success, copies the request's URI into its destination and reports 300,000 of 300,000
    // bytes; a failure leaves the file alone.
    if (status == DownloadManager.STATUS_SUCCESSFUL) {
      destination.getParentFile().mkdirs();
      try (InputStream in = new URL(request.getUri().toString()).openStream()) {
        Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      request.setTotalSize(server.apk.length);
      request.setBytesSoFar(server.apk.length);
    }
    request.setStatus(status);
    // Without the broadcast, the plugin must notice the status on its own.
    if (broadcast) {
      host.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
          .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }
    // Runs the main-thread work the broadcast or status change queued.
    shadowOf(Looper.getMainLooper()).idle();
    return request.getUri().toString();
  }

  @Test
  public void whenTheOkhttpLaneFailsTheSystemLaneFetchesTheAlias() throws Exception {
    // Every request outside /app/dl/ fails, so the plugin's own fetch never succeeds.
    server.failures = Integer.MAX_VALUE;
    String call = download("/app/bundles/terminal.apk");
    // The system lane asks for the /app/dl/terminal alias, which the server never fails.
    assertEquals(server.url("/app/dl/terminal"), systemDownloads(DownloadManager.STATUS_SUCCESSFUL, true));
    assertInstalled(call);
  }

  @Test
  public void aFinishedSystemDownloadIsSeenByThePollWithoutTheBroadcast() throws Exception {
    server.failures = Integer.MAX_VALUE;
    String call = download("/app/bundles/terminal.apk");
    systemDownloads(DownloadManager.STATUS_SUCCESSFUL, false);
    assertInstalled(call);
  }

  @Test
  public void aChecksumThatNeitherLaneMatchesRejects() throws Exception {
    // A checksum the served APK does not match: the first fetch succeeds but is rejected, so the
    // system lane is tried and fails the same check.
    String call = download("/app/bundles/terminal.apk", "00".repeat(32));
    systemDownloads(DownloadManager.STATUS_SUCCESSFUL, true);
    assertEquals("checksum mismatch", error(call));
    assertNull(shadowOf(host.activity).getNextStartedActivity());
  }

  @Test
  public void aFailedSystemDownloadRejectsAndIsRemoved() throws Exception {
    server.failures = Integer.MAX_VALUE;
    String call = download("/app/bundles/terminal.apk");
    systemDownloads(DownloadManager.STATUS_FAILED, true);
    assertEquals("system download not successful", error(call));
    // After a failed system download, its request is removed from DownloadManager.
    assertEquals(0, shadowOf(downloads()).getRequestCount());
  }

  @Test
  public void aUrlWithoutBundlesSegmentIsFetchedAsItIsBySystemLane() throws Exception {
    // Only three 500s: the system lane's own fetch, made after the plugin has given up, is served.
    server.failures = 3;
    String call = download("/terminal.apk");
    // /terminal.apk has no bundles segment to turn into an alias, so the system lane fetches it as
    // given.
    assertEquals(server.url("/terminal.apk"), systemDownloads(DownloadManager.STATUS_SUCCESSFUL, true));
    assertInstalled(call);
  }
}
