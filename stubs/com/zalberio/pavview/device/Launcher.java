/*
 * Stand-in for an Android device's launcher, with Robolectric as the device: starts MainActivity
 * as the launcher's icon would and prints what it shows. Start it with `mvn -q test -Dtest=Launcher`.
 */
package com.zalberio.pavview.device;

import static org.robolectric.Shadows.shadowOf;

import com.zalberio.pavview.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(activity.getTitle() + " is started: its WebView shows "
                + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl()
                + ", the page bundled as assets/public/index.html");
    }
}
