// Sustituto (stand-in) de la Task de Google Play services: solo lo que llama la app.
// La tarea nace ya resuelta; cada oyente que le toca se avisa en el hilo principal.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Always resolved at construction, so no listener ever waits; the real Task is abstract and can
 * complete later.
 */
public class Task<T> {
    public interface OnSuccessListener<T> { void onSuccess(T resultado); }
    public interface OnCanceledListener { void onCanceled(); }
    public interface OnFailureListener { void onFailure(Exception e); }

    private final T resultado;
    private final Exception fallo;
    private final boolean cancelada;
    private final Handler principal = new Handler(Looper.getMainLooper());

    /** Resuelta con un resultado, con un fallo o cancelada. */
    public Task(T resultado, Exception fallo, boolean cancelada) {
        this.resultado = resultado;
        this.fallo = fallo;
        this.cancelada = cancelada;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> oyente) {
        if (!cancelada && fallo == null) principal.post(() -> oyente.onSuccess(resultado));
        return this;
    }

    public Task<T> addOnCanceledListener(OnCanceledListener oyente) {
        if (cancelada) principal.post(oyente::onCanceled);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener oyente) {
        if (fallo != null) principal.post(() -> oyente.onFailure(fallo));
        return this;
    }
}
