package club.mimeren.ronquino;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;

/** «No molestar», WiFi y audio para la noche: al ponerlos se guarda lo que había y
 *  al terminar se devuelve. Solo se quitan el «No molestar» y el WiFi que tocó la app.
 *
 *  Para tocar el «No molestar» hace falta el acceso especial a la política de
 *  notificaciones (lo da Ajustes). */
final class Modos {
    private Modos() {}

    /**
     * The mere presence of DND_PREVIO means the app has touched DND. Its value is the filter that
     * was in place before.
     */
    private static final String PREFS = "modos", DND_PREVIO = "dndPrevio";

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
    private static NotificationManager nm(Context c) { return c.getSystemService(NotificationManager.class); }

    /** ¿Tenemos el acceso especial? Sin él no podemos tocar el DND. */
    static boolean dndAcceso(Context c) { return nm(c).isNotificationPolicyAccessGranted(); }

    /** ¿Está activo ahora mismo el «No molestar» de Android? (da igual quién lo puso). */
    static boolean dndActivo(Context c) {
        int f = nm(c).getCurrentInterruptionFilter();
        // Any filter other than ALL counts as active. UNKNOWN is excluded as well.
        return f != NotificationManager.INTERRUPTION_FILTER_ALL
            && f != NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
    }

    /** ¿Hay un «No molestar» que se puso la app y aún no se ha quitado? */
    static boolean dndMio(Context c) {
        // Counts as the app's own only if the filter saved beforehand was ALL (nothing was on) and
        // DND is still active.
        return prefs(c).getInt(DND_PREVIO, -1) == NotificationManager.INTERRUPTION_FILTER_ALL
                && dndActivo(c);
    }

    /** Pone el «No molestar» (modo prioridad) guardando lo que había.
     *  Devuelve "ok", "sin-permiso" o "error". */
    static String ponerDnd(Context c) {
        if (!dndAcceso(c)) return "sin-permiso";
        try {
            NotificationManager mgr = nm(c);
            int actual = mgr.getCurrentInterruptionFilter();
            // Saved only on the first call, so a repeat call never overwrites the user's original
            // filter with the app's PRIORITY.
            if (!prefs(c).contains(DND_PREVIO)) prefs(c).edit().putInt(DND_PREVIO, actual).apply();
            // If the user already had DND on, nothing is changed and no notice or alarm is set.
            // The saved value is then not ALL, so quitarDnd() writes nothing, even if the user
            // changed DND in the meantime.
            if (actual == NotificationManager.INTERRUPTION_FILTER_ALL) {
                mgr.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                aviso(c, true);
                seguridad(c, true);   // salvavidas: alarma a las 13 h
            }
            return "ok";
        } catch (RuntimeException e) { return "error"; }
    }

    /** Quita el «No molestar» y devuelve el filtro que había antes. */
    static void quitarDnd(Context c) {
        SharedPreferences p = prefs(c);
        // Nothing saved means the app never touched DND, so the user's filter is left alone.
        if (!p.contains(DND_PREVIO)) return;
        int previo = p.getInt(DND_PREVIO, NotificationManager.INTERRUPTION_FILTER_ALL);
        // Removed before restoring, so a second call is a no-op even if the restore below throws.
        p.edit().remove(DND_PREVIO).apply();
        aviso(c, false);
        seguridad(c, false);
        try {
            NotificationManager mgr = nm(c);
            // Writes only with access still granted, a previous filter of ALL (the app put DND),
            // and a current filter that differs.
            if (dndAcceso(c) && previo == NotificationManager.INTERRUPTION_FILTER_ALL
                    && mgr.getCurrentInterruptionFilter() != previo) {
                mgr.setInterruptionFilter(previo);
            }
        } catch (RuntimeException ignorar) {}
    }

    /** Salvavidas del «No molestar»: una alarma (acción SEGURIDAD) 13 h después de
     *  ponerlo. Al quitarlo se cancela. */
    private static void seguridad(Context c, boolean poner) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        // Request codes 900010/900011/900012 keep these PendingIntents apart. Cancel matches the
        // same action and code.
        PendingIntent pi = PendingIntent.getBroadcast(c, 900010,
                new Intent(c, AlarmaReceiver.class).setAction("SEGURIDAD"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Always cancelled first, so at most one safety alarm exists and each call reschedules
        // from now.
        am.cancel(pi);
        if (!poner) return;
        // 13 × 60 × 60 × 1000 = 46,800,000 ms.
        long cuando = System.currentTimeMillis() + 13 * 60 * 60 * 1000L;
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cuando, pi);
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cuando, pi);   // sin el permiso de alarmas exactas
        }
    }

    /** El cartel del «No molestar» puesto por la app. */
    private static final int NOTIF_DND = 9;
    /** Canal del aviso (IMPORTANCE_LOW: un cartel silencioso). */
    private static final String CANAL = "modos";

    private static void aviso(Context c, boolean poner) {
        NotificationManager mgr = nm(c);
        // Removing the notice needs no channel.
        if (!poner) { mgr.cancel(NOTIF_DND); return; }
        try {
            // Creating an existing channel id again does nothing, so this is safe on every call.
            mgr.createNotificationChannel(
                    new NotificationChannel(CANAL, "«No molestar» de la noche", NotificationManager.IMPORTANCE_LOW));
            PendingIntent quitar = PendingIntent.getBroadcast(c, 900011,
                    new Intent(c, AlarmaReceiver.class).setAction("QUITAR_DND"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent abrir = PendingIntent.getActivity(c, 900012,
                    new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
            mgr.notify(NOTIF_DND, new Notification.Builder(c, CANAL)
                    .setSmallIcon(R.drawable.ic_stat_luna)
                    .setContentTitle("🌙 «No molestar» puesto por Amable Sleep")
                    .setContentText("Las llamadas no suenan. Se quita al terminar la noche.")
                    .setContentIntent(abrir)
                    .addAction(new Notification.Action.Builder(null, "Quitarlo ya", quitar).build())
                    .setOngoing(true).build());
        } catch (RuntimeException ignorar) {
        }
    }

    /** Apaga el WiFi (solo por debajo de Android 10) y apunta que fue la app, para
     *  poder volver a encenderlo después. */
    static boolean apagarWifi(Context c) {
        if (!wifiDirecto()) return false;
        WifiManager wm = wm(c);
        if (wm == null || !wm.isWifiEnabled()) return false;
        // If the switch is refused, no flag is stored, so encenderWifi() will not touch the WiFi
        // later.
        if (!wm.setWifiEnabled(false)) return false;
        // The flag is set only when this call itself turned WiFi off.
        prefs(c).edit().putBoolean(WIFI_APAGADO, true).apply();
        return true;
    }

    private static final String WIFI_APAGADO = "wifiApagado";

    /** ¿Hemos sido nosotros quien ha apagado el WiFi? Es lo que autoriza a encenderlo. */
    static boolean wifiMio(Context c) { return prefs(c).getBoolean(WIFI_APAGADO, false); }

    /** Enciende el WiFi solo si lo apagamos nosotros. */
    static void encenderWifi(Context c) {
        if (!wifiMio(c)) return;
        // The flag is consumed before switching on, so the app gets one attempt even if it fails.
        prefs(c).edit().remove(WIFI_APAGADO).apply();
        WifiManager wm = wm(c);
        if (wm == null) return;
        // From Android 10 on, only the flag is cleared and the WiFi is not touched.
        try { if (wifiDirecto()) wm.setWifiEnabled(true); }
        catch (RuntimeException ignorar) {}
    }

    private static WifiManager wm(Context c) {
        // applicationContext: el WifiManager no debe sacarse de una Activity.
        return (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** ¿Hay WiFi ahora mismo? */
    static boolean wifiEncendido(Context c) {
        WifiManager wm = wm(c);
        return wm != null && wm.isWifiEnabled();
    }

    /** Solo por debajo de Android 10 puede una app apagar y encender el WiFi. */
    static boolean wifiDirecto() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q; }

    /** Devuelve la comunicación al móvil: suelta el dispositivo de comunicación y
     *  apaga el SCO de Bluetooth. */
    static void micMovil(Context c) {
        try {
            AudioManager am = c.getSystemService(AudioManager.class);
            // clearCommunicationDevice() exists only from API 31.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice();
            if (am.isBluetoothScoOn()) {
                am.stopBluetoothSco();
                am.setBluetoothScoOn(false);
            }
        } catch (RuntimeException ignorar) {}
    }

    /** Saca el audio del modo comunicación si sigue en él. */
    static void audioNormal(Context c) {
        try {
            AudioManager am = c.getSystemService(AudioManager.class);
            // Only MODE_IN_COMMUNICATION is reset. Any other mode is left as it is.
            if (am.getMode() == AudioManager.MODE_IN_COMMUNICATION) am.setMode(AudioManager.MODE_NORMAL);
        } catch (RuntimeException ignorar) {}
    }

    // Devolver lo prestado, siempre: se va el «No molestar», se re-enciende el WiFi si lo
    // apagó la app y el audio vuelve al modo normal. Una sola puerta.
    static void restaurar(Context c) {
        // Each step catches its own errors, so one failing does not stop the rest.
        quitarDnd(c);
        encenderWifi(c);
        audioNormal(c);
    }

    /** ¿Hay algo para devolver? */
    static boolean pendiente(Context c) { return prefs(c).contains(DND_PREVIO) || wifiMio(c); }

    /** ¿La comunicación va por un auricular Bluetooth (SCO o BLE)? */
    static boolean micBluetooth(Context c) {
        try {
            AudioManager am = c.getSystemService(AudioManager.class);
            if (am.isBluetoothScoOn()) return true;
            // Below API 31, only SCO is checked, so a BLE headset there reads as false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo dev = am.getCommunicationDevice();
                if (dev == null) return false;
                return dev.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || dev.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET;
            }
            return false;
        } catch (RuntimeException e) { return false; }
    }
}
