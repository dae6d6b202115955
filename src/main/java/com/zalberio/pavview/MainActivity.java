/*
 * Hosts a Capacitor WebView app and adds native services that page scripts reach through a
 * JavaScript object named PavViewNative: exiting the app, self-update by APK download, and up to
 * four native ExoPlayer video slots drawn beneath a transparent WebView. onCreate sets up, in
 * order, autofill exclusion, the player layer, the bridge, the Back interceptor and immersive
 * mode. The player layer must exist before syncNativePlayers can place any slot, and every player
 * path is gated on isProVariant. Calls from JavaScript arrive on a WebView background thread, so
 * view and player work is posted with runOnUiThread, while the APK download runs on its own
 * thread. Back presses, and D-pad keys on TV devices, are turned into window events for the page
 * rather than handled natively.
 */
package com.zalberio.pavview;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.BridgeActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends Capacitor's BridgeActivity, whose getBridge() supplies the WebView that each setup step
 * needs; each step returns quietly when the bridge or its WebView is null.
 */
public class MainActivity extends BridgeActivity {
    /**
     * Kept so installBackButtonInterceptor can tell that it has already registered and does not
     * add a second callback.
     */
    private OnBackPressedCallback pavViewBackCallback;
    /**
     * Container for the PlayerViews, placed below the WebView. It is null until
     * installNativePlayerLayer succeeds, and while it is null no slot can be created and
     * syncNativePlayers does nothing.
     */
    private FrameLayout nativePlayerLayer;
    /**
     * Maps a slot number to its player state. Entries are created lazily by ensureNativePlayerSlot
     * and stay until releaseNativePlayers clears them; hiding or clearing a slot keeps its entry.
     */
    private final Map<Integer, NativePlayerSlot> nativePlayerSlots = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps below look up the WebView through getBridge(), so they run after
        // super.onCreate.
        super.onCreate(savedInstanceState);
        disableAutofillForWebView();
        installNativePlayerLayer();
        installNativeBridge();
        installBackButtonInterceptor();
        applyImmersiveMode();
    }

    @Override
    public void onDestroy() {
        // Players are released before the superclass tears the activity down; release is gated the
        // same way as creation.
        releaseNativePlayers();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private void applyImmersiveMode() {
        applyImmersiveMode(true);
    }

    /**
     * With forceImmersive false, the bars are left alone while the on-screen keyboard is showing.
     * With true, they are hidden regardless. onCreate uses the forced form.
     */
    private void applyImmersiveMode(boolean forceImmersive) {
        Window window = getWindow();
        if (window == null) return;

        View decorView = window.getDecorView();
        if (decorView == null) return;

        if (!forceImmersive) {
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decorView);
            // Keep user-opened keyboards visible so text inputs inside the WebView remain usable.
            if (insets != null && insets.isVisible(WindowInsetsCompat.Type.ime())) {
                return;
            }
        }

        // Lets content draw behind the system bars, so hiding them gives that space to the
        // WebView.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
        if (controller == null) return;

        // Hidden bars reappear briefly on an edge swipe and then hide again, instead of staying
        // shown.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
    }

    private void disableAutofillForWebView() {
        // Keep Android's autofill service away from the window and the embedded WebView.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            Window window = getWindow();
            if (window != null && window.getDecorView() != null) {
                // NO_EXCLUDE_DESCENDANTS on the decor view excludes the whole view tree, including
                // the WebView, from autofill.
                window.getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            }
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView != null) {
                // The WebView is also marked directly and given an empty hint list, so the
                // exclusion holds on the WebView itself and not only through its ancestor.
                webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
                webView.setAutofillHints();
            }
        } catch (Exception ignored) {}
    }

    private void installNativeBridge() {
        try {
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView == null) return;
            // One NativeBridge instance is reused if this method is called again.
            if (nativeBridge == null) nativeBridge = new NativeBridge();
            // Exposes the NativeBridge methods to page scripts as window.PavViewNative; only
            // methods annotated with @JavascriptInterface are callable from the page.
            webView.addJavascriptInterface(nativeBridge, "PavViewNative");
        } catch (Exception ignored) {}
    }

    private NativeBridge nativeBridge;

    /**
     * Each method only forwards to the activity, which does its own switching to the UI thread or
     * to a worker thread.
     */
    private final class NativeBridge {
        @JavascriptInterface
        public void exitApp() {
            requestExitApp();
        }

        @JavascriptInterface
        public void downloadAndInstallApk(String url) {
            // The URL comes straight from the page. downloadAndInstallApk ignores null or blank
            // values and checks the package signature before installing.
            MainActivity.this.downloadAndInstallApk(url);
        }

        @JavascriptInterface
        public void syncNativePlayers(String payload) {
            // payload is a JSON string such as {"devicePixelRatio":2,"slots":[...]}; it is parsed
            // later, on the UI thread.
            MainActivity.this.syncNativePlayers(payload);
        }

        @JavascriptInterface
        public void clearNativePlayers() {
            MainActivity.this.clearNativePlayers();
        }
    }

    /**
     * Gates every native player path: layer install, sync, clear and release each return early
     * when this is false.
     */
    private boolean isProVariant() {
        return false;
    }

    private void installNativePlayerLayer() {
        if (!isProVariant()) return;
        try {
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            // Returning when nativePlayerLayer is already set keeps a repeat call from wrapping
            // the WebView a second time.
            if (webView == null || nativePlayerLayer != null) return;

            ViewGroup parent = null;
            if (webView.getParent() instanceof ViewGroup) {
                parent = (ViewGroup) webView.getParent();
            }
            if (parent == null) return;

            // The index and layout params are captured before removal, so the new stack takes the
            // WebView's exact place and size in the parent.
            int index = parent.indexOfChild(webView);
            ViewGroup.LayoutParams webParams = webView.getLayoutParams();
            parent.removeView(webView);

            // Native players sit below a transparent WebView inside a shared stack.
            FrameLayout stack = new FrameLayout(this);
            stack.setLayoutParams(webParams);
            stack.setClipChildren(false);
            stack.setClipToPadding(false);
            stack.setBackgroundColor(android.graphics.Color.TRANSPARENT);

            nativePlayerLayer = new FrameLayout(this);
            nativePlayerLayer.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            nativePlayerLayer.setClipChildren(true);
            nativePlayerLayer.setClipToPadding(true);
            nativePlayerLayer.setClickable(false);
            nativePlayerLayer.setFocusable(false);
            // Players are hidden from accessibility services, so focus and reading stay on the
            // WebView content above them.
            nativePlayerLayer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            nativePlayerLayer.setBackgroundColor(android.graphics.Color.TRANSPARENT);

            // Child order sets drawing order: the player layer is added first and is therefore
            // drawn below the WebView, which is added second.
            stack.addView(nativePlayerLayer);
            stack.addView(webView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));

            parent.addView(stack, index, webParams);
            // A transparent WebView background lets the players beneath show through wherever the
            // page draws nothing.
            webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the existing slot or creates one. It returns null only when no layer exists, which
     * callers treat as nothing to do. Slot numbers are not range-checked here; syncNativePlayers
     * limits them to 1 to 4.
     */
    private NativePlayerSlot ensureNativePlayerSlot(int slotNumber) {
        NativePlayerSlot existing = nativePlayerSlots.get(slotNumber);
        if (existing != null) return existing;
        if (nativePlayerLayer == null) return null;

        // Inflated with attachToRoot false, so the view can be added below with its own
        // FrameLayout params.
        PlayerView playerView = (PlayerView) LayoutInflater.from(this)
                .inflate(R.layout.native_player_surface, nativePlayerLayer, false);
        playerView.setVisibility(View.GONE);
        playerView.setAlpha(1f);
        playerView.setShutterBackgroundColor(android.graphics.Color.BLACK);
        playerView.setKeepScreenOn(true);
        playerView.setUseController(false);
        playerView.setClickable(false);
        playerView.setFocusable(false);
        playerView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // Starts as a 1×1 view; syncNativePlayerSlot later sets its real size and margins.
        nativePlayerLayer.addView(playerView, new FrameLayout.LayoutParams(1, 1));
        NativePlayerSlot slot = new NativePlayerSlot(slotNumber, playerView);
        nativePlayerSlots.put(slotNumber, slot);
        return slot;
    }

    /**
     * When a cookie header is given, it is attached as a default header on every HTTP request this
     * factory's sources make, so media behind a WebView login can load natively.
     */
    private DataSource.Factory buildNativeDataSourceFactory(String url, String cookieHeader) {
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent(getPackageName());

        if (cookieHeader != null && !cookieHeader.isEmpty()) {
            Map<String, String> requestProperties = new HashMap<>();
            requestProperties.put("Cookie", cookieHeader);
            httpFactory.setDefaultRequestProperties(requestProperties);
        }

        // DefaultDataSource hands http and https to httpFactory and serves other schemes, such as
        // file or content, itself.
        return new DefaultDataSource.Factory(this, httpFactory);
    }

    /**
     * Returns the WebView's cookies for url as one header string. It returns an empty string when
     * there are none or the lookup fails, so callers can compare results with equals without a
     * null check.
     */
    private String getCookieHeaderForUrl(String url) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = cookieManager != null ? cookieManager.getCookie(url) : "";
            return cookies != null ? cookies.trim() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    private void syncNativePlayers(String payload) {
        if (!isProVariant()) return;
        if (nativePlayerLayer == null) return;
        runOnUiThread(() -> {
            try {
                // A null payload is treated as an empty object, which hides every existing slot
                // through the final loop.
                JSONObject data = new JSONObject(payload != null ? payload : "{}");
                // Page coordinates are CSS pixels; multiplying by devicePixelRatio gives physical
                // pixels for the layout params. Example: left 10.4 at ratio 2.75 gives 28.6, which
                // rounds to 29.
                double devicePixelRatio = data.optDouble("devicePixelRatio", 1.0);
                JSONArray slots = data.optJSONArray("slots");
                Set<Integer> activeSlots = new HashSet<>();

                if (slots != null) {
                    for (int index = 0; index < slots.length(); index += 1) {
                        JSONObject item = slots.optJSONObject(index);
                        if (item == null) continue;

                        int slotNumber = item.optInt("slot", 0);
                        // Entries outside 1 to 4 are skipped and so count as inactive. This
                        // includes a missing slot field, which defaults to 0.
                        if (slotNumber < 1 || slotNumber > 4) continue;
                        activeSlots.add(slotNumber);

                        boolean visible = item.optBoolean("visible", false);
                        String url = item.optString("url", "").trim();
                        // A missing muted field defaults to true, so a slot plays silently unless
                        // the page asks for sound.
                        boolean muted = item.optBoolean("muted", true);
                        int left = (int) Math.round(item.optDouble("left", 0d) * devicePixelRatio);
                        int top = (int) Math.round(item.optDouble("top", 0d) * devicePixelRatio);
                        // Width and height are floored at 1, so a size of 0, a negative size or a
                        // missing field all yield a 1×1 view.
                        int width = Math.max(1, (int) Math.round(item.optDouble("width", 0d) * devicePixelRatio));
                        int height = Math.max(1, (int) Math.round(item.optDouble("height", 0d) * devicePixelRatio));

                        syncNativePlayerSlot(slotNumber, visible, left, top, width, height, url, muted);
                    }
                }

                // Any slot not listed in this payload is hidden and paused, so each call states
                // the complete desired layout. A duplicated slot entry is applied twice, and the
                // later one wins.
                for (int slotNumber = 1; slotNumber <= 4; slotNumber += 1) {
                    if (!activeSlots.contains(slotNumber)) {
                        hideNativePlayerSlot(slotNumber);
                    }
                }
            } catch (Exception ignored) {
            }
        });
    }

    private void syncNativePlayerSlot(
            int slotNumber,
            boolean visible,
            int left,
            int top,
            int width,
            int height,
            String url,
            boolean muted
    ) {
        NativePlayerSlot slot = ensureNativePlayerSlot(slotNumber);
        if (slot == null) return;

        // Position is set as FrameLayout margins from the layer's top-left corner, and it is
        // updated even when the slot is about to be hidden.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slot.playerView.getLayoutParams();
        params.width = width;
        params.height = height;
        params.leftMargin = left;
        params.topMargin = top;
        slot.playerView.setLayoutParams(params);

        // A hidden slot, or one with no URL, is paused rather than stopped, so its loaded source
        // and position are kept for when it becomes visible again.
        if (!visible || url.isEmpty()) {
            slot.playerView.setVisibility(View.GONE);
            if (slot.player != null) {
                slot.player.pause();
            }
            return;
        }

        // The ExoPlayer is created on the slot's first visible use and reused until
        // releaseNativePlayers.
        if (slot.player == null) {
            slot.player = new ExoPlayer.Builder(this).build();
            slot.playerView.setPlayer(slot.player);
        }

        // Reload the source only when the URL or its cookies changed.
        String cookieHeader = getCookieHeaderForUrl(url);
        // Example: the same URL with a refreshed session cookie fails the second test and rebuilds
        // the source, which restarts playback. An unchanged pair skips this block, and the stream
        // keeps playing.
        if (!url.equals(slot.currentUrl) || !cookieHeader.equals(slot.currentCookie)) {
            MediaSource mediaSource = new DefaultMediaSourceFactory(
                    buildNativeDataSourceFactory(url, cookieHeader)
            ).createMediaSource(MediaItem.fromUri(Uri.parse(url)));

            slot.player.setMediaSource(mediaSource);
            slot.player.prepare();
            // The URL and cookie are stored only after prepare, so the next sync compares against
            // what is actually loaded.
            slot.currentUrl = url;
            slot.currentCookie = cookieHeader;
        }

        // Volume and play state are applied on every sync, so unmuting or resuming after a hide
        // takes effect without a reload.
        slot.player.setVolume(muted ? 0f : 1f);
        slot.player.setPlayWhenReady(true);
        slot.playerView.setVisibility(View.VISIBLE);
    }

    /**
     * Called for slots missing from a sync payload; a slot that was never created has nothing to
     * hide.
     */
    private void hideNativePlayerSlot(int slotNumber) {
        NativePlayerSlot slot = nativePlayerSlots.get(slotNumber);
        if (slot == null) return;
        slot.playerView.setVisibility(View.GONE);
        if (slot.player != null) {
            slot.player.pause();
        }
    }

    /**
     * Unlike hiding, this stops playback and drops the media items. Blanking currentUrl and
     * currentCookie forces the next sync to reload even an unchanged URL. Slot entries and their
     * players stay for reuse.
     */
    private void clearNativePlayers() {
        if (!isProVariant()) return;
        runOnUiThread(() -> {
            for (NativePlayerSlot slot : nativePlayerSlots.values()) {
                slot.currentUrl = "";
                slot.currentCookie = "";
                slot.playerView.setVisibility(View.GONE);
                if (slot.player != null) {
                    slot.player.stop();
                    slot.player.clearMediaItems();
                }
            }
        });
    }

    /**
     * Each release is wrapped on its own, so one failing player does not stop the rest from being
     * released; the map is emptied afterwards.
     */
    private void releaseNativePlayers() {
        if (!isProVariant()) return;
        for (NativePlayerSlot slot : nativePlayerSlots.values()) {
            try {
                if (slot.player != null) {
                    slot.player.release();
                    slot.player = null;
                }
            } catch (Exception ignored) {
            }
        }
        nativePlayerSlots.clear();
    }

    /**
     * Per-slot state: the view is fixed at creation, while player, currentUrl and currentCookie
     * change as syncs arrive. Empty strings, not null, mean no source is loaded, so equals
     * comparisons need no null check.
     */
    private static final class NativePlayerSlot {
        final int slotNumber;
        final PlayerView playerView;
        ExoPlayer player;
        String currentUrl = "";
        String currentCookie = "";

        NativePlayerSlot(int slotNumber, PlayerView playerView) {
            this.slotNumber = slotNumber;
            this.playerView = playerView;
        }
    }

    private void installBackButtonInterceptor() {
        if (pavViewBackCallback != null) return;

        // Route the system Back button to the WebView instead of finishing the activity.
        pavViewBackCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                dispatchBackToWebView();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, pavViewBackCallback);
    }

    private void dispatchBackToWebView() {
        try {
            if (getBridge() != null) {
                // The page gets Back first as a remote action with action back, then as the
                // separate pavviewNativeBackButton window event.
                dispatchRemoteActionToWebView("back");
                // Forward the native back press to the WebView as a window event.
                getBridge().triggerWindowJSEvent("pavviewNativeBackButton");
                return;
            }
        } catch (Exception ignored) {
        }

        // Fallback when the Capacitor bridge is not available or dispatching failed.
        finish();
    }

    /**
     * Tries finishAndRemoveTask first, so the app also leaves the recent-tasks list. If that
     * throws, it falls back to finishAffinity and then to finish. The work is posted to the UI
     * thread because the bridge calls this from a background thread.
     */
    private void requestExitApp() {
        runOnUiThread(() -> {
            try {
                finishAndRemoveTask();
            } catch (Exception ignored) {
                try {
                    finishAffinity();
                } catch (Exception ignoredAgain) {
                    finish();
                }
            }
        });
    }

    private void downloadAndInstallApk(String url) {
        // Null or blank URLs are ignored, and the trimmed value is used for the connection.
        String safeUrl = url == null ? "" : url.trim();
        if (safeUrl.isEmpty()) return;

        // Network and file work run on a new plain thread, because Android forbids network access
        // on the UI thread; only the installer launch is posted back.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                File updateDir = new File(getCacheDir(), "apk-updates");
                // mkdirs can return false when the directory appeared in the meantime, so
                // isDirectory is checked before giving up.
                if (!updateDir.exists() && !updateDir.mkdirs() && !updateDir.isDirectory()) {
                    throw new IllegalStateException("Unable to create update cache directory");
                }

                // With a fixed file name and append set to false below, each download overwrites
                // the previous one.
                File apkFile = new File(updateDir, "PavView-update.apk");
                connection = (HttpURLConnection) new URL(safeUrl).openConnection();
                // Connecting waits up to 15 seconds and each read up to 20, so a stalled server
                // ends in an exception that the catch swallows.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                // HttpURLConnection does not follow a redirect that switches between http and
                // https; such a response arrives as a 3xx status and fails the check below.
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("User-Agent", getPackageName());
                connection.connect();

                int status = connection.getResponseCode();
                // Only 2xx statuses are accepted. For example, a 304 or a 404 throws before the
                // output file is opened.
                if (status < 200 || status >= 300) {
                    throw new IllegalStateException("Download failed: HTTP " + status);
                }

                try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream output = new FileOutputStream(apkFile, false)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                    output.flush();
                }

                // The file is kept only if its signers include every signer of the installed app;
                // otherwise it is deleted before the installer is launched.
                if (!isSignedWithAppCertificate(apkFile)) {
                    apkFile.delete();
                    throw new IllegalStateException("Update package signature does not match");
                }

                installDownloadedApk(apkFile);
            } catch (Exception ignored) {
                // Download failures are ignored silently.
            } finally {
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception ignored) {
                    }
                }
            }
        }).start();
    }

    /**
     * Returns true only when every signer of the running app appears among the archive's
     * certificates. Missing package info, an empty signer list or any exception gives false.
     */
    private boolean isSignedWithAppCertificate(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            Signature[] own;
            Signature[] archive;
            // API 28 and later read SigningInfo; earlier versions read the legacy signatures
            // array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo ownInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (ownInfo == null || ownInfo.signingInfo == null || archiveInfo == null || archiveInfo.signingInfo == null) return false;
                own = ownInfo.signingInfo.getApkContentsSigners();
                // With a single signer, the archive's certificate history is used, which includes
                // earlier certificates of a rotated key. Example: the app is signed with A, and
                // the archive history is {A, B}, so the check returns true.
                archive = archiveInfo.signingInfo.hasMultipleSigners()
                        ? archiveInfo.signingInfo.getApkContentsSigners()
                        : archiveInfo.signingInfo.getSigningCertificateHistory();
            } else {
                PackageInfo ownInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                if (ownInfo == null || archiveInfo == null) return false;
                own = ownInfo.signatures;
                archive = archiveInfo.signatures;
            }
            if (own == null || own.length == 0 || archive == null || archive.length == 0) return false;
            // Signature equality compares the encoded certificate bytes, so set membership matches
            // certificates by content.
            Set<Signature> archiveSet = new HashSet<>(Arrays.asList(archive));
            return archiveSet.containsAll(Arrays.asList(own));
        } catch (Exception ignored) {
            return false;
        }
    }

    private void installDownloadedApk(File apkFile) {
        if (apkFile == null || !apkFile.exists()) return;

        runOnUiThread(() -> {
            try {
                // getUriForFile throws when the configured paths for the
                // package-name-plus-.fileprovider authority do not include this file, and the
                // catch then drops the install.
                Uri apkUri = FileProvider.getUriForFile(
                        this,
                        getPackageName() + ".fileprovider",
                        apkFile
                );

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The read grant lets the package installer open the content URI; NO_HISTORY keeps
                // the installer screen out of the back stack once it is left.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            } catch (Exception ignored) {
                // Installer launch failures are ignored silently.
            }
        });
    }


    private boolean isTvRuntimeDevice() {
        // Android TV is detected through the television UI mode or the leanback feature.
        try {
            // The UI mode check runs first. If it throws or reports another mode, the leanback
            // feature decides, and an exception there gives false.
            UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
        } catch (Exception ignored) {
        }

        try {
            return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Maps remote and keyboard keys to the action names sent to the page. The empty string means
     * the key is not handled here and goes to normal dispatch.
     */
    private String remoteActionForKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return "select";
            case KeyEvent.KEYCODE_DPAD_UP:
                return "up";
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return "down";
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return "left";
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return "right";
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                return "back";
            default:
                return "";
        }
    }

    private void dispatchRemoteActionToWebView(String action) {
        if (action == null || action.isEmpty()) return;
        try {
            if (getBridge() != null) {
                // The detail is built by joining strings; for example, action up gives
                // {"action":"up"}.
                String detail = "{\"action\":\"" + action + "\"}";
                getBridge().triggerWindowJSEvent("pavviewNativeRemoteAction", detail);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On non-TV devices, no remapping happens, and keys, including Back, take the normal
        // dispatch path and reach the Back callback.
        if (event != null && isTvRuntimeDevice()) {
            String action = remoteActionForKeyCode(event.getKeyCode());
            if (!action.isEmpty()) {
                // Only key-up sends an action, so one press raises one event. The matching
                // key-down is still consumed by the return below, so the WebView never sees either
                // half.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // Back takes the WebView back path; other keys are forwarded as remote actions.
                    // App exit is exposed separately through PavViewNative.exitApp().
                    if ("back".equals(action)) {
                        dispatchBackToWebView();
                    } else {
                        dispatchRemoteActionToWebView(action);
                    }
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

}
