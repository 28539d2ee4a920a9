package com.melteria.terminal;

import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the updater plugin BEFORE super.onCreate so it's discovered.
        registerPlugin(ApkUpdaterPlugin.class);
        super.onCreate(savedInstanceState);

        // Allow only passive mixed (HTTP within HTTPS) content, such as images,
        // in the WebView; scripts and other active content over HTTP stay blocked.
        getBridge().getWebView().getSettings().setMixedContentMode(
                android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Expose the status-bar / cutout insets to the page as CSS vars via JS injection.
        View root = findViewById(android.R.id.content);
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            applySafeAreaVars();
            return insets;
        });
        // Also re-apply once the WebView is laid out (in case insets already fired).
        root.postDelayed(this::applySafeAreaVars, 800);
    }

    @Override
    public void onResume() {
        super.onResume();
        applySafeAreaVars();
    }

    private void applySafeAreaVars() {
        WebView wv = getBridge() == null ? null : getBridge().getWebView();
        if (wv == null) return;

        int topPx = 0;
        int bottomPx = 0;
        WindowInsets insets = wv.getRootWindowInsets();
        if (insets == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets s = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            topPx = s.top;
            bottomPx = s.bottom;
        } else {
            topPx = insets.getSystemWindowInsetTop();
            bottomPx = insets.getSystemWindowInsetBottom();
        }
        // Subtract the WebView's own origin and the gap to the screen bottom
        // to get only the safe area WITHIN the webview.
        int[] loc = new int[2];
        wv.getLocationOnScreen(loc);
        int screenH = getResources().getDisplayMetrics().heightPixels;
        int safeTop = Math.max(0, topPx - loc[1]);
        int gapBottom = Math.max(0, screenH - (loc[1] + wv.getHeight()));
        int safeBottom = Math.max(0, bottomPx - gapBottom);
        float density = getResources().getDisplayMetrics().density;
        float topDp = safeTop / density;
        float bottomDp = safeBottom / density;
        String js = "document.documentElement.style.setProperty('--pw-safe-top','"
                + topDp + "px');"
                + "document.documentElement.style.setProperty('--pw-safe-bottom','"
                + bottomDp + "px');";
        wv.evaluateJavascript(js, null);
    }
}
