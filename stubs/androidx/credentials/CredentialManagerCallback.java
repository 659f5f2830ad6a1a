// Sustituto (stand-in) de androidx.credentials: la respuesta de getCredentialAsync.
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R resultado);
    void onError(E e);
}
