package com.melteria.terminal;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android, as Robolectric plays it, running the app: MainActivity is built and
 * resumed as Android does it, and the page's side of the bridge is played here.
 * Calls go in through the bridge's MessageHandler.postMessage, the page's
 * JavaScript interface; answers come back as window.Capacitor.fromNative(...)
 * scripts evaluated in the WebView.
 */
final class Host {
  private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

  /** ShadowWebView that keeps every script evaluated, not just the last. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    static final List<String> scripts = new CopyOnWriteArrayList<>();

    @RealObject WebView real;

    /** A real WebView takes the room its parent gives it; Robolectric's measures and places nothing. */
    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
      reflector(PlainView.class, real).onMeasure(widthSpec, heightSpec);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
      return reflector(PlainView.class, real).setFrame(left, top, right, bottom);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  @ForType(View.class)
  interface PlainView {
    @Direct void onMeasure(int widthSpec, int heightSpec);
    @Direct boolean setFrame(int left, int top, int right, int bottom);
  }

  /** Robolectric has no WebView provider to make the ServiceWorkerController that Bridge asks for. */
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** Gives the display a status bar and a three-button navigation bar (Robolectric's SystemUi). */
  static void showSystemBars() throws Exception {
    Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
    Object display = ReflectionHelpers.callStaticMethod(systemUi, "systemUiForDefaultDisplay");
    for (Method method : systemUi.getDeclaredMethods()) {
      if (!method.getName().equals("setBehavior")) continue;
      method.setAccessible(true);
      method.invoke(display, ReflectionHelpers.getStaticField(systemUi, "STANDARD_STATUS_BAR"),
          ReflectionHelpers.getStaticField(systemUi, "THREE_BUTTON_NAVIGATION"));
    }
  }

  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  private int lastCallback;

  Host() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "144.0.7559.59";
    ShadowWebView.setCurrentWebViewPackage(webView);
    RecordingWebView.scripts.clear();
    // A new process for each test: FileProvider's static cache still holds the last test's data dir.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  WebView webView() {
    return activity.getBridge().getWebView();
  }

  /** Calls an ApkUpdater method as the page does; returns the call's callbackId. */
  String call(String method, String options) {
    String id = "cb" + ++lastCallback;
    MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
    handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"ApkUpdater\""
        + ",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    return id;
  }

  /** Everything the bridge has sent the page for callbackId so far. */
  List<JSONObject> messages(String callbackId) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    List<JSONObject> found = new ArrayList<>();
    for (String script : RecordingWebView.scripts) {
      if (!script.startsWith(FROM_NATIVE)) continue;
      JSONObject message = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
      if (message.getString("callbackId").equals(callbackId)) found.add(message);
    }
    return found;
  }

  /** Waits for the bridge's first answer to callbackId. */
  JSONObject answer(String callbackId) throws Exception {
    long deadline = System.currentTimeMillis() + 30_000;
    while (System.currentTimeMillis() < deadline) {
      List<JSONObject> found = messages(callbackId);
      if (!found.isEmpty()) return found.get(0);
      Thread.sleep(10);
    }
    throw new AssertionError("no answer to " + callbackId);
  }
}
