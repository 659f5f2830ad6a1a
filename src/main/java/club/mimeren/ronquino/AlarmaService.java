/*
 * Plays an alarm as a foreground service. onStartCommand either handles a notification action
 * (APAGAR, DESACTIVAR, DISCRETO, POSPONER) or, on a ringing start, copies the intent extras into
 * static fields, posts a full-screen notification, takes a partial wake lock and starts looped
 * playback. While the player exists, a runnable reposts itself every 200 ms and sets the volume
 * from the elapsed time through a logarithmic curve, held low while bajoHasta lies in the future.
 * The static fields outlive a single start, so POSPONER reuses the tone, rise and challenge of the
 * last ringing start. parar undoes the steps: volume loop, player, wake lock, activity, foreground
 * state.
 */
package club.mimeren.ronquino;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/** Servicio de primer plano: reproduce la alarma (sube de volumen) y muestra su notificación. */
public class AlarmaService extends Service {
    /**
     * The same id is used when the channel is created and when the notification is built, so the
     * two must stay in step.
     */
    private static final String CANAL = "alarma";
    /** Segundos de subida (0 = sin subida). */
    static int subActual = 120;
    /** Tono de la alarma en curso. */
    static String tonoActual = "amanecer";
    /** Reto para apagar en esta alarma. */
    static String retoActual = "";
    /** Código que esta alarma pide para apagar. */
    static String codActual = "";
    /** true mientras la alarma está pospuesta. */
    static volatile boolean pospuesta = false;
    /** Hasta este instante los pasos de la subida mantienen el volumen bajo. */
    static volatile long bajoHasta = 0;
    /** true mientras la alarma está sonando (para la ruta "discreto"). */
    static volatile boolean sonando = false;

    /**
     * Created once per ringing and released in parar; null means no lock is held.
     */
    private PowerManager.WakeLock cpu;
    private MediaPlayer mp;
    /**
     * Time playback began, the base for the volume rise.
     */
    private long t0;
    private final Handler h = new Handler(Looper.getMainLooper());
    private final Runnable subir = new Runnable() {
        @Override
        public void run() {
            if (mp == null) return;
            // With subActual 120 and 60 s elapsed, the fraction is 0.5 and ganancia gives about
            // 0.056. From 120 s on, the fraction is clamped to 1 and the volume is 1. With
            // subActual 0, the volume is 1 at once.
            float f = ganancia(subActual > 0
                    ? Math.min(1f, (System.currentTimeMillis() - t0) / (subActual * 1000f))
                    : 1f);
            // Mientras dure el aviso, el volumen no pasa de 0.08.
            float g = System.currentTimeMillis() < bajoHasta ? Math.min(f, 0.08f) : f;
            // The player may be in a state that rejects setVolume; the loop still continues.
            try { mp.setVolume(g, g); } catch (IllegalStateException ignored) {}
            // The loop keeps running until parar removes it or mp becomes null.
            h.postDelayed(this, 200);
        }
    };

    /** Un aviso baja el volumen unos segundos; la subida lo retoma. */
    static void bajar(int seg) {
        // Multiplying by 1000L keeps the product in long, so large values of seg cannot overflow
        // an int.
        bajoHasta = System.currentTimeMillis() + seg * 1000L;
    }

    @Override
    public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the intent is null, the action is null and no action branch matches. The ringing path
        // then runs with the previous static values, because copying the extras is skipped.
        final String accion = intent != null ? intent.getAction() : null;
        if ("APAGAR".equals(accion)) {
            pospuesta = false;
            // Resetting the snooze count lets the next alarm offer the full set of snooze options
            // again.
            Alarmas.olvidarPospuestas(this);
            parar();
            return START_NOT_STICKY;
        }
        if ("DESACTIVAR".equals(accion)) {
            pospuesta = false;
            Alarmas.olvidarPospuestas(this);
            SharedPreferences p = getSharedPreferences(Alarmas.PREFS, MODE_PRIVATE);
            // Set at ring time by the ringing path below; 0 means no origin was recorded.
            int c = p.getInt("origen", 0);
            // The nap and snooze alarms use fixed ids outside the list, so only list alarms are
            // turned off.
            if (c != 0 && c != Alarmas.ID_SIESTA && c != Alarmas.ID_POSPUESTA) {
                // Una alarma de la lista: desactivarla del todo
                Alarmas.desactivar(this, c);
            }
            parar();
            return START_NOT_STICKY;
        }
        if ("DISCRETO".equals(accion)) {
            discreto();
            return START_NOT_STICKY;
        }
        if ("POSPONER".equals(accion)) {
            // After two snoozes within two hours there are no options left. The request is dropped
            // and the alarm keeps ringing.
            if (Alarmas.opcionesPosponer(this).length == 0) return START_NOT_STICKY; // límite alcanzado
            pospuesta = true;
            Alarmas.posponer(this, tonoActual, subActual,
                    intent.getIntExtra("min", 5), retoActual, codActual);
            parar(false);  // no cerrar la actividad
            return START_NOT_STICKY;
        }
        if (intent != null) {
            tonoActual = intent.getStringExtra("tono") != null ? intent.getStringExtra("tono") : "amanecer";
            subActual = intent.getIntExtra("sub", 120);
            retoActual = intent.getStringExtra("reto") != null ? intent.getStringExtra("reto") : "";
            codActual = intent.getStringExtra("cod") != null ? intent.getStringExtra("cod") : "";
            // Sin código guardado, el reto de código pasa a ser el de cuentas
            if ("codigo".equals(retoActual) && codActual.isEmpty()) retoActual = "cuentas";
            int origen = intent.getIntExtra("codigo", 0);
            // A snoozed ring arrives with ID_POSPUESTA, so origen is not overwritten. DESACTIVAR
            // after a snooze therefore still turns off the original list alarm.
            if (origen != 0 && origen != Alarmas.ID_POSPUESTA) {
                getSharedPreferences(Alarmas.PREFS, MODE_PRIVATE).edit().putInt("origen", origen).apply();
            }
            // Clears the low-volume window and the snooze flag left by any earlier ring.
            bajoHasta = 0;
            pospuesta = false;
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel ch = new NotificationChannel(CANAL, "Alarmas",
                NotificationManager.IMPORTANCE_HIGH);
        // The channel has no sound of its own, so it does not play over the rising player.
        ch.setSound(null, null);  // el sonido lo pone el MediaPlayer
        nm.createNotificationChannel(ch);

        // Request code 2 is shared with discreto, and FLAG_UPDATE_CURRENT updates that same
        // PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this, 2,
                new Intent(this, AlarmaActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder nb = new Notification.Builder(this, CANAL)
                .setSmallIcon(R.drawable.ic_stat_luna)
                .setContentTitle(I18n.t(this, "☀️ ¡Buenos días!", "☀️ Good morning!", "☀️ Bom dia!"))
                .setContentText(I18n.t(this, "Amable Sleep · alarma", "Amable Sleep · alarm", "Amable Sleep · alarme"))
                .setCategory(Notification.CATEGORY_ALARM)
                .setFullScreenIntent(pi, true)
                .setContentIntent(pi)
                .setOngoing(true);
        acciones(nb);
        Notification n = nb.build();

        try {
            // From Android Q the foreground type is passed. If the call is refused, the service
            // stops before any sound plays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(7, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else
                startForeground(7, n);
        } catch (RuntimeException e) {
            // El sistema no permitió pasar a primer plano.
            stopSelf();
            return START_NOT_STICKY;
        }

        // Acquired only once per ringing. The timeout of 30·60·1000 = 1,800,000 ms releases the
        // lock even if parar is never reached.
        if (cpu == null) {
            PowerManager pm = getSystemService(PowerManager.class);
            cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ronquino:alarma");
            cpu.acquire(30 * 60 * 1000L);  // salvaguarda: 30 min máximo
        }
        // sonar returns early when a player already exists, so a repeated start only refreshes the
        // notification and the activity.
        sonar();
        try { startActivity(new Intent(this, AlarmaActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (RuntimeException ignored) {}  // en ese caso valen la notificación y la pantalla completa
        return START_NOT_STICKY;
    }

    /** Pasa el aviso a un canal de baja prioridad, sin pantalla completa. */
    private void discreto() {
        // Posting a notification after parar would leave an ongoing notice with nothing playing.
        if (!sonando) return;  // ya no suena: no resucitar la notificación
        NotificationManager nm = getSystemService(NotificationManager.class);
        // This low-importance channel has no full-screen intent. Notifying with id 7 replaces the
        // foreground notification.
        nm.createNotificationChannel(new NotificationChannel("alarma_baja",
                "Alarma sonando", NotificationManager.IMPORTANCE_LOW));
        PendingIntent pi = PendingIntent.getActivity(this, 2,
                new Intent(this, AlarmaActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder nb = new Notification.Builder(this, "alarma_baja")
                .setSmallIcon(R.drawable.ic_stat_luna)
                .setContentTitle(I18n.t(this, "☀️ ¡Buenos días!", "☀️ Good morning!", "☀️ Bom dia!"))
                .setContentText(I18n.t(this, "Toca para ver la alarma", "Tap to see the alarm", "Toque para ver o alarme"))
                .setCategory(Notification.CATEGORY_ALARM)
                .setContentIntent(pi)
                .setOngoing(true);
        acciones(nb);
        nm.notify(7, nb.build());
    }

    /** Botones de la notificación según el estado de las pospuestas. */
    private void acciones(Notification.Builder nb) {
        // The snooze button offers the smallest option, for example 5 min. The off button appears
        // only when there is no challenge, so an alarm with a challenge can only be turned off
        // from the activity.
        int[] opc = Alarmas.opcionesPosponer(this);
        if (opc.length > 0) {
            nb.addAction(new Notification.Action.Builder(null,
                    I18n.t(this, "Posponer ", "Snooze ", "Soneca ") + opc[0] + " min",
                    accionPI("POSPONER", 3, opc[0])).build());
        }
        if (retoActual.isEmpty()) {
            nb.addAction(new Notification.Action.Builder(null, I18n.t(this, "Apagar", "Turn off", "Desligar"), accionPI("APAGAR", 4, 0)).build());
        }
    }

    private PendingIntent accionPI(String accion, int req, int min) {
        // Request codes 3 and 4 keep the snooze and off PendingIntents apart. FLAG_UPDATE_CURRENT
        // refreshes the min extra on each call.
        return PendingIntent.getService(this, req,
                new Intent(this, AlarmaService.class).setAction(accion).putExtra("min", min),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void sonar() {
        if (mp != null) return;  // ya estaba sonando
        // The tone name is looked up as a raw resource; a lookup result of 0 falls back to
        // amanecer.
        int resId = getResources().getIdentifier(tonoActual, "raw", getPackageName());
        if (resId == 0) resId = getResources().getIdentifier("amanecer", "raw", getPackageName());
        // MediaPlayer (no ToneGenerator) para poder subir el volumen de forma continua.
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mp.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + resId));
            mp.setLooping(true);
            mp.prepare();
            // With a rise, playback starts at ganancia(0) = 10^(−2.5), about 0.0032.
            mp.setVolume(subActual > 0 ? ganancia(0f) : 1f, subActual > 0 ? ganancia(0f) : 1f);
            mp.start();
            sonando = true;
            t0 = System.currentTimeMillis();
            // t0 is set before the first post, so the first step computes a fraction near 0.
            h.post(subir);
        } catch (Exception e) {
            // Any failure while setting up playback stops the service and leaves the foreground
            // state.
            parar();
        }
    }

    /** Curva logarítmica de la subida. */
    static float ganancia(float f) {
        if (f >= 1f) return 1f;
        // The curve maps f = 0 to −50 dB (about 0.0032) and f = 0.5 to −25 dB (about 0.056).
        return (float) Math.pow(10, (-50 + f * 50) / 20.0);  // −50 dB → 0 dB
    }

    void parar() { parar(true); }

    void parar(boolean cerrarActividad) {
        // Removed first, so the loop does not run against a released player.
        h.removeCallbacks(subir);
        if (mp != null) {
            try { mp.stop(); } catch (IllegalStateException ignored) {}
            mp.release();
            mp = null;
        }
        sonando = false;
        if (cpu != null && cpu.isHeld()) cpu.release();
        // Clearing the field lets the next ringing start create a fresh wake lock.
        cpu = null;
        if (cerrarActividad) AlarmaActivity.cerrar();
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Tears down only if a player still exists, so an earlier parar is not repeated.
        if (mp != null) parar();
        super.onDestroy();
    }
}
