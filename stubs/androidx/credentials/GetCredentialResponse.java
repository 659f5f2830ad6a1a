// Sustituto (stand-in) de androidx.credentials: la credencial elegida.
package androidx.credentials;

public final class GetCredentialResponse {
    private final Credential credencial;

    public GetCredentialResponse(Credential credencial) { this.credencial = credencial; }

    public Credential getCredential() { return credencial; }
}
