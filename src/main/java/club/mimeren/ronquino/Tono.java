package club.mimeren.ronquino;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/** Tono de 19 kHz en bucle por el altavoz del móvil, con volumen propio que empieza
 *  en cero y sube poco a poco hasta VOL mientras la pista sale por el altavoz.
 *  Con auriculares se suelta la pista y no se recrea hasta que se quiten (antes de
 *  Android 13, siempre que haya auriculares). */
final class Tono {
    private Tono() {}

    private static final int HZ = 48000;
    private static final float VOL = 0.30f;               // volumen máximo de la pista
    // 0,1 s de muestra, repetida en bucle: un número entero de ciclos, así el bucle no salta.
    private static final int MUESTRAS = 4800;

    /**
     * The application context, so the static field never holds an Activity.
     */
    private static Context app;
    private static AudioTrack pista;
    private static float vol;                 // el volumen que aplicamos ahora (0 → crece)
    private static boolean querido;           // lo queremos en marcha (hasta quitar())
    private static boolean soltadaPorAuriculares;  // no se recrea hasta quitarlos
    /**
     * vigila runs on the main looper. poner/quitar/vigila share the class lock.
     */
    private static final Handler hilo = new Handler(Looper.getMainLooper());
    private static final Runnable vigia = Tono::vigila;

    /** Lo pide. Con auriculares no se crea aún (lo hará vigila() cuando se pueda).
     *  Devuelve false solo si podía sonar y no se pudo crear la pista. */
    static synchronized boolean poner(Context c) {
        // Already wanted: no second track and no second vigia loop.
        if (querido) return true;
        app = c.getApplicationContext(); soltadaPorAuriculares = false;
        // If sound is possible now and creation fails, querido stays false, so a later poner() can
        // retry. With headsets, no track is made yet and vigila() creates it later.
        if (seguro(Aviso.auriculares(app)) && !crear()) return false;
        querido = true;
        hilo.postDelayed(vigia, 300); return true;
    }

    /** Lo quita del todo. */
    static synchronized void quitar() {
        querido = false;
        // Stops the loop. vigila() also returns at once while querido is false.
        hilo.removeCallbacks(vigia);
        soltar();
    }

    /** ¿Se puede sonar? Sin auriculares sí; con ellos solo desde Android 13 y si no
     *  se soltó ya por ellos. */
    private static boolean seguro(boolean auriculares) {
        // Example: API 32 with headsets gives false every time. API 33 with headsets gives true
        // until the track has been dropped once for them.
        return !auriculares || (Build.VERSION.SDK_INT >= 33 && !soltadaPorAuriculares);
    }

    /** Crea la pista por el altavoz del móvil, muda y en bucle. false si no hay
     *  altavoz o falla. */
    private static boolean crear() {
        AudioTrack nueva = null;
        try {
            AudioManager am = app.getSystemService(AudioManager.class);
            AudioDeviceInfo altavoz = null;
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                // If several built-in speakers are listed, the last one is used.
                if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) altavoz = d;
            }
            if (altavoz == null) return false;                          // sin altavoz: nada
            short[] onda = new short[MUESTRAS];
            for (int i = 0; i < MUESTRAS; i++)
                onda[i] = (short) (Math.sin(2 * Math.PI * 19000.0 * i / HZ) * 32767);
            nueva = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                            .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(HZ)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STATIC)            // cabe entero: en bucle, sin cortes
                    .setBufferSizeInBytes(MUESTRAS * 2)
                    .build();
            nueva.setVolume(0f);              // mudo; vigila() sube el volumen
            nueva.setPreferredDevice(altavoz);
            nueva.write(onda, 0, onda.length);
            nueva.setLoopPoints(0, onda.length, -1);            // bucle infinito
            // A routing change runs vigila() through the main handler right away, without waiting
            // for the next tick.
            nueva.addOnRoutingChangedListener((AudioTrack.OnRoutingChangedListener) r -> vigila(), hilo);
            nueva.play();
            pista = nueva;
            // Each new track restarts the ramp from zero.
            vol = 0f;
            return true;
        } catch (RuntimeException e) {
            if (nueva != null) nueva.release();   // la pista que no llegó a sonar se suelta
            return false;
        }
    }

    private static void soltar() {
        if (pista == null) return;
        // Muted before stop; release() runs even if stop() throws.
        try { pista.setVolume(0); pista.stop(); } catch (RuntimeException ignorar) {}
        pista.release();
        pista = null;
    }

    /** Cada segundo (cada 50 ms mientras sube el volumen): suelta la pista si hay
     *  auriculares, la recrea si se puede y ajusta el volumen. */
    private static synchronized void vigila() {
        if (!querido) return;
        boolean conAuriculares = Aviso.auriculares(app);
        if (!conAuriculares) soltadaPorAuriculares = false;   // sin auriculares vuelve a poder
        // Before Android 13, mediaEnAuricular() is always false, so any headset drops the track
        // and soltadaPorAuriculares blocks recreating it until they are gone.
        if (pista != null && conAuriculares && !mediaEnAuricular()) {
            soltadaPorAuriculares = true; soltar();
        }
        if (pista == null && seguro(conAuriculares)) crear();
        // El volumen solo crece mientras sale por el altavoz; si no, vuelve a 0.
        if (pista != null)
            try {
                // Ramp: +0.02 per 50 ms tick, so 0 → 0.30 takes 15 ticks (about 0.75 s). Any tick
                // off the speaker resets it to 0.
                vol = enAltavoz() ? Math.min(VOL, vol + 0.020f) : 0f;
                pista.setVolume(vol);
            } catch (RuntimeException e) {
            }
        // Cleared before posting, so calls from the routing listener do not stack extra loops.
        hilo.removeCallbacks(vigia);
        // Fast ticks only while ramping. At 0 (off the speaker) or at VOL, checks happen every
        // second.
        boolean subiendo = (pista != null && vol > 0 && vol < VOL);
        hilo.postDelayed(vigia, subiendo ? 50 : 1000);
    }

    /** ¿La pista sale ahora por el altavoz del móvil? */
    static synchronized boolean enAltavoz() {
        try { AudioDeviceInfo d = pista == null ? null : pista.getRoutedDevice();
              return d != null && d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER; }
        catch (RuntimeException e) { return false; }
    }

    /** ¿La música va a algún dispositivo que no es el altavoz? (Android 13+; antes, false). */
    private static boolean mediaEnAuricular() {
        // getAudioDevicesForAttributes exists only from API 33.
        if (Build.VERSION.SDK_INT < 33) return false;
        try {
            AudioAttributes media = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA).build();
            for (AudioDeviceInfo d : app.getSystemService(AudioManager.class)
                    .getAudioDevicesForAttributes(media)) {
                if (d.getType() != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return true;
            }
        } catch (RuntimeException ignorar) {}
        return false;
    }
}
