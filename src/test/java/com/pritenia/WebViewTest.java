/*
 * Checks BFWebView and its manager WebViewMethod. The view has JavaScript, DOM storage and the
 * androidYZH bridge. Props load only non-empty content, and canGoBack reports through an event.
 * Page and bridge callbacks become direct events, and the client handles links of other schemes
 * and SSL errors. Each event reaches events as "NAME PAYLOAD" through AppHost's emitter.
 */
package com.pritenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.pritenia.view.BFWebView;
import com.pritenia.view.WebViewInterface;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private final List<String> events = new ArrayList<>();
    private AppHost host;
    private BFWebView webView;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(events::add);
        // The view is created through the manager, as React Native creates it, so its bridge and
        // client are attached.
        webView = host.manager.createViewInstance(host.themedContext());
    }

    @Test
    public void viewManagerMakesAScriptedWebViewAndLoadsItsProps() {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("androidYZH") instanceof WebViewInterface);

        // An empty URL and a null HTML string load nothing, so the shadow records no load of
        // either kind.
        host.manager.loadUrl(webView, "");
        host.manager.loadHtml(webView, null);
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());

        host.manager.loadUrl(webView, "https://localhost/page");
        host.manager.loadHtml(webView, "<p>hi</p>");
        assertEquals("https://localhost/page", shadowOf(webView).getLastLoadedUrl());
        // HTML goes through loadDataWithBaseURL, not loadUrl, so it shows up in that record.
        assertEquals("<p>hi</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void canGoBackPropGoesBackWhenItCanAndReports() {
        // The prop value 1 sends no event, and 0 reports false. Once the view can go back, 2 goes
        // back once and reports true; the event order shows 0 came first.
        host.manager.canGoBack(webView, 1);
        assertTrue(events.isEmpty());
        host.manager.canGoBack(webView, 0);
        shadowOf(webView).setCanGoBack(true);
        host.manager.canGoBack(webView, 2);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(List.of("onCanGoBack {canGoBack=false}", "onCanGoBack {canGoBack=true}"), events);
    }

    @Test
    public void pageAndBridgeCallsBecomeEvents() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // With this localhost URL loaded, a page starting on localhost lets bridge calls through;
        // the example.com page below does not.
        host.manager.loadUrl(webView, "https://localhost/pay");
        client.onPageStarted(webView, "https://localhost/", null);
        client.onPageFinished(webView, "https://localhost/");
        // A proxy implements WebResourceRequest: getUrl returns the page URL, and every other
        // method returns true.
        WebResourceRequest page = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://localhost/") : true);
        client.onReceivedError(webView, page, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        WebViewInterface bridge = (WebViewInterface) shadowOf(webView).getJavascriptInterface("androidYZH");
        // The first four bridge calls arrive as onRecvBF with a JSON string naming the event (plus
        // data for takeResult); the last two have events of their own.
        bridge.takeResult("42");
        bridge.bfRechargeSuccess();
        bridge.bfWithdrawSuccess();
        bridge.bfCloseH5();
        bridge.onMessageError("bad");
        bridge.bfPayH5ToAoYouNativePage(true);
        // onStart, onFinish and onError carry no payload, which prints as null.
        assertEquals(List.of("onStart null", "onFinish null", "onError null",
                "onRecvBF {jsonResult={\"eventName\":\"onTakeResult\",\"data\":\"42\"}}",
                "onRecvBF {jsonResult={\"eventName\":\"onRechargeSuccess\"}}",
                "onRecvBF {jsonResult={\"eventName\":\"onWithdrawSuccess\"}}",
                "onRecvBF {jsonResult={\"eventName\":\"onCloseH5\"}}",
                "onMessageError {message=bad}",
                "onPayComplete {status=true}"), events);

        events.clear();
        // After a page starts on another host, bridge calls send nothing, though onStart still
        // fires.
        client.onPageStarted(webView, "https://example.com/", null);
        bridge.bfRechargeSuccess();
        bridge.bfPayH5ToAoYouNativePage(true);
        assertEquals(List.of("onStart null"), events);

        Map<?, ?> types = host.manager.getExportedCustomDirectEventTypeConstants();
        // Seven direct event types, each registered under its own name.
        assertEquals(7, types.size());
        for (String name : List.of("onStart", "onCanGoBack", "onFinish", "onError", "onPayComplete", "onMessageError", "onRecvBF")) {
            assertEquals(Map.of("registrationName", name), types.get(name));
        }
    }

    @Test
    public void otherSchemesLeaveTheViewAndSslErrorsAreCancelled() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A non-http link returns true, so the view does not load it, and it leaves through an
        // ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tel:10086", started.getDataString());
        // An https link returns false and is left to the view; the client loads nothing itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://localhost/next"));
        assertNull(shadowOf(webView).getLastLoadedUrl());

        boolean[] cancelled = {false};
        // The handler records whether cancel was called; the test expects the client to cancel on
        // an SSL error.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }
}
