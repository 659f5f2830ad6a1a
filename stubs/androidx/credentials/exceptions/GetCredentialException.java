// Sustituto (stand-in) de androidx.credentials: no se pudo obtener la credencial.
package androidx.credentials.exceptions;

/**
 * Concrete here; the real exception is abstract.
 */
public class GetCredentialException extends Exception {
    public GetCredentialException(String mensaje) { super(mensaje); }
}
