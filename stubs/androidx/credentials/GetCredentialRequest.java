// Sustituto (stand-in) de androidx.credentials: la petición con sus opciones.
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public final class GetCredentialRequest {
    final List<CredentialOption> opciones;

    private GetCredentialRequest(List<CredentialOption> opciones) { this.opciones = opciones; }

    public static final class Builder {
        private final List<CredentialOption> opciones = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption o) { opciones.add(o); return this; }

        /**
         * Accepts an empty option list; the real request rejects one.
         */
        public GetCredentialRequest build() { return new GetCredentialRequest(opciones); }
    }
}
