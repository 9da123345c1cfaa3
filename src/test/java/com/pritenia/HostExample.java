/*
 * Walks one run of the app end to end and prints each step instead of asserting. The camera
 * request's explanation dialog is accepted, and the system prompt is granted through MainActivity.
 * Then a BFWebView is created and loaded, its page start is reported, and the page's bridge
 * delivers one result.
 */
package com.pritenia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import com.pritenia.view.BFWebView;
import com.pritenia.view.WebViewInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The example that starts the app, with AppHost playing React Native's host and the JS caller,
 * which can't run on a JVM. Run with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost(System.out::println);
        System.out.println("module " + host.module.getName() + ", view manager " + host.manager.getName());

        // The promise stays pending until the prompt's answer comes back through MainActivity.
        host.module.requestCameraPermissions(host.promise());
        System.out.println("dialog: " + shadowOf(host.dialog()).getTitle());
        host.press(AlertDialog.BUTTON_POSITIVE);
        // Pressing allow opened the system prompt; its request code and permissions are sent back
        // unchanged, so the answer matches what was asked.
        ShadowActivity.PermissionsRequest prompt = shadowOf(host.activity).getLastRequestedPermission();
        // The permission is granted in the shadow first, so the app's state agrees with the
        // GRANTED result passed on.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        host.activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        BFWebView webView = host.manager.createViewInstance(host.themedContext());
        host.manager.loadUrl(webView, "https://localhost/");
        System.out.println("loaded " + shadowOf(webView).getLastLoadedUrl());
        // The page starts on the loaded host, which lets the bridge call through; in WebViewTest a
        // page on another host silences it.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://localhost/", null);
        ((WebViewInterface) shadowOf(webView).getJavascriptInterface("androidYZH")).takeResult("{\"ok\":true}");
    }
}
