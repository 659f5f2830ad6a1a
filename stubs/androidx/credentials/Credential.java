// Sustituto (stand-in) de androidx.credentials: una credencial con su tipo.
package androidx.credentials;

public abstract class Credential {
    private final String tipo;

    Credential(String tipo) { this.tipo = tipo; }

    public String getType() { return tipo; }
}
