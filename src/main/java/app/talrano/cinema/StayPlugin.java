/*
 * Runs a second WebView, `hbo`, inside a full-window FrameLayout overlay stacked above the
 * Capacitor WebView, and lets the page open, position, show, hide and script it through plugin
 * methods. Loading is limited to https URLs on four apex domains and their subdomains. A bridge
 * script read in load() is injected into those pages and reports player state back as "hboState"
 * events. The view is built lazily on the first open(), on the UI thread, so bounds, show, hide
 * and cmd leave the view alone before then. Join codes from stay links are validated, emitted as
 * "join" events and held until takeJoin.
 */
package app.talrano.cinema;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "Stay")
public class StayPlugin extends Plugin {
  // Origins that receive the injected bridge at document start.
  private static final Set<String> ORIGINS = new HashSet<>(Arrays.asList(
    "https://hbomax.com", "https://*.hbomax.com",
    "https://max.com", "https://*.max.com"));

  /**
   * Written by the WebViewClient callbacks and read by report() on the JavaScript bridge thread,
   * hence volatile; while empty, isHboUrl fails (no scheme), so cmd() sends nothing until a page
   * has loaded.
   */
  private volatile String hboUrl = "";

  static boolean isHboHost(String host) {
    if (host == null) return false;
    String value = host.toLowerCase(Locale.US);
    for (String apex : new String[] { "hbomax.com", "max.com", "discomax.com", "wbd.com" }) {
      if (value.equals(apex) || value.endsWith("." + apex)) return true;
    }
    return false;
  }

  private static boolean isHboUrl(String raw) {
    try {
      Uri uri = Uri.parse(raw);
      return "https".equals(uri.getScheme()) && isHboHost(uri.getHost())
        && (uri.getPort() == -1 || uri.getPort() == 443);
    } catch (Exception ignored) { return false; }
  }

  /**
   * Full-window container added once by create(); the hbo WebView is its only child and is placed
   * by margins relative to it.
   */
  private FrameLayout overlay;
  private WebView hbo;
  private String bridgeJs;
  /**
   * Latest validated code from deliverJoin, kept until takeJoin reads it, so a link that arrives
   * before the page listens is not lost; a newer link replaces an older one.
   */
  private String pendingJoin;
  /**
   * Decor system-UI flags captured when fullscreen is first turned on; immersive records whether
   * that capture is current.
   */
  private int initialSystemUi;
  private boolean immersive;
  // Last rect sent by the page; re-applied when the main webview moves.
  private JSObject lastRect;

  /**
   * If the asset is missing or unreadable, bridgeJs is null and create() skips both injection
   * paths; everything else still works.
   */
  @Override
  public void load() {
    // Read the bridge once at startup so it can be injected into every HBO page.
    try (InputStream in = getContext().getAssets().open("public/hbo-bridge.js")) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
      // Stub the Tauri IPC the bridge reports through and forward its
      // hbo_report calls to the StayAndroid interface.
      bridgeJs = "window.__TAURI_INTERNALS__={invoke:(c,a)=>{if(c==='hbo_report'&&window.StayAndroid)StayAndroid.report(JSON.stringify(a&&a.state||{}));return Promise.resolve()}};\n"
        + out.toString(StandardCharsets.UTF_8.name());
    } catch (Exception exception) { bridgeJs = null; }
  }

  /**
   * Converts a rect in the main WebView's CSS pixels into overlay margins. Example: dpr 2, x 10, y
   * 50, width 320, height 180, main WebView at window (0,100), overlay at (0,0) gives a 640x360
   * view with leftMargin 20 and topMargin 200. A null argument reuses lastRect; missing fields
   * default to 0, making the view zero-sized; before create() the rect is only stored.
   */
  private void place(JSObject rect) {
    if (rect != null) lastRect = rect;
    if (hbo == null || lastRect == null) return;
    float density = (float) lastRect.optDouble(
      "dpr", getContext().getResources().getDisplayMetrics().density);
    int[] webviewOrigin = new int[2];
    int[] overlayOrigin = new int[2];
    getBridge().getWebView().getLocationInWindow(webviewOrigin);
    overlay.getLocationInWindow(overlayOrigin);
    FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
      Math.round((float) lastRect.optDouble("width", 0.0) * density),
      Math.round((float) lastRect.optDouble("height", 0.0) * density));
    layout.leftMargin = webviewOrigin[0] - overlayOrigin[0]
      + Math.round((float) lastRect.optDouble("x", 0.0) * density);
    layout.topMargin = webviewOrigin[1] - overlayOrigin[1]
      + Math.round((float) lastRect.optDouble("y", 0.0) * density);
    hbo.setLayoutParams(layout);
  }

  private void create() {
    overlay = new FrameLayout(getActivity());
    getActivity().addContentView(overlay,
      new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    // When the main webview moves or resizes, re-apply the last rect
    // against its new position.
    getBridge().getWebView().addOnLayoutChangeListener((view, left, top, right, bottom,
      oldLeft, oldTop, oldRight, oldBottom) -> {
        // Re-places only on a real size or position change, posted so the new window location is
        // read after layout finishes.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop
          || top != oldTop || left != oldLeft) view.post(() -> place(null));
      });
    hbo = new WebView(getActivity());
    hbo.setBackgroundColor(Color.BLACK);
    hbo.getSettings().setJavaScriptEnabled(true);
    hbo.getSettings().setDomStorageEnabled(true);
    // Allow playback to start without a user gesture.
    hbo.getSettings().setMediaPlaybackRequiresUserGesture(false);
    // Present as desktop Chrome on Linux, keeping the WebView's Chrome version.
    String userAgent = hbo.getSettings().getUserAgentString();
    Matcher chrome = Pattern.compile("Chrome/([0-9.]+)").matcher(userAgent);
    // Falls back to a fixed version when the default user agent has no Chrome token.
    String version = chrome.find() ? chrome.group(1) : "131.0.0.0";
    hbo.getSettings().setUserAgentString(
      "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/"
        + version + " Safari/537.36");
    // Accept both first-party and third-party cookies.
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(hbo, true);
    // Called from page JavaScript on the WebView's bridge thread; the state string is forwarded
    // as-is with the current hboUrl.
    hbo.addJavascriptInterface(new Object() {
      @JavascriptInterface public void report(String state) {
        // Drop missing or oversized reports.
        if (state == null || state.length() > 100_000) return;
        JSObject out = new JSObject();
        out.put("state", state);
        out.put("url", hboUrl);
        notifyListeners("hboState", out);
      }
    }, "StayAndroid");
    // Inject the bridge at document start where supported; onPageFinished
    // below covers WebViews without that feature.
    if (bridgeJs != null
        && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      // Document-start injection covers only the ORIGINS patterns, so pages on the other two
      // apexes accepted by isHboHost get no bridge from this path.
      WebViewCompat.addDocumentStartJavaScript(hbo, bridgeJs, ORIGINS);
    }
    hbo.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView webview,
          WebResourceRequest request) {
        // Only HBO pages may be loaded; other navigations are blocked.
        return !isHboUrl(request.getUrl().toString());
      }

      // Keeps hboUrl on the address of each history entry the WebView records.
      @Override public void doUpdateVisitedHistory(WebView webview, String url,
          boolean isReload) { hboUrl = url; }

      @Override public void onPageFinished(WebView webview, String url) {
        hboUrl = url;
        if (bridgeJs != null
            && !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
            && isHboUrl(url)) {
          // Fallback injection, limited to HBO hosts like document-start.
          webview.evaluateJavascript(bridgeJs, null);
        }
      }
    });
    // Grant only the protected media (DRM) permission, and only to HBO origins.
    hbo.setWebChromeClient(new WebChromeClient() {
      // Even when more resources are requested, only protected media is granted; a request from an
      // origin outside the allowed hosts is denied outright.
      @Override public void onPermissionRequest(PermissionRequest request) {
        boolean widevine = false;
        for (String resource : request.getResources()) {
          if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(resource)) widevine = true;
        }
        if (!widevine || !isHboUrl(request.getOrigin().toString())) {
          request.deny();
          return;
        }
        request.grant(new String[] { PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID });
      }
    });
    // Starts at 0x0, so nothing shows until place() applies a rect.
    overlay.addView(hbo, new FrameLayout.LayoutParams(0, 0));
  }

  @PluginMethod
  public void open(PluginCall call) {
    String url = call.getString("url", "");
    // loadUrl below is not routed through shouldOverrideUrlLoading, so this check is what limits
    // the first page.
    if (!isHboUrl(url)) { call.reject("url"); return; }
    JSObject rect = call.getObject("rect");
    getActivity().runOnUiThread(() -> {
      if (hbo == null) create();
      hbo.loadUrl(url);
      hbo.setVisibility(View.VISIBLE);
      // A missing rect leaves the view at lastRect from an earlier call, if any.
      place(rect);
      call.resolve();
    });
  }

  @PluginMethod
  public void bounds(PluginCall call) {
    JSObject rect = call.getObject("rect");
    getActivity().runOnUiThread(() -> {
      // Works before open() too: the rect is kept and applied once the view exists.
      place(rect);
      call.resolve();
    });
  }

  @PluginMethod
  public void show(PluginCall call) {
    JSObject rect = call.getObject("rect");
    getActivity().runOnUiThread(() -> {
      if (hbo != null) {
        // Position first, then show, so it never appears at a stale rect.
        place(rect);
        hbo.setVisibility(View.VISIBLE);
      }
      call.resolve();
    });
  }

  @PluginMethod
  public void hide(PluginCall call) {
    // Only hides the HBO WebView; it stays loaded.
    getActivity().runOnUiThread(() -> {
      if (hbo != null) hbo.setVisibility(View.GONE);
      call.resolve();
    });
  }

  @PluginMethod
  public void cmd(PluginCall call) {
    // Each action maps to a fixed script with a validated numeric value,
    // so only known commands reach the page.
    String action = call.getString("action", "");
    // Numbers are formatted with Locale.US and three decimals so the script gets a dot separator,
    // e.g. volume 0.5 becomes cmd('volume',0.500).
    Double value = call.getDouble("value");
    String script;
    switch (action) {
      case "play":
      case "pause":
        script = "window.__stayHbo&&window.__stayHbo.cmd('" + action + "')";
        break;
      case "volume":
        if (value == null || value < 0 || value > 1) {
          call.reject("value");
          return;
        }
        script = String.format(
          Locale.US, "window.__stayHbo&&window.__stayHbo.cmd('volume',%.3f)", value);
        break;
      case "rate":
        if (value == null || value < 0.5 || value > 2.0) {
          call.reject("value");
          return;
        }
        script = String.format(
          Locale.US, "window.__stayHbo&&window.__stayHbo.cmd('rate',%.3f)", value);
        break;
      case "seek":
        // Seek values must be finite and between 0 and 86,400 inclusive.
        if (value == null || !Double.isFinite(value) || value < 0 || value > 86_400) {
          call.reject("value");
          return;
        }
        script = String.format(
          Locale.US, "window.__stayHbo&&window.__stayHbo.cmd('seek',%.3f)", value);
        break;
      case "overlay":
      case "controls":
        // Missing or 0.5 and below sends 0; anything above 0.5 sends 1, e.g. 0.7 gives
        // cmd('overlay',1).
        script = "window.__stayHbo&&window.__stayHbo.cmd('" + action + "',"
          + (value != null && value > 0.5 ? 1 : 0) + ")";
        break;
      default: call.reject("action"); return;
    }
    getActivity().runOnUiThread(() -> {
      // The call resolves even when nothing is evaluated because the view is absent or its current
      // page is not an allowed URL.
      if (hbo != null && isHboUrl(hboUrl)) hbo.evaluateJavascript(script, null);
      call.resolve();
    });
  }

  @PluginMethod
  public void fullscreen(PluginCall call) {
    // Absent or null "on" counts as off.
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    getActivity().runOnUiThread(() -> {
      View decor = getActivity().getWindow().getDecorView();
      if (on) {
        // Saved on the first on only, so off restores the flags from before fullscreen.
        if (!immersive) initialSystemUi = decor.getSystemUiVisibility();
        immersive = true;
        // Sticky immersive: edge swipes reveal the bars temporarily.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Sensor landscape allows either landscape direction by rotation.
        getActivity().setRequestedOrientation(
          ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      } else {
        decor.setSystemUiVisibility(initialSystemUi);
        immersive = false;
        // Hands orientation back to the system rather than to any earlier requested value.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      }
      call.resolve();
    });
  }

  static String joinCode(Uri uri) {
    if (uri == null || !"stay".equals(uri.getScheme())) return null;
    String raw = (uri.getHost() == null ? "" : uri.getHost())
      + (uri.getPath() == null ? "" : uri.getPath());
    String route = raw.replaceAll("^/+", "");
    if (!route.startsWith("join/")) return null;
    String code = route.substring(5).replaceAll("/+$", "").toUpperCase(Locale.US);
    return code.matches("^[23456789ABCDEFGHJKLMNPQRSTUVWXYZ]{8}$") ? code : null;
  }

  /**
   * Both stores and emits the code, so a listener may see it live and takeJoin may return it
   * again.
   */
  void deliverJoin(String code) {
    pendingJoin = code;
    JSObject out = new JSObject();
    out.put("code", code);
    notifyListeners("join", out);
  }

  @PluginMethod
  public void openSite(PluginCall call) {
    String page = call.getString("page", "");
    // Only the known site pages may be opened.
    if (!"apoiar".equals(page) && !"privacidade".equals(page)) {
      call.reject("page");
      return;
    }
    // Opened in the system browser, outside the app's WebViews.
    Intent intent = new Intent(Intent.ACTION_VIEW,
      Uri.parse("https://site.example/" + page));
    // Lets the start run from the plugin's Context, which need not be an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      getContext().startActivity(intent);
      call.resolve();
    } catch (Exception ignored) {
      call.reject("browser");
    }
  }

  @PluginMethod
  public void takeJoin(PluginCall call) {
    JSObject out = new JSObject();
    // Read and cleared together, so each pending code is returned at most once.
    out.put("code", pendingJoin);
    pendingJoin = null;
    call.resolve(out);
  }

  /**
   * Used by the activity's back handler; false lets back fall through to the other handlers.
   */
  boolean goBackInHbo() {
    // Back navigates inside the HBO WebView while it is visible and has history.
    if (hbo == null || hbo.getVisibility() != View.VISIBLE || !hbo.canGoBack()) return false;
    hbo.goBack();
    return true;
  }

  @Override
  protected void handleOnDestroy() {
    // Nulling the field makes later calls treat the view as absent.
    if (hbo != null) {
      hbo.destroy();
      hbo = null;
    }
    super.handleOnDestroy();
  }
}
