/*
 * Boots MainActivity under Robolectric and checks in one pass that the Capacitor bridge has the
 * TalranoAuth and Stay plugins registered, that the window is marked FLAG_SECURE, and that the
 * bridge's WebView last loaded the bridge's own app URL.
 */
package app.talrano.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsSecureWithBothPluginsAndLoadsTheApp() {
    // setup() runs the activity through create, start and resume, so plugin registration and the
    // first page load have already happened when the assertions run.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Bridge bridge = activity.getBridge();
    assertNotNull(bridge.getPlugin("TalranoAuth"));
    assertNotNull(bridge.getPlugin("Stay"));
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
  }
}
