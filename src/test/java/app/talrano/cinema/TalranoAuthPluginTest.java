/*
 * Checks the TalranoAuth plugin's signIn over the bridge, with ShadowCredentialManager answering
 * for the credential service. When an account is set, data.idToken must be a JWT whose payload
 * email matches that account; when no account is set, the call must reject with the plugin's
 * Portuguese message.
 */
package app.talrano.cinema;

import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Page;
import stubs.ShadowCredentialManager;

@RunWith(RobolectricTestRunner.class)
public class TalranoAuthPluginTest {
  private String signIn() {
    // Each call builds a fresh activity and page, so no bridge state carries over between tests.
    Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
    return page.call("TalranoAuth", "signIn", "{}");
  }

  @Test
  public void signInResolvesTheAccountsIdToken() throws Exception {
    // account is static and reset to null by the shadow's @Resetter, which is why the next test
    // sees no account.
    ShadowCredentialManager.account = "ana@example.com";
    String idToken = new JSONObject(signIn()).getJSONObject("data").getString("idToken");
    // The payload is the second dot-separated segment, encoded as URL-safe Base64 without padding.
    String claims = new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
    assertTrue(claims, new JSONObject(claims).getString("email").equals("ana@example.com"));
  }

  @Test
  public void signInWithoutAnAccountRejects() {
    assertTrue(signIn().contains("\"message\":\"Entrada com Google cancelada ou indisponível. Tente novamente.\""));
  }
}
