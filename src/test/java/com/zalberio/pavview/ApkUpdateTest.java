package com.zalberio.pavview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
    private static final Signature OWN_SIGNER = new Signature(new byte[] {1, 2, 3});
    private HttpServer server;
    private MainActivity activity;
    private File apkFile;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/update.apk", exchange -> {
            byte[] body = "an update package".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signingInfo = signedBy(OWN_SIGNER);
        apkFile = new File(activity.getCacheDir(), "apk-updates/PavView-update.apk");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void anApkSignedByTheAppsSignerGoesToTheInstaller() throws Exception {
        archiveSignedBy(OWN_SIGNER);
        download(url("/update.apk"));

        assertTrue(apkFile.exists());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri uri = intent.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.zalberio.pavview.fileprovider", uri.getAuthority());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void anApkSignedByAnotherKeyIsDeletedAndNotInstalled() throws Exception {
        archiveSignedBy(new Signature(new byte[] {4, 5, 6}));
        download(url("/update.apk"));

        assertFalse(apkFile.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anEmptyUrlOrAMissingApkSavesAndInstallsNothing() throws Exception {
        archiveSignedBy(OWN_SIGNER);
        download("");
        download(url("/missing.apk"));

        assertFalse(apkFile.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void archiveSignedBy(Signature signer) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signingInfo = signedBy(signer);
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apkFile.getAbsolutePath(), archive);
    }

    private static SigningInfo signedBy(Signature signer) {
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(new Signature[] {signer});
        return signingInfo;
    }

    /** Calls the page's download and waits for the thread that it starts, then for the UI thread. */
    private void download(String url) throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Page.call(activity, "downloadAndInstallApk", url);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) thread.join(30_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
