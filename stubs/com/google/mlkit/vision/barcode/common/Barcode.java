// Sustituto (stand-in) del código leído por el escáner de Google: solo su valor en bruto.
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    private final String valor;

    public Barcode(String valor) { this.valor = valor; }

    public String getRawValue() { return valor; }
}
