/*
 * Asks Android's Credential Manager for a Google sign-in credential and returns the result through
 * a single callback. entrar builds a request from the server client ID and runs it asynchronously.
 * Each branch of the callback calls Vuelta.listo once: either a non-empty token with error "", or
 * token "" with a short reason.
 */
package club.mimeren.ronquino;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/** «Credential Manager» de Google: el usuario elige cuenta con su selector y
 *  de vuelta nos da un token de Google. */
class Google {
    /** Qué nos devuelve: el token (si se logró) y, si no, por qué ("" = fue ok). */
    interface Vuelta { void listo(String token, String error); }

    /** Abre el selector de cuentas para el ID de cliente del servidor. */
    static void entrar(Activity act, String idServidor, Vuelta vuelta) {
        GetSignInWithGoogleOption opcion = new GetSignInWithGoogleOption.Builder(idServidor).build();
        GetCredentialRequest peticion = new GetCredentialRequest.Builder().addCredentialOption(opcion).build();
        // Passing the activity's main executor makes onResult and onError, and so Vuelta.listo,
        // run on the main thread.
        CredentialManager.create(act).getCredentialAsync(act, peticion,
                new CancellationSignal(), act.getMainExecutor(),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override public void onResult(GetCredentialResponse r) {
                        Credential c = r.getCredential();
                        // Only a CustomCredential whose type is the Google ID token type is
                        // accepted. Anything else reports "tipo".
                        if (!(c instanceof CustomCredential)
                                || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(c.getType())) {
                            vuelta.listo("", "tipo"); return;
                        }
                        try {
                            // createFrom reads the token out of the custom credential's data
                            // bundle. If that fails, the catch reports "token" instead.
                            GoogleIdTokenCredential g = GoogleIdTokenCredential.createFrom(((CustomCredential) c).getData());
                            vuelta.listo(g.getIdToken(), "");
                        } catch (Exception e) { vuelta.listo("", "token"); }
                    }
                    @Override public void onError(GetCredentialException e) {
                        // When the user closes the picker, the reason is "cancelado". Any other
                        // failure reports the exception's simple class name, then ": " and its
                        // message.
                        vuelta.listo("", e instanceof GetCredentialCancellationException
                                ? "cancelado" : (e.getClass().getSimpleName() + ": " + e.getMessage()));
                    }
                });
    }
}
