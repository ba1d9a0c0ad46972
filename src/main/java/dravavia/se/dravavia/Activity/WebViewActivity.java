package dravavia.se.dravavia.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import dravavia.se.dravavia.R;

/**
 * Shows the page of the "targetUrl" extra, or server_main_url without one.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WebView is built in code and is the whole content view, so it is the first child of
        // android.R.id.content.
        WebView webView = new WebView(this);
        setContentView(webView);
        String targetUrl = getIntent().getStringExtra("targetUrl");
        webView.loadUrl(targetUrl != null ? targetUrl : getString(R.string.server_main_url));
    }
}
