// Sustituto (stand-in) del escáner de códigos de Google: en el móvil es la cámara con el
// lector de Play services. Aquí la cámara ve lo que el llamador le pone delante: un código
// (éxito con ese valor) o al usuario echándose atrás (cancelada); sin nada delante, la
// lectura falla y lo dice. Cada lectura se lleva lo que había delante.
package com.google.mlkit.vision.codescanner;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;

public final class GmsBarcodeScanning {
    private static String delante;
    private static boolean atras;

    private GmsBarcodeScanning() {}

    /** Pone un código delante de la cámara. */
    public static void ponerCodigo(String valor) { delante = valor; atras = false; }

    /** El usuario cierra el lector sin leer nada. */
    public static void echarseAtras() { delante = null; atras = true; }

    /**
     * The context is ignored, and startScan resolves at once without the real scanner's camera
     * screen.
     */
    public static GmsBarcodeScanner getClient(Context c) {
        return () -> {
            Task<Barcode> t = atras ? new Task<>(null, null, true)
                    : delante != null ? new Task<>(new Barcode(delante), null, false)
                    : new Task<>(null, new IllegalStateException("La cámara no ve ningún código"), false);
            delante = null;
            atras = false;
            return t;
        };
    }
}
