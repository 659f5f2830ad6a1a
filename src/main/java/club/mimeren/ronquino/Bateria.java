package club.mimeren.ronquino;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** Nivel de batería de los auriculares Bluetooth conectados.
 *  Solo aparece si el auricular lo comparte: unos sí, otros no. */
final class Bateria {
    /**
     * Kept apart from -1 so callers can tell a missing permission from a headset that reports
     * nothing.
     */
    static final int SIN_PERMISO = -2;

    private Bateria() {}

    /** En Android 12+ hace falta permiso para hablar con Bluetooth. */
    static boolean permiso(Context c) {
        // BLUETOOTH_CONNECT is only a runtime permission from API 31, so older versions pass
        // without a check.
        return Build.VERSION.SDK_INT < 31
                || c.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /** 0..100, -1 = no lo reporta (o no hay auriculares), SIN_PERMISO = falta el permiso.
     *  Se lee por reflexión: isConnected() y getBatteryLevel() están ocultos en el SDK
     *  y el compilador no deja llamarlos. */
    static int auriculares(Context c) {
        if (!permiso(c)) return SIN_PERMISO;
        try {
            BluetoothManager bm = c.getSystemService(BluetoothManager.class);
            BluetoothAdapter a = bm == null ? null : bm.getAdapter();
            if (a == null || !a.isEnabled()) return -1;
            for (BluetoothDevice d : a.getBondedDevices()) {
                // Boolean.TRUE.equals also covers a null or non-Boolean result without unboxing.
                if (!Boolean.TRUE.equals(d.getClass().getMethod("isConnected").invoke(d))) continue;
                Object pct = d.getClass().getMethod("getBatteryLevel").invoke(d);
                // Negative levels are skipped, so a second connected device still gets a chance to
                // report.
                if (pct instanceof Integer && (int) pct >= 0) return (int) pct;
            }
        } catch (Exception ignorar) {}
        // Reached when no connected device reports a level, or when any reflective call throws.
        return -1;
    }
}
