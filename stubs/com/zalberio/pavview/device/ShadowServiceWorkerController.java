/*
 * Stand-in for the device's WebView service worker controller, which Robolectric lacks: there,
 * ServiceWorkerController.getInstance() throws, as no WebView provider is installed. Robolectric
 * runs no service workers, so the client that Capacitor's Bridge hands in has nothing to serve.
 */
package com.zalberio.pavview.device;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                throw new UnsupportedOperationException("no service worker settings without a device");
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
