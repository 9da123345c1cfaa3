/*
 * A WebView subclass that enables JavaScript, exposes a bridge object named androidYZH to pages,
 * and reports page start, finish, main-frame errors, bridge calls and payment results to one
 * BFWebViewListener. Every app-initiated load through loadUrl or loadDataWithBaseURL records an
 * app origin, and onPageStarted records the origin of each page shown; a bridge call reaches the
 * listener only when the two match. Tapped links with non-http(s) schemes go to other apps. Below
 * Android O, http(s) links are loaded here without changing the app origin.
 */
package com.pritenia.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BFWebView extends WebView {

    public BFWebView(Context context) {
        super(context);
        // Each constructor runs initWebView, so views inflated from XML get the same settings and
        // bridge.
        initWebView(context);
    }

    public BFWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView(context);
    }

    public BFWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebView(context);
    }


    public BFWebViewListener listener;

    /**
     * Page callbacks arrive through the WebViewClient on the UI thread, while bridge callbacks
     * come from JsInterFace on the WebView's JavaScript thread.
     */
    public interface BFWebViewListener {
        void onFinish();

        void onStart();

        void onError();

        void onBfEvent(String action, String message);

        void payComplete(boolean isSuccess);

        void onMessageError(String message);
    }

    public void setListener(BFWebViewListener listener) {
        this.listener = listener;
    }

    /** Origin of what the app itself loads; only a page of that origin may call the bridge. */
    private volatile String appOrigin;
    /** Origin of the page shown, kept for the bridge, which runs on a thread of its own. */
    private volatile String pageOrigin;

    @Override
    public void loadUrl(String url) {
        appOrigin = originOf(url);
        super.loadUrl(url);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        appOrigin = originOf(baseUrl == null ? "about:blank" : baseUrl);
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    private static String originOf(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    private boolean isAppPage() {
        // False until an app load sets appOrigin, so bridge calls made before that are dropped.
        return appOrigin != null && appOrigin.equals(pageOrigin);
    }

    private void initWebView(final Context context) {
        final WebSettings bfWebSettings = getSettings();
        bfWebSettings.setDefaultTextEncodingName("utf-8");
        bfWebSettings.setJavaScriptEnabled(true);
        bfWebSettings.setDomStorageEnabled(true);
        bfWebSettings.setLoadWithOverviewMode(true);
        bfWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Pages call window.androidYZH.<method>(...); only JsInterFace methods marked
        // @JavascriptInterface are reachable.
        addJavascriptInterface(new JsInterFace(), "androidYZH");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (listener != null) {
                    listener.onFinish();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Updated on every page start, including redirects and followed links, so moving
                // to another origin cuts off bridge access until a page of the app origin starts
                // again.
                pageOrigin = originOf(url);
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only the page itself failing counts, not one of its images or scripts.
                if (listener != null && request.isForMainFrame()) {
                    listener.onError();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                //证书校验失败时不加载页面
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url == null) {
                    return false;
                }
                try {
                    //非 http(s) 链接交给系统处理
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        // An exception here, such as no app handling the scheme, also returns
                        // true, so the WebView neither loads nor shows the link.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                        return true;
                    }

                }catch (Exception e){
                    return true;
                }
                // On Android O and later, returning false lets the WebView load the link itself;
                // both paths leave appOrigin unchanged.
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O){
                    // Past BFWebView.loadUrl, so that a followed link doesn't become the app's origin.
                    BFWebView.super.loadUrl(url);
                    return true;
                }
                return false;
            }
        });
    }

    class JsInterFace implements WebViewInterface {

        public JsInterFace() {
        }

        @Override
        @JavascriptInterface
        public void takeResult(String result) {
            // Each bridge method checks both the listener and the page origin, so a call from a
            // page of another origin has no effect.
            if (listener != null && isAppPage()) {
                listener.onBfEvent("onTakeResult", result);
            }
        }

        @Override
        @JavascriptInterface
        public void bfRechargeSuccess() {
            if (listener != null && isAppPage()) {
                // Actions without a payload pass null, which toEventData leaves out of the JSON.
                listener.onBfEvent("onRechargeSuccess", null);
            }
        }

        @Override
        @JavascriptInterface
        public void bfWithdrawSuccess() {
            if (listener != null && isAppPage()) {
                listener.onBfEvent("onWithdrawSuccess", null);
            }
        }

        @Override
        @JavascriptInterface
        public void bfCloseH5() {
            if (listener != null && isAppPage()) {
                listener.onBfEvent("onCloseH5", null);
            }
        }

        @Override
        @JavascriptInterface
        public void onMessageError(String error) {
            if (listener != null && isAppPage()) {
                listener.onMessageError(error);
            }
        }

        @Override
        @JavascriptInterface
        public void bfPayH5ToAoYouNativePage(boolean isSuccess) {
            // The page's boolean goes straight to payComplete, which WebViewMethod sends to JS as
            // onPayComplete.
            if(listener!=null && isAppPage()){
                listener.payComplete(isSuccess);
            }
        }

    }
}
