/*
 * Shows the current shop's storefront page in a WebView and lets the user share or copy its link.
 * onCreate picks the URL, then keeps the page and the share button hidden behind a loading
 * indicator until the page finishes loading. A load error replaces the indicator with a static
 * message. The share button opens a context menu, and the chosen item's title decides between the
 * two SocialNetworkUtils send methods and copying the link to the clipboard, all using the shop
 * name, description and URL read from AppGlobal.
 */
package com.cyvefen.android.activities;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.LoadingIndicatorHelper;
import com.cyvefen.android.R;
import com.cyvefen.android.SocialNetworkUtils;

public class ViewStoreActivity extends AppCompatActivity {
    private WebView webView;
    private LinearLayout shareLayout;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_store);

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.viewStoreContentContainer), getLayoutInflater());
        webView = (WebView)findViewById(R.id.viewStoreWebView);
        shareLayout = (LinearLayout)findViewById(R.id.viewStoreShareButton);
        // Starts hidden so sharing is offered only once onPageFinished reveals the loaded page.
        shareLayout.setVisibility(View.GONE);

        // Registering the button lets openContextMenu in viewStoreShareButtonPress build its menu
        // through onCreateContextMenu.
        registerForContextMenu(findViewById(R.id.viewStoreShareButton));

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Stays hidden until onPageFinished, so the loading indicator is shown instead of a blank
        // page.
        webView.setVisibility(View.GONE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingIndicatorHelper.hideLoadingIndicator();
                view.setVisibility(View.VISIBLE);
                shareLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadingIndicatorHelper.showStaticMessage("加载失败");
            }

            @TargetApi(23)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // The API 23 callback forwards to the four-argument overload, so both callback
                // versions show the same failure message.
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(),  req.getUrl().toString());
            }
        });

        // The default storefront URL is built from the shop code. A shop with its own site uses
        // its site domain instead, and onContextItemSelected repeats this same choice for the
        // shared link.
        String shopURL = "http://www.storefront.example/s/" + AppGlobal.getInstance().getShopInfo().getShopCode();
        if (AppGlobal.getInstance().shopHasSite()) {
            shopURL = AppGlobal.getInstance().getShopInfo().getSiteDomain();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // allow mixed HTTP/HTTPS content in the store page
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.loadUrl(shopURL);
        loadingIndicatorHelper.startLoading();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle("分享店铺至");
        // All four items carry the button's id, so onContextItemSelected can tell them apart only
        // by title. Changing a title here means changing the matching string there too.
        menu.add(0, v.getId(), 0, "微信消息");
        menu.add(0, v.getId(), 0, "微信朋友圈");
        menu.add(0, v.getId(), 0, "复制店铺链接");
        menu.add(0, v.getId(), 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The last item, and any title not matched below, falls through without doing anything.
        if (!item.getTitle().equals("取消")) {
            String shopURL = "http://www.storefront.example/s/" + AppGlobal.getInstance().getShopInfo().getShopCode();

            if (AppGlobal.getInstance().shopHasSite()) {
                shopURL = AppGlobal.getInstance().getShopInfo().getSiteDomain();
            }

            if (item.getTitle().equals("微信消息")) {
                Bitmap shareBitmap = SocialNetworkUtils.getWXDefaultProfileIcon(this);
                SocialNetworkUtils.sendWXMessage(this, AppGlobal.getInstance().getShopInfo().getShopName(),
                        AppGlobal.getInstance().getShopInfo().getShopDescription(),
                        shopURL, shareBitmap);
            }

            else if (item.getTitle().equals("微信朋友圈")) {
                Bitmap shareBitmap = SocialNetworkUtils.getWXDefaultProfileIcon(this);
                SocialNetworkUtils.sendWXMoment(this, AppGlobal.getInstance().getShopInfo().getShopName(),
                        AppGlobal.getInstance().getShopInfo().getShopDescription(),
                        shopURL, shareBitmap);
            }

            else if (item.getTitle().equals("复制店铺链接")) {
                AppGlobal.setClipboard(this, shopURL);
                Toast.makeText(getApplicationContext(), "店铺链接已复制到剪贴板", Toast.LENGTH_LONG).show();
            }
        }

        // Returning false leaves the selection unconsumed, so normal menu processing continues.
        return false;
    }

    /**
     * 返回上一个界面
     */
    public void viewStoreBackButtonPress(View view) {
        // Closes this screen, which returns the user to the previous one.
        finish();
    }

    public void viewStoreShareButtonPress(View view) {
        // Shows the share menu built in onCreateContextMenu, which works because the button was
        // registered for it in onCreate.
        openContextMenu(view);
    }
}
