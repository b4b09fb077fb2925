package cn.priveren.clock.tv;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Finishes each page load as a WebView would, and keeps every script PhoneActivity sends to its
 * page, where ShadowWebView keeps only the last.
 */
@Implements(WebView.class)
public class Page extends ShadowWebView {
    static final List<String> scripts = new CopyOnWriteArrayList<>();

    public Page() {
        performSuccessfulPageLoadClientCallbacks();
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
