package club.mimeren.ronquino;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/** Servicio en primer plano que mantiene viva la noche con la pantalla apagada:
 *  la escucha (tipo micrófono) y el sonido para dormir (tipo reproducción). */
public class NocheService extends Service {

    private static final String CANAL = "noche";
    /**
     * Set by callers before actualizar(). onStartCommand reads them to pick the text and types.
     */
    static volatile boolean escuchando, ruido;   // lo que se ha pedido mantener

    private PowerManager.WakeLock cpu;

    /** ¿Hay algo para mantener despierto? */
    static boolean activo() { return escuchando || ruido; }

    /** Arranca el foreground service si hay algo que mantener despierto, o lo baja si no. */
    static void actualizar(Context c) {
        Intent i = new Intent(c, NocheService.class);
        try {
            // Every call while active reruns onStartCommand, which refreshes the notification and
            // the service types.
            if (activo()) c.startForegroundService(i);
            else c.stopService(i);
        } catch (RuntimeException ignorar) {
        }
    }

    /**
     * startForeground runs before the activo() check. A start from startForegroundService must
     * reach startForeground even when it is about to stop.
     */
    @Override public int onStartCommand(Intent i, int f, int s) {
        NotificationManager mgr = getSystemService(NotificationManager.class);
        mgr.createNotificationChannel(
                new NotificationChannel(CANAL, "Noche en marcha", NotificationManager.IMPORTANCE_LOW));
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking a new one.
        PendingIntent abrir = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(this, CANAL)
                .setSmallIcon(R.drawable.ic_stat_luna)
                .setContentTitle(escuchando ? "Amable Sleep está escuchando" : "Amable Sleep: sonido para dormir")
                .setContentText(escuchando ? "Solo graba cuando suena algo. Toca para volver."
                        : "El sonido sigue con la pantalla apagada. Toca para volver.")
                .setContentIntent(abrir)
                .setOngoing(true)   // no se puede descartar
                .build();
        try {
            // Example types: listening on API 30+ gives MICROPHONE; listening on API 29 gives
            // MEDIA_PLAYBACK; listening plus sound on 30+ gives MICROPHONE|MEDIA_PLAYBACK.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 11+: tipo micrófono mientras se escucha; reproducción si hay sonido o no hay otro tipo.
                int tipos = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && escuchando
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
                if (ruido || tipos == 0) tipos |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
                startForeground(1, n, tipos);
            } else {
                startForeground(1, n);
            }
        } catch (RuntimeException e) {
            // If startForeground is rejected, the service stops instead of running without a
            // notification.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Si ya no queda nada que mantener, se para.
        if (!activo()) { stopSelf(); return START_NOT_STICKY; }
        // Acquired once per service instance. Later starts neither re-acquire it nor extend the 14
        // h (50,400,000 ms) limit.
        if (cpu == null) {
            cpu = getSystemService(PowerManager.class).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "ronquino:noche");
            cpu.acquire(14 * 60 * 60 * 1000L);   // 14 h como máximo
        }
        // START_NOT_STICKY: si el sistema lo mata, no se recrea solo.
        return START_NOT_STICKY;
    }

    // Al quitar la tarea se apaga todo y se devuelve lo prestado.
    @Override public void onTaskRemoved(Intent raiz) {
        // Flags are cleared first, so any later actualizar() sees nothing active.
        escuchando = ruido = false;
        Modos.restaurar(this);
        Tono.quitar();
        stopSelf();
    }

    @Override public void onDestroy() {
        // The lock may already have expired after 14 h. Releasing a lock that is not held throws,
        // hence isHeld().
        if (cpu != null && cpu.isHeld()) cpu.release();
        cpu = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
