/*
 * Shows the privacy policy web page in a WebView that stays hidden behind a loading indicator
 * until the page has loaded. The WebViewClient reveals the WebView in onPageFinished, and either
 * error callback replaces the indicator with a static failure message.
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

public class PrivacyPolicyActivity extends AppCompatActivity {
    private WebView webView;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        loadingIndicatorHelper = new LoadingIndicatorHelper((LinearLayout)findViewById(R.id.privacyPolicyContentContainer), getLayoutInflater());
        webView = (WebView)findViewById(R.id.privacyPolicyWebView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Hidden until onPageFinished, so only the indicator shows while loading.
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
            @TargetApi(23)
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Platforms from API 23 call this overload; it unpacks the request and error into
                // the older callback's arguments.
                this.onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }
        });
        webView.loadUrl("http://www.storefront.example/privacy_policy");

        // loadUrl returns before the page loads, and the client callbacks run later on the main
        // thread, so starting the indicator after it still comes before any hide.
        loadingIndicatorHelper.startLoading();
    }

    public void privacyPolicyBackButtonPress(View v) {
        finish();
    }

}
