package stubs;

import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Stand-in for the device's WebView engine, which Robolectric's Android lacks: a current WebView
 * package, a frame laid out as any view's, and every script run in a WebView's page, in order.
 */
@Implements(WebView.class)
public class ShadowEngineWebView extends ShadowWebView {
  public final List<String> scripts = new ArrayList<>();
  @RealObject private WebView real;

  @ForType(View.class)
  interface ViewFrame {
    @Direct boolean setFrame(int left, int top, int right, int bottom);
  }

  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.webview";
    info.versionName = "131.0.6778.200";
    return info;
  }

  @Implementation
  protected boolean setFrame(int left, int top, int right, int bottom) {
    return Reflector.reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
  }

  @Override @Implementation
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    super.evaluateJavascript(script, callback);
  }
}
