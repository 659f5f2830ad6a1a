// Sustituto (stand-in) del Credential Manager con «Sign in with Google» (en el móvil lo hace
// Google Play services). El móvil no tiene cuenta de Google hasta que un llamador le pone una;
// sin ella la respuesta es un error que lo dice. Con cuenta, devuelve una CustomCredential de
// tipo token de Google cuyo token lleva la cuenta y el ID de cliente de la petición. El
// llamador también puede hacer que el usuario cierre el selector. Las respuestas van por el
// executor dado.
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

public final class CredentialManager {
    private static String cuenta;
    private static boolean cierraSelector;

    private CredentialManager() {}

    /** La cuenta de Google del móvil (null: ninguna). */
    public static void ponerCuenta(String correo) { cuenta = correo; }

    /** El usuario cerrará el selector sin elegir. */
    public static void cerrarSelector(boolean cierra) { cierraSelector = cierra; }

    public static CredentialManager create(Context c) { return new CredentialManager(); }

    /**
     * The context and cancellation signal are ignored and no selector appears: every call answers
     * through the executor straight away. The real manager shows a UI and can be cancelled through
     * the signal.
     */
    public void getCredentialAsync(Context c, GetCredentialRequest peticion, CancellationSignal senal,
            Executor ejecutor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> vuelta) {
        GetSignInWithGoogleOption google = null;
        for (CredentialOption o : peticion.opciones)
            if (o instanceof GetSignInWithGoogleOption) google = (GetSignInWithGoogleOption) o;
        if (cierraSelector) {
            ejecutor.execute(() -> vuelta.onError(new GetCredentialCancellationException("El usuario cerró el selector")));
        } else if (google == null || cuenta == null) {
            String porque = google == null ? "La petición no pide la cuenta de Google" : "No hay ninguna cuenta de Google en el móvil";
            ejecutor.execute(() -> vuelta.onError(new GetCredentialException(porque)));
        } else {
            CustomCredential c1 = new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
                    GoogleIdTokenCredential.datos(cuenta, google.getServerClientId()));
            ejecutor.execute(() -> vuelta.onResult(new GetCredentialResponse(c1)));
        }
    }
}
