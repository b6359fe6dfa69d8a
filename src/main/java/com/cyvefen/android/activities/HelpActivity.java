/*
 * Shows a remote help page in a WebView, with a loading indicator in the content container while
 * the page loads. The WebView stays hidden until the page finishes, then replaces the indicator.
 * Load errors from either callback version show a static failure message in the indicator's place.
 */
package com.cyvefen.android.activities;

import android.annotation.TargetApi;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;

public class HelpActivity extends AppCompatActivity {

    private WebView webView;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        loadingIndicatorHelper = new LoadingIndicatorHelper((LinearLayout)findViewById(R.id.helpContentContainer), getLayoutInflater());

        webView = (WebView)findViewById(R.id.helpWebView);
        // JavaScript is enabled so scripted content on the help page can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Kept hidden so only the loading indicator shows until onPageFinished reveals it.
        webView.setVisibility(View.GONE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingIndicatorHelper.hideLoadingIndicator();
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadingIndicatorHelper.showStaticMessage("加载失败");
            }

            @Override
            @TargetApi(android.os.Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Forward to the deprecated callback
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }
        });
        webView.loadUrl("http://www.shop-help.example/mobile_page/help.html");
        // Started right after the load is requested; hideLoadingIndicator in onPageFinished ends
        // it.
        loadingIndicatorHelper.startLoading();
    }

    public void helpBackButtonPress(View view) {
        finish();
    }
}
