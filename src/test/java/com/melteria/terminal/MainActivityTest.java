/*
 * Robolectric tests of the launched MainActivity, built through Host. One test checks the
 * WebView's start URL, the bundled index.html served by the WebViewClient, the ApkUpdater plugin
 * and the mixed content mode. The other gives the display system bars and checks that their insets
 * reach the page as CSS variables at three points: after layout, after insets are applied again,
 * and after pause and resume.
 */
package com.melteria.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launchShowsTheBundledPageWithApkUpdaterAndMixedContent() throws Exception {
    Host host = new Host();
    WebView webView = host.webView();
    assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    WebResourceRequest page = new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse("https://localhost/index.html"); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
    // Asks the client the bridge installed, as the WebView would, and shows that the page is
    // served from the app's bundled assets.
    WebResourceResponse served = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, page);
    String html = new String(served.getData().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(html, html.contains("<title>MelteRia</title>"));
    assertNotNull(host.activity.getBridge().getPlugin("ApkUpdater"));
    assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void systemBarInsetsReachThePageAsSafeAreaVariables() throws Exception {
    Host.showSystemBars(); // at xhdpi: a 48 px status bar, a 96 px navigation bar
    Host host = new Host();
    WebView webView = host.webView();
    // The page has viewport-fit=cover, so Capacitor lets the WebView run under the bars.
    shadowOf(webView).getWebViewClient().onPageCommitVisible(webView, "https://localhost/");
    // Gives the script evaluated at commit the page's reply, "true".
    shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    // At xhdpi, 2 px make 1 dp: the 48 px status bar gives 24.0px and the 96 px navigation bar
    // gives 48.0px.
    String safeArea = "document.documentElement.style.setProperty('--pw-safe-top','24.0px');"
        + "document.documentElement.style.setProperty('--pw-safe-bottom','48.0px');";
    List<String> scripts = Host.RecordingWebView.scripts;

    // Each step clears the recorded scripts first, so its assertion sees only what that step sent.
    scripts.clear();
    shadowOf(Looper.getMainLooper()).idleFor(800, TimeUnit.MILLISECONDS); // layout, then the post
    assertTrue(scripts.contains(safeArea));

    scripts.clear();
    // Applying the insets again sends the same values again.
    host.activity.findViewById(android.R.id.content).requestApplyInsets();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(scripts.contains(safeArea));

    scripts.clear();
    // Pausing and resuming also sends them.
    host.controller.pause().resume();
    assertTrue(scripts.contains(safeArea));
  }
}
