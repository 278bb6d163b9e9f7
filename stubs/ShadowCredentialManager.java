package stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the device's credential service and Google's sign-in, which never answer under
 * Robolectric: a Sign in with Google request gets the device's Google account, with an unsigned ID
 * token for the request's server client id, or "no credential" when the device has no account.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
  /** The device's Google account (an email), or null for none. */
  public static String account;

  @Resetter
  public static void reset() {
    account = null;
  }

  @Implementation
  protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
      Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
    for (CredentialOption option : request.getCredentialOptions()) {
      if (account == null || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType())) continue;
      String audience = GetSignInWithGoogleOption.createFrom(option.getCredentialRetrievalData()).getServerClientId();
      GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder()
        .setId(account).setIdToken(token(account, audience)).build();
      Credential credential = new Credential(google.getType(), google.getData());
      executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
      return;
    }
    executor.execute(() -> callback.onError(
      new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account")));
  }

  /** An unsigned JWT naming the account, for the audience. */
  private static String token(String email, String audience) {
    try {
      JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", audience)
        .put("sub", email).put("email", email).put("iat", System.currentTimeMillis() / 1000);
      return part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(claims.toString()) + ".";
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String part(String json) {
    return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
      Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }
}
