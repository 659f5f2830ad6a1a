package club.mimeren.ronquino;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

/** Avisos por voz del sistema: por los auriculares, subiendo el volumen mientras habla
 *  y devolviéndolo al de antes al terminar. */
final class Aviso {
    private static TextToSpeech tts;
    private static boolean listo;
    private static Context app;
    private static String pendiente;
    private static float velPendiente = 1f;
    private static int volAntes = -1;  // volumen previo a subirlo; -1 = no se tocó

    private Aviso() {}

    /** Inicializa (una vez) el motor de voz del sistema. */
    static void preparar(Context c) {
        // The guard is tts being set, not listo, so calls before the init callback never create a
        // second engine.
        if (tts != null) return;
        app = c.getApplicationContext();
        tts = new TextToSpeech(app, status -> {
            listo = status == TextToSpeech.SUCCESS;
            if (listo) {
                ponerIdioma();
                // Al acabar un aviso se devuelve el volumen.
                tts.setOnUtteranceProgressListener(new android.speech.tts.UtteranceProgressListener() {
                    @Override public void onStart(String utt) {}
                    @Override public void onDone(String utt) {
                        // Only "aviso" utterances restore the volume; "luna" ones never raised it.
                        if ("aviso".equals(utt)) bajarVolumen();
                    }
                    @Override public void onError(String utt) {
                        if ("aviso".equals(utt)) bajarVolumen();
                    }
                });
                tts.setAudioAttributes(new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                // Only the last text queued before the engine was ready is spoken, always under
                // the "aviso" id; bajarVolumen() then does nothing unless decir() raised the
                // volume.
                if (pendiente != null) { tts.setSpeechRate(velPendiente); tts.speak(pendiente, TextToSpeech.QUEUE_FLUSH, null, "aviso"); pendiente = null; velPendiente = 1f; }
            }
        });
    }

    /** Cambia el idioma de la app y, si el motor está listo, el de la voz. */
    static void idioma(Context c, String l) {
        I18n.set(c, l);
        // Before the engine is ready, the init callback applies the language through
        // ponerIdioma().
        if (tts == null || !listo) return;
        ponerIdioma();
    }

    private static void ponerIdioma() {
        String l = app != null ? I18n.lang(app) : "es";
        tts.setLanguage(I18n.locale(l));
        mejorVoz(l);
    }

    /** Elige la voz instalada del idioma con mejor calidad, penalizando las que piden red
     *  y prefiriendo las del país. */
    private static void mejorVoz(String lang) {
        String pais = I18n.locale(lang).getCountry();
        try {
            Voice mejor = null;
            int mejorPuntos = Integer.MIN_VALUE;
            for (Voice v : tts.getVoices()) {
                if (v.getLocale() == null || !lang.equals(v.getLocale().getLanguage())) continue;
                // Las voces sin instalar también salen en la lista.
                if (v.getFeatures() != null && v.getFeatures().contains("notInstalled")) continue;
                // A high-quality local voice from the country scores 400 + 20 = 420; a very-high
                // one needing the network scores 500 − 50 + 20 = 470 and still wins.
                int p = v.getQuality() + (v.isNetworkConnectionRequired() ? -50 : 0)
                        + (pais.equals(v.getLocale().getCountry()) ? 20 : 0);
                // Ties keep the first voice listed.
                if (p > mejorPuntos) { mejorPuntos = p; mejor = v; }
            }
            if (mejor != null) tts.setVoice(mejor);
        } catch (RuntimeException ignored) {}  // se queda la voz del idioma
    }

    /** Auriculares conectados (cable, USB, Bluetooth o audífono). */
    static boolean auriculares(Context c) {
        android.media.AudioDeviceInfo[] disp = c.getSystemService(android.media.AudioManager.class)
                .getDevices(android.media.AudioManager.GET_DEVICES_OUTPUTS);
        for (android.media.AudioDeviceInfo dev : disp) {
            switch (dev.getType()) {
                case android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                case android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                case android.media.AudioDeviceInfo.TYPE_USB_HEADSET:
                case android.media.AudioDeviceInfo.TYPE_HEARING_AID:
                case android.media.AudioDeviceInfo.TYPE_BLE_HEADSET: return true;
            }
        }
        return false;
    }

    /** Lo dice sin tocar el volumen. */
    static void hablar(Context c, String texto) {
        preparar(c);
        bajarVolumen();   // corta el aviso que hubiera (QUEUE_FLUSH), que ya no llega a onDone
        // Unlike decir(), this does not check for headphones.
        if (listo) { tts.setSpeechRate(1f); tts.setPitch(1f); tts.speak(texto, TextToSpeech.QUEUE_FLUSH, null, "luna"); }
        else pendiente = texto;
    }

    /** {@link #hablar} a la velocidad dada, con el tono algo más grave si es lenta. */
    static void hablarVel(Context c, String texto, float vel) {
        preparar(c);
        bajarVolumen();   // como en hablar()
        if (listo) { tts.setSpeechRate(vel); tts.setPitch(vel < 1f ? 0.95f : 1f); tts.speak(texto, TextToSpeech.QUEUE_FLUSH, null, "luna"); }
        else { pendiente = texto; velPendiente = vel; }
    }

    static void callar() {
        if (tts != null) tts.stop();
        pendiente = null;
        bajarVolumen();   // el aviso cortado ya no llega a onDone
    }

    /** Sube la música al 60 % si estaba por debajo, guardando el volumen previo. */
    private static void subirVolumen(Context c) {
        try {
            android.media.AudioManager am = c.getSystemService(android.media.AudioManager.class);
            int max = am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
            int ahora = am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
            // With max 15, the target is 9; at 9 or above nothing changes.
            int tope = (int) Math.floor(max * 0.6);
            if (ahora < tope) {
                if (volAntes < 0) volAntes = ahora;  // el de verdad, no uno a medio subir
                // Flags 0: no volume panel is shown.
                am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, tope, 0);
            }
        } catch (RuntimeException ignored) {}  // el sistema no deja cambiar el volumen
    }

    private static void bajarVolumen() {
        // Nothing to restore if decir() never raised it.
        if (volAntes < 0 || app == null) return;
        try { app.getSystemService(android.media.AudioManager.class)
                .setStreamVolume(android.media.AudioManager.STREAM_MUSIC, volAntes, 0); }
        catch (RuntimeException ignored) {}
        volAntes = -1;
    }

    /** Dice el aviso por los auriculares; devuelve false si no hay auriculares conectados. */
    static boolean decir(Context c, String texto) { return decir(c, texto, 1f, 1f); }

    /** Como {@link #decir}, más despacio y algo más grave. */
    static boolean decirDespacio(Context c, String texto) { return decir(c, texto, 0.8f, 0.95f); }

    private static boolean decir(Context c, String texto, float vel, float tono) {
        // Without headphones it returns before touching the engine or the volume.
        if (!auriculares(c)) return false;
        preparar(c);
        // The volume goes up even if the engine isn't ready; it comes back down when the queued
        // "aviso" ends.
        subirVolumen(c);
        if (listo) { tts.setSpeechRate(vel); tts.setPitch(tono); tts.speak(texto, TextToSpeech.QUEUE_FLUSH, null, "aviso"); }
        else pendiente = texto;  // el motor no ha arrancado: sale en cuanto esté listo
        return true;
    }
}
