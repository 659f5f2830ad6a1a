// Sustituto (stand-in) del token de Google: un JWT sin firmar cuyo contenido lleva la cuenta
// (email) y el ID de cliente del servidor (aud).
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    private static final String CLAVE_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";
    private static final int B64 = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private final String token;

    private GoogleIdTokenCredential(String token) { this.token = token; }

    public String getIdToken() { return token; }

    /** Lee el token de los datos de la credencial; falla si no los entiende. */
    public static GoogleIdTokenCredential createFrom(Bundle datos) {
        String t = datos.getString(CLAVE_TOKEN);
        // Unreadable data throws IllegalArgumentException here, whereas the real class throws
        // GoogleIdTokenParsingException. Only two-part tokens such as header.body. pass, because
        // split drops the trailing empty part.
        if (t == null || t.split("\\.").length != 2) throw new IllegalArgumentException("Datos sin token de Google");
        return new GoogleIdTokenCredential(t);
    }

    /** Los datos de la credencial de esa cuenta para ese ID de cliente. */
    public static Bundle datos(String cuenta, String idServidor) {
        try {
            String cabecera = new JSONObject().put("alg", "none").put("typ", "JWT").toString();
            String cuerpo = new JSONObject().put("email", cuenta).put("aud", idServidor).toString();
            Bundle b = new Bundle();
            b.putString(CLAVE_TOKEN, Base64.encodeToString(cabecera.getBytes(), B64) + "."
                    + Base64.encodeToString(cuerpo.getBytes(), B64) + ".");
            return b;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }
}
