/*
 * Gets a Google ID token through Credential Manager for the page. signIn builds a Sign in with
 * Google request for the fixed web client ID, shows the system account prompt over the current
 * activity and resolves with {idToken}. Any other credential type, a parse failure or a cancelled
 * or unavailable prompt rejects the call with a Portuguese user-facing message.
 */
package app.talrano.cinema;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

@CapacitorPlugin(name = "TalranoAuth")
public class TalranoAuthPlugin extends Plugin {
  // OAuth 2.0 web client ID used for Sign in with Google.
  private static final String WEB_CLIENT_ID =
    "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

  @PluginMethod
  public void signIn(PluginCall call) {
    // The web client ID is passed as the server client ID, the audience the returned token is
    // issued for.
    GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(WEB_CLIENT_ID).build();
    GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
    // Results come back on the main executor; the null cancellation signal means the request
    // cannot be cancelled from here.
    CredentialManager.create(getContext()).getCredentialAsync(
      getActivity(), request, null, ContextCompat.getMainExecutor(getContext()),
      new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
        @Override public void onResult(GetCredentialResponse response) {
          try {
            Credential credential = response.getCredential();
            // Only a custom credential of the Google ID token type is accepted; anything else
            // rejects.
            if (credential instanceof CustomCredential
              && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
              // Parses the token from the credential's data Bundle; a malformed bundle throws and
              // lands in the generic rejection.
              String idToken = GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken();
              JSObject out = new JSObject(); out.put("idToken", idToken); call.resolve(out);
            } else { call.reject("O Google não retornou uma conta válida."); }
          } catch (Exception e) { call.reject("Não foi possível concluir a entrada com Google."); }
        }
        // Covers a dismissed prompt as well as no usable account or provider, all with one
        // message.
        @Override public void onError(GetCredentialException e) {
          call.reject("Entrada com Google cancelada ou indisponível. Tente novamente.");
        }
      });
  }
}
