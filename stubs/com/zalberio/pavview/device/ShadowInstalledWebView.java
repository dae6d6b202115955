/*
 * Stand-in for the WebView package that a device has installed, which Robolectric lacks: there,
 * WebView.getCurrentWebViewPackage() is null and Capacitor's Bridge, which checks its version,
 * stops. Everything else is Robolectric's own ShadowWebView.
 */
package com.zalberio.pavview.device;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowInstalledWebView extends ShadowWebView {
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "131.0.6778.135";
        return info;
    }
}
