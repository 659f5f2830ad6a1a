package club.mimeren.ronquino;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** Luz de la sala (el sensor de luminosidad).
 *  -1 = el móvil no tiene sensor o aún no ha leído. */
final class Luz {
    /**
     * Written by the sensor callback. volatile so other threads read the latest value.
     */
    static volatile float lux = -1f;
    private static SensorEventListener oyente;   // también sirve para saber si ya se escucha
    private Luz() {}

    /** Empieza a leer. lux queda a -1 hasta el primer dato. */
    static void empezar(Context c) {
        // Idempotent: a second call never registers a second listener.
        if (oyente != null) return;
        SensorManager sm = c.getSystemService(SensorManager.class);
        Sensor s = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_LIGHT);
        // oyente stays null here, so a later empezar() looks the sensor up again.
        if (s == null) { lux = -1f; return; }
        oyente = new SensorEventListener() {
            // For TYPE_LIGHT, values[0] is the illuminance in lux.
            @Override public void onSensorChanged(SensorEvent e) { lux = e.values[0]; }
            @Override public void onAccuracyChanged(Sensor so, int i) {}
        };
        sm.registerListener(oyente, s, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /** Para y suelta la escucha. */
    static void parar(Context c) {
        if (oyente == null) return;
        SensorManager sm = c.getSystemService(SensorManager.class);
        if (sm != null) sm.unregisterListener(oyente);
        oyente = null;
        // Reset so a stale reading is not shown after stopping.
        lux = -1f;
    }
}
