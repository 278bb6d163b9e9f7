package stubs;

import android.content.Intent;
import android.net.Uri;

import app.talrano.cinema.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, the stand-in host, from the launcher or from -Dlink=URI, then
 * plays the web page: posts each line of -Dcalls=FILE to the bridge and prints each message that
 * the bridge sends back. Run it with mvn test -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test
  public void start() throws Exception {
    String link = System.getProperty("link");
    String calls = System.getProperty("calls");
    ShadowCredentialManager.account = System.getProperty("account");
    Intent intent = link == null
      ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
      : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    Page page = new Page(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    page.replies().forEach(System.out::println);
    if (calls == null) return;
    for (String call : Files.readAllLines(Paths.get(calls))) {
      if (call.isBlank()) continue;
      System.out.println("> " + call);
      page.post(call).forEach(System.out::println);
    }
  }
}
