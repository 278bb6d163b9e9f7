package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the web page's side of Capacitor's bridge: posts plugin calls through the androidBridge
 * interface, as the page's JavaScript does, and reads back what the bridge sends to the page.
 */
public class Page {
  private static final String REPLY = "window.Capacitor.fromNative(";
  private final ShadowEngineWebView web;
  private int read;

  public Page(BridgeActivity activity) {
    web = Shadow.extract(activity.getBridge().getWebView());
  }

  /** Posts one call, e.g. {"pluginId":"Stay","methodName":"hide","callbackId":"1"}. */
  public List<String> post(String call) {
    ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(call);
    return replies();
  }

  /** Posts a call of plugin's method with options (a JSON object); its replies, one a line. */
  public String call(String plugin, String method, String options) {
    return String.join("\n", post("{\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method
      + "\",\"options\":" + options + ",\"callbackId\":\"" + method + "\"}"));
  }

  /** The messages sent to the page since the last read, once the app's threads are idle. */
  public List<String> replies() {
    settle();
    List<String> out = new ArrayList<>();
    for (; read < web.scripts.size(); read++) {
      String script = web.scripts.get(read);
      out.add(script.startsWith(REPLY) ? script.substring(REPLY.length(), script.length() - 1) : script);
    }
    return out;
  }

  /** Runs what the plugins' background thread and the UI thread have queued, until both are idle. */
  public static void settle() {
    for (int round = 0; round < 3; round++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }
  }
}
