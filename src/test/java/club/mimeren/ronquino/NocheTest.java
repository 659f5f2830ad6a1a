/*
 * Exercises the bridge methods behind do not disturb, Wi-Fi, night listening, the tone, headphones
 * and speech. Effects are checked through Robolectric shadows of the system services and of the
 * windows, sensors and services the app starts. Several app classes keep static state, so preparar
 * resets it before opening the app again. Fake audio devices from aparato decide routing, and the
 * PistaConDatos shadow lets the tone's track take samples.
 */
package club.mimeren.ronquino;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Trabajos 10 a 15: «No molestar», WiFi, la noche, el tono, auriculares y voz. */
@RunWith(RobolectricTestRunner.class)
public class NocheTest extends Base {
    NotificationManager nm;
    AudioManager au;

    @Before public void preparar() {
        // Lo estático de la app sobrevive entre tests: se deja como al abrirla.
        ReflectionHelpers.setStaticField(Aviso.class, "tts", null);
        ReflectionHelpers.setStaticField(Aviso.class, "listo", false);
        ReflectionHelpers.setStaticField(Aviso.class, "volAntes", -1);
        ReflectionHelpers.setStaticField(Luz.class, "oyente", null);
        Tono.quitar();
        NocheService.escuchando = NocheService.ruido = false;
        nm = app.getSystemService(NotificationManager.class);
        au = app.getSystemService(AudioManager.class);
        // The app is opened only after the reset, so it starts from the cleared static state.
        abrir();
    }

    /**
     * Builds a fake output device of the given AudioDeviceInfo type.
     */
    static AudioDeviceInfo aparato(int tipo) { return AudioDeviceInfoBuilder.newBuilder().setType(tipo).build(); }

    /**
     * Action of the next activity the app started; throws when none was started.
     */
    String abierta() { return shadowOf(app).getNextStartedActivity().getAction(); }

    /**
     * The safety alarm that turning on do not disturb schedules, found by its request code.
     */
    ScheduledAlarm seguridad() { return alarma(900010); }

    @Test public void noMolestarGuardaElFiltroAvisaYLaAccionLoQuita() {
        // Without policy access, setDnd reports sin-permiso and leaves the filter alone.
        assertEquals("sin-permiso", puente.setDnd(true));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        puente.pedirDnd();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, abierta());
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        assertTrue(puente.hasDndAccess());
        long ahora = System.currentTimeMillis();
        assertEquals("ok", puente.setDnd(true));
        // A second call still reports ok.
        assertEquals("ok", puente.setDnd(true));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
        assertTrue(puente.dndActivo());
        assertTrue(puente.dndMio());
        // The safety alarm is expected about 13 hours ahead, within a second.
        assertEquals(ahora + 13 * 3_600_000L, seguridad().triggerAtTime, 1000);
        Notification aviso = shadowOf(nm).getNotification(9);
        assertEquals("Quitarlo ya", aviso.actions[0].title.toString());
        // Firing the notification's first action through the receiver restores all, removes
        // notification 9 and cancels the safety alarm.
        new AlarmaReceiver().onReceive(app, shadowOf(aviso.actions[0].actionIntent).getSavedIntent());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        assertFalse(puente.dndMio());
        assertNull(shadowOf(nm).getNotification(9));
        assertNull(seguridad());
    }

    @Test public void elNoMolestarDelUsuarioNoSeTocaYLaAlarmaDeSeguridadQuitaElDeLaApp() {
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        // The user already chose alarms only, so the app takes no ownership: dndMio stays false
        // and no notice is posted.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
        assertEquals("ok", puente.setDnd(true));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.getCurrentInterruptionFilter());
        assertFalse(puente.dndMio());
        assertNull(shadowOf(nm).getNotification(9));
        assertEquals("ok", puente.setDnd(false));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.getCurrentInterruptionFilter());
        // If the user clears the filter during the night, turning off sets nothing back.
        puente.setDnd(true);
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);   // el usuario lo quita de noche
        puente.setDnd(false);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());

        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        puente.setDnd(true);
        // The safety alarm fires while the app's own filter is on; afterwards the filter is all
        // and nothing stays pending.
        new AlarmaReceiver().onReceive(app, shadowOf(seguridad().operation).getSavedIntent());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        assertFalse(Modos.pendiente(app));
    }

    @Test public void elWifiDeAndroid15VaPorElPanelYElModoAvionSeLee() {
        WifiManager wm = app.getSystemService(WifiManager.class);
        wm.setWifiEnabled(true);
        assertTrue(puente.wifiEncendido());
        // Here wifiDirecto is false, so turning Wi-Fi off opens the Wi-Fi panel and leaves Wi-Fi
        // on.
        assertFalse(puente.wifiDirecto());
        assertEquals("panel", puente.apagarWifi());
        assertEquals(Settings.Panel.ACTION_WIFI, abierta());
        assertTrue(wm.isWifiEnabled());
        assertFalse(puente.wifiMio());
        // Because the app did not turn Wi-Fi off itself, turning it back on opens nothing.
        puente.encenderWifi();
        assertNull(shadowOf(app).getNextStartedActivity());
        puente.abrirPanelWifi();
        assertEquals(Settings.Panel.ACTION_WIFI, abierta());
        assertFalse(puente.modoAvion());
        // Airplane mode is read from Settings.Global.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(puente.modoAvion());
        puente.abrirModoAvion();
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, abierta());
    }

    @Test public void laNocheEscuchaEnPrimerPlanoYAlAcabarLoDevuelveTodo() {
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor luz = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sm).addSensor(luz);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        puente.setDnd(true);
        puente.noche(true);
        // A light reading of 12 lux reaches the page through luz.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(luz).setValues(new float[]{12}).build());
        assertEquals(12, puente.luz(), 0);
        assertTrue(shadowOf(main.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        // The night service is built from the start request noche(true) queued, and must stay
        // running in the foreground with the microphone service type.
        ServiceController<NocheService> noche = Robolectric.buildService(NocheService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals("Amable Sleep está escuchando",
                shadowOf(noche.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertFalse(shadowOf(noche.get()).isStoppedBySelf());
        assertEquals(android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, noche.get().getForegroundServiceType());
        puente.atenuar(true);
        // Dimming sets the window brightness to 0.01.
        assertEquals(0.01f, main.getWindow().getAttributes().screenBrightness, 0);

        // Ending the night undoes every step: it stops the service, clears keep-screen-on, resets
        // brightness, restores all and reports -1 for light.
        puente.noche(false);
        assertEquals(NocheService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(shadowOf(main.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, main.getWindow().getAttributes().screenBrightness, 0);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        assertEquals(-1, puente.luz(), 0);
    }

    @Test public void elRuidoSoloSigueYCerrarLaAppOQuitarLaTareaLoAcaba() {
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor luz = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sm).addSensor(luz);
        // Sleep sound alone also runs the night service, under its own notification title.
        puente.ruido(true);
        ServiceController<NocheService> noche = Robolectric.buildService(NocheService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals("Amable Sleep: sonido para dormir",
                shadowOf(noche.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertFalse(shadowOf(noche.get()).isStoppedBySelf());
        puente.noche(true);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(luz).setValues(new float[]{15}).build());
        assertEquals(15, puente.luz(), 0);
        main.finish();
        // Destroying the finished activity stops the service, unregisters sensor listeners and
        // reports light as -1.
        control.pause().stop().destroy();
        assertFalse(NocheService.activo());
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        assertEquals(-1, puente.luz(), 0);

        abrir();
        puente.noche(true);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(luz).setValues(new float[]{15}).build());
        assertEquals(15, puente.luz(), 0);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        Modos.ponerDnd(app);
        // Removing the task stops the service from inside and restores the filter the app set.
        noche.get().onTaskRemoved(null);
        assertFalse(NocheService.activo());
        assertTrue(shadowOf(noche.get()).isStoppedBySelf());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        main.finish();
        control.pause().stop().destroy();
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        assertEquals(-1, puente.luz(), 0);
    }

    /** El altavoz del anfitrión: Robolectric no recoge las muestras de 16 bits de una pista estática. */
    @Implements(AudioTrack.class)
    public static class PistaConDatos extends ShadowAudioTrack {
        /**
         * Returning the full count makes every write look complete to the caller.
         */
        @Implementation protected int native_write_short(short[] datos, int desde, int cuantos, int formato, boolean bloquea) {
            return cuantos;
        }
    }

    @Config(shadows = PistaConDatos.class)
    @Test public void elTonoSuenaPorElAltavozYSeSueltaConAuriculares() {
        // With no output device listed, the tone does not start.
        assertFalse(puente.sonarTono(true));
        AudioDeviceInfo altavoz = aparato(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        shadowOf(au).setOutputDevices(List.of(altavoz));
        ShadowAudioTrack.setRoutedDevice(altavoz);
        assertTrue(puente.sonarTono(true));
        AudioTrack pista = ReflectionHelpers.getStaticField(Tono.class, "pista");
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, pista.getPlayState());
        assertTrue(puente.sonarAltavoz());
        // Adding wired headphones stops the tone within a second of looper time and clears the
        // static track.
        shadowOf(au).setOutputDevices(List.of(altavoz, aparato(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)));
        esperar(1000);
        assertNull(ReflectionHelpers.getStaticField(Tono.class, "pista"));
        assertFalse(puente.sonarTono(false));
        assertFalse(puente.sonarAltavoz());
    }

    @Test public void losAuricularesDeCadaTipoYElMicroBluetooth() {
        // Each of these output types counts as headphones; the built-in speaker alone does not.
        for (int t : new int[]{AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_HEARING_AID, AudioDeviceInfo.TYPE_BLE_HEADSET}) {
            shadowOf(au).setOutputDevices(List.of(aparato(t)));
            assertTrue(puente.auriculares());
        }
        shadowOf(au).setOutputDevices(List.of(aparato(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));
        assertFalse(puente.auriculares());

        assertFalse(puente.micBluetooth());
        // micBluetooth follows the SCO state; micMovil turns SCO off and audioNormal returns the
        // mode to normal.
        au.setBluetoothScoOn(true);
        assertTrue(puente.micBluetooth());
        puente.micMovil();
        assertFalse(au.isBluetoothScoOn());
        au.setMode(AudioManager.MODE_IN_COMMUNICATION);
        puente.audioNormal();
        assertEquals(AudioManager.MODE_NORMAL, au.getMode());
    }

    @Test public void laBateriaDeLosAuricularesPideElPermiso() {
        assertEquals(Bateria.SIN_PERMISO, puente.bateriaAuriculares());
        puente.pedirBluetooth();
        // The permission request is expected under request code 4.
        assertEquals(4, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter a = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(a).setEnabled(true);
        // Once BLUETOOTH_CONNECT is granted and the adapter is on, a bonded, connected device with
        // battery level 80 is reported as 80.
        BluetoothDevice d = a.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(d).setConnected(true);
        shadowOf(d).setBatteryLevel(80);
        shadowOf(a).setBondedDevices(Set.of(d));
        assertEquals(80, puente.bateriaAuriculares());
    }

    @Test public void laVozEsperaAlMotorYSoloLosIdiomasDeLaApp() {
        puente.hablar("hola");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Nothing is spoken until the engine reports ready; the queued text goes out on init
        // success.
        assertNull(shadowOf(tts).getLastSpokenText());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("hola", shadowOf(tts).getLastSpokenText());
        puente.hablarVel("despacio", 0.8f);
        assertEquals("despacio", shadowOf(tts).getLastSpokenText());
        puente.callar();
        assertTrue(shadowOf(tts).isStopped());
        puente.ajustesVoz();
        assertEquals("com.android.settings.TTS_SETTINGS", abierta());
        puente.ttsIdioma("en");
        assertEquals("en", shadowOf(tts).getCurrentLanguage().getLanguage());
        // An unsupported code is not kept: the app language is es afterwards, not the en set
        // before.
        puente.ttsIdioma("fr");
        assertEquals("es", I18n.lang(app));
    }

    @Test public void decirSoloConAuricularesSubeLaMusicaYLaDevuelve() {
        au.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // Without headphones, decir refuses and changes nothing.
        assertFalse(puente.decir("arriba"));
        shadowOf(au).setOutputDevices(List.of(aparato(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)));
        assertTrue(puente.decir("arriba"));
        // Music volume is raised to 60% of the maximum, rounded down: a maximum of 15 gives 9.
        int tope = (int) Math.floor(au.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.6);
        assertEquals(tope, au.getStreamVolume(AudioManager.STREAM_MUSIC));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("arriba", shadowOf(tts).getLastSpokenText());
        // Finishing the utterance with id aviso restores the volume of 3 saved before.
        shadowOf(tts).getUtteranceProgressListener().onDone("aviso");
        assertEquals(3, au.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
