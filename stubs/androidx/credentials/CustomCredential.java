// Sustituto (stand-in) de androidx.credentials: credencial de un tipo propio con sus datos.
package androidx.credentials;

import android.os.Bundle;

public final class CustomCredential extends Credential {
    private final Bundle datos;

    public CustomCredential(String tipo, Bundle datos) { super(tipo); this.datos = datos; }

    public Bundle getData() { return datos; }
}
