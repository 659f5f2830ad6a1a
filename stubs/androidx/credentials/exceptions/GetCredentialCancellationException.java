// Sustituto (stand-in) de androidx.credentials: el usuario cerró el selector.
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String mensaje) { super(mensaje); }
}
