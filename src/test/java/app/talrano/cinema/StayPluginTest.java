/*
 * Drives the Stay plugin from the page side of the bridge: each test starts MainActivity, posts
 * calls through Page and asserts on the JSON replies, on the overlay WebView that open adds to the
 * content view, and on the scripts that ShadowEngineWebView records from that overlay. Options are
 * written with single quotes and turned into JSON by stay(). The helpers hbo(), placed(),
 * grantOf() and blocked() reach into the overlay's layout params, chrome client and web client.
 * Because hbo() looks up the last child of the content view, it expects open() to have run first.
 */
package app.talrano.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import stubs.Page;
import stubs.ShadowEngineWebView;

@RunWith(RobolectricTestRunner.class)
public class StayPluginTest {
  /**
   * A rect in CSS pixels with a device-pixel ratio: scaled by dpr 2.5 it becomes PLACED (10→25,
   * 20→50, 320→800, 180→450).
   */
  private static final String RECT = "{'x':10,'y':20,'width':320,'height':180,'dpr':2.5}";
  /**
   * Tests match this fragment and the error() fragment inside the reply text instead of parsing
   * the reply.
   */
  private static final String OK = "\"success\":true";
  private static final String PLACED = "[25, 50, 800, 450]";
  /**
   * The protected-media resource, the only resource the grant tests expect an allowed origin to
   * receive.
   */
  private static final String DRM = PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID;
  /**
   * Kept so that a test can deliver new intents to the running activity.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private Page page;

  @Before
  public void start() {
    // A plain MAIN intent carries no join link; a test that needs one calls start(Intent) again,
    // which replaces controller, activity and page.
    start(new Intent(Intent.ACTION_MAIN));
  }

  private void start(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    page = new Page(activity);
  }

  /**
   * Rejections are expected to carry a bare word as their message, such as url, value, action,
   * page or browser.
   */
  private static String error(String message) {
    return "\"message\":\"" + message + "\"";
  }

  private String stay(String method, String options) {
    // Every single quote becomes a double quote, so option values cannot contain an apostrophe;
    // Page uses the method name as the callback id.
    return page.call("Stay", method, options.replace('\'', '"'));
  }

  private void open() {
    // The URL is on an allowed host and RECT gives the overlay a known place, so the other helpers
    // can find and measure the view this creates.
    assertTrue(stay("open", "{'url':'https://play.max.com/','rect':" + RECT + "}").contains(OK));
  }

  private WebView hbo() {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The last child of android.R.id.content is taken as the overlay container and its first child
    // as the WebView; adding any other view to content afterwards would break this lookup.
    return (WebView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
  }

  private ShadowEngineWebView engine() {
    // The extracted shadow is ShadowEngineWebView, whose scripts list holds every
    // evaluateJavascript call made on the overlay, in order.
    return Shadow.extract(hbo());
  }

  /** Left and top of the HBO view past the main WebView, in px. */
  private String placed() {
    int[] main = new int[2];
    int[] overlay = new int[2];
    activity.getBridge().getWebView().getLocationInWindow(main);
    ((View) hbo().getParent()).getLocationInWindow(overlay);
    // Each margin plus the container's window offset minus the main WebView's window offset gives
    // a position relative to the main WebView, so moving only the main WebView changes the result
    // unless the plugin re-places the overlay.
    FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) hbo().getLayoutParams();
    return Arrays.toString(new int[] { at.leftMargin - main[0] + overlay[0], at.topMargin - main[1] + overlay[1],
      at.width, at.height });
  }

  private String grantOf(String origin, String... resources) {
    // A one-element array lets the anonymous request store its result; an unanswered request
    // leaves null, which prints as "null", while deny() and an empty grant both print "[]".
    String[][] granted = { null };
    shadowOf(hbo()).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(origin); }
      @Override public String[] getResources() { return resources; }
      @Override public void grant(String[] grant) { granted[0] = grant; }
      @Override public void deny() { granted[0] = new String[0]; }
    });
    return Arrays.toString(granted[0]);
  }

  private boolean blocked(String url) {
    // Every method of the proxy answers with the parsed Uri, so only getUrl() returns a meaningful
    // value; a result of true means the client stopped the navigation.
    WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> Uri.parse(url));
    return shadowOf(hbo()).getWebViewClient().shouldOverrideUrlLoading(hbo(), request);
  }

  @Test
  public void opensAndPlacesOnlyHboPages() {
    // A host that merely ends in the allowed name is rejected before any overlay exists.
    assertTrue(stay("open", "{'url':'https://evilmax.com/'}").contains(error("url")));
    open();
    assertEquals("https://play.max.com/", shadowOf(hbo()).getLastLoadedUrl());
    assertEquals(View.VISIBLE, hbo().getVisibility());
    assertEquals(PLACED, placed());

    stay("hide", "{}");
    assertEquals(View.GONE, hbo().getVisibility());
    // At dpr 2, a 100×40 rect at the origin becomes 200×80 px at [0, 0]; the later bounds call
    // brings back PLACED.
    stay("show", "{'rect':{'x':0,'y':0,'width':100,'height':40,'dpr':2}}");
    assertEquals(View.VISIBLE, hbo().getVisibility());
    assertEquals("[0, 0, 200, 80]", placed());
    stay("bounds", "{'rect':" + RECT + "}");
    assertEquals(PLACED, placed());

    // A move of the main WebView re-places the HBO view with the last rect.
    WebView main = activity.getBridge().getWebView();
    ((ViewGroup.MarginLayoutParams) main.getLayoutParams()).topMargin = 100;
    main.requestLayout();
    // Layout runs only once the loopers are drained, so settle() has to come before the overlay's
    // position is read.
    Page.settle();
    assertEquals(PLACED, placed());
  }

  @Test
  public void cmdSendsEachActionToTheHboPageOnly() {
    open();
    WebViewClient client = shadowOf(hbo()).getWebViewClient();
    // Finishing a page on the allowed host makes it the current page and injects the bridge
    // script, which is cleared next so the script indexes line up with the sent commands.
    client.onPageFinished(hbo(), "https://play.max.com/video/1");
    engine().scripts.clear();
    // Each pair holds the action JSON and the expected script arguments: numbers get three
    // decimals (0.5→0.500, 90→90.000), overlay passes 1 unchanged, and controls without a value
    // sends 0.
    String[][] sent = { { "'play'", "'play'" }, { "'volume','value':0.5", "'volume',0.500" },
      { "'rate','value':1.25", "'rate',1.250" }, { "'seek','value':90", "'seek',90.000" },
      { "'overlay','value':1", "'overlay',1" }, { "'controls'", "'controls',0" } };
    for (String[] one : sent) assertTrue(stay("cmd", "{'action':" + one[0] + "}").contains(OK));
    List<String> scripts = engine().scripts;
    for (int i = 0; i < sent.length; i++) {
      assertEquals("window.__stayHbo&&window.__stayHbo.cmd(" + sent[i][1] + ")", scripts.get(i));
    }

    // A volume with no value, a volume of 1.5, a rate of 0.25 and a negative seek are each out of
    // range.
    for (String bad : new String[] { "{'action':'volume'}", "{'action':'volume','value':1.5}",
        "{'action':'rate','value':0.25}", "{'action':'seek','value':-1}" }) {
      assertTrue(bad, stay("cmd", bad).contains(error("value")));
    }
    assertTrue(stay("cmd", "{'action':'stop'}").contains(error("action")));
    // Rejected calls add no scripts.
    assertEquals(sent.length, scripts.size());

    // Off HBO, nothing reaches the page, and the call still resolves.
    client.doUpdateVisitedHistory(hbo(), "https://example.com/", false);
    assertTrue(stay("cmd", "{'action':'play'}").contains(OK));
    assertEquals(sent.length, scripts.size());
  }

  @Test
  public void reportsReachHboStateListeners() throws Exception {
    open();
    shadowOf(hbo()).getWebViewClient().doUpdateVisitedHistory(hbo(), "https://play.max.com/video/2", false);
    stay("addListener", "{'eventName':'hboState'}");
    // The StayAndroid object is invoked by reflection because its class is not visible to this
    // test.
    Object report = shadowOf(hbo()).getJavascriptInterface("StayAndroid");
    report.getClass().getMethod("report", String.class).invoke(report, "{\"playing\":true}");
    String event = String.join("\n", page.replies());
    // The state arrives as a JSON string nested inside the event, hence the doubled escaping, and
    // the URL keeps the slash escapes that org.json writes.
    assertTrue(event, event.contains("\"state\":\"{\\\"playing\\\":true}\""));
    assertTrue(event, event.contains("\"url\":\"https:\\/\\/play.max.com\\/video\\/2\""));

    report.getClass().getMethod("report", String.class).invoke(report, (Object) null);
    report.getClass().getMethod("report", String.class).invoke(report, "x".repeat(100_001));
    // A null report and a report of 100,001 characters both produce no event.
    assertTrue(page.replies().isEmpty());
  }

  @Test
  public void hboViewLoadsGrantsAndInjectsOnlyForHbo() {
    open();
    assertFalse(blocked("https://tv.hbomax.com/x"));
    assertFalse(blocked("https://max.com:443/"));
    // An explicit 443 passes, but another port, plain http or a look-alike host is blocked.
    assertTrue(blocked("https://max.com:8443/"));
    assertTrue(blocked("http://max.com/"));
    assertTrue(blocked("https://evilmax.com/"));

    String video = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    assertEquals("[" + DRM + "]", grantOf("https://play.max.com", DRM));
    // Only the protected-media resource is granted, even when video capture is requested alongside
    // it; another origin, or a request for video alone, gets nothing.
    assertEquals("[" + DRM + "]", grantOf("https://play.max.com", video, DRM));
    assertEquals("[]", grantOf("https://evil.com", DRM));
    assertEquals("[]", grantOf("https://play.max.com", video));

    // Robolectric's engine has no document-start scripts, so the bridge comes on page finish.
    engine().scripts.clear();
    shadowOf(hbo()).getWebViewClient().onPageFinished(hbo(), "https://example.com/");
    // Finishing a page off the allowed hosts injects nothing.
    assertTrue(engine().scripts.isEmpty());
    shadowOf(hbo()).getWebViewClient().onPageFinished(hbo(), "https://play.max.com/");
    String bridge = engine().scripts.get(0);
    assertTrue(bridge.startsWith("window.__TAURI_INTERNALS__=") && bridge.contains("window.__stayHbo = {"));
  }

  @Test
  public void fullscreenTurnsAndRestores() {
    View decor = activity.getWindow().getDecorView();
    // The light-status-bar flag is set beforehand to show that turning fullscreen off restores the
    // earlier flags rather than clearing them.
    decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    stay("fullscreen", "{'on':true}");
    assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, decor.getSystemUiVisibility());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    // A second fullscreen on must not overwrite the saved flags, or the off call would restore the
    // immersive ones.
    stay("fullscreen", "{'on':true}");
    stay("fullscreen", "{'on':false}");
    assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decor.getSystemUiVisibility());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
  }

  @Test
  public void openSiteOpensKnownPagesInTheBrowser() {
    assertTrue(stay("openSite", "{'page':'apoiar'}").contains(OK));
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://site.example/apoiar", browser.getDataString());
    assertTrue(stay("openSite", "{'page':'admin'}").contains(error("page")));
    // With checkActivities(true), starting an activity that nothing resolves throws, so openSite
    // rejects with "browser".
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(stay("openSite", "{'page':'privacidade'}").contains(error("browser")));
  }

  @Test
  public void joinLinksDeliverTheCodeOnce() {
    start(new Intent(Intent.ACTION_VIEW, Uri.parse("stay://join/abcd2345")));
    // The code is upper-cased, and takeJoin hands it out only once.
    assertTrue(stay("takeJoin", "{}").contains("\"code\":\"ABCD2345\""));
    assertFalse(stay("takeJoin", "{}").contains("\"code\""));

    stay("addListener", "{'eventName':'join'}");
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("stay://join/wxyz6789/")));
    assertTrue(String.join("", page.replies()).contains("\"code\":\"WXYZ6789\""));
    // joinCode rejects this link, so no event is sent and the pending WXYZ6789 stays in place for
    // takeJoin.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("stay://join/ABCD2341")));
    assertTrue(page.replies().isEmpty());
    assertTrue(stay("takeJoin", "{}").contains("\"code\":\"WXYZ6789\""));
  }

  @Test
  public void joinCodeTakesOnlyWellFormedStayLinks() {
    // An empty host with the path carrying join, and a trailing slash, are both accepted.
    assertEquals("ABCD2345", StayPlugin.joinCode(Uri.parse("stay:///join/abcd2345/")));
    for (String link : new String[] { "https://x.com/join/ABCD2345", "stay://room/ABCD2345", "stay://join/ABCD2340" }) {
      assertNull(link, StayPlugin.joinCode(Uri.parse(link)));
    }
  }

  @Test
  public void backGoesThroughHboHistoryWhileShown() {
    open();
    shadowOf(hbo()).setCanGoBack(true);
    activity.getOnBackPressedDispatcher().onBackPressed();
    // While the overlay is shown and can go back, back goes through its history and the activity
    // keeps running.
    assertEquals(1, shadowOf(hbo()).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    stay("hide", "{}");
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(hbo()).getGoBackInvocations());
    // Once the overlay is hidden, back reaches the activity and finishes it, leaving the goBack
    // count at 1.
    assertTrue(activity.isFinishing());
  }
}
