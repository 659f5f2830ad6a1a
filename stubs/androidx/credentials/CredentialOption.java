// Sustituto (stand-in) de androidx.credentials: una opción de la petición de credenciales.
package androidx.credentials;

public abstract class CredentialOption {}
