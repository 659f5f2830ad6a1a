// Sustituto (stand-in) de la opción «Sign in with Google» para el ID de cliente del servidor.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetSignInWithGoogleOption extends CredentialOption {
    private final String idServidor;

    private GetSignInWithGoogleOption(String idServidor) { this.idServidor = idServidor; }

    public String getServerClientId() { return idServidor; }

    public static final class Builder {
        private final String idServidor;

        public Builder(String serverClientId) { this.idServidor = serverClientId; }

        public GetSignInWithGoogleOption build() { return new GetSignInWithGoogleOption(idServidor); }
    }
}
