/*
 * Drives the alarm flow end to end under Robolectric. The page bridge stores an alarm list, and
 * the test reads what AlarmManager holds. It fires the alarm through AlarmaReceiver, starts
 * AlarmaService with the intent the receiver queued and opens the AlarmaActivity that was
 * launched. Buttons on that screen are found by their visible text and clicked, and the service
 * then gets the next queued intent with the matching action. One service controller is kept per
 * test and reused across rings, so snoozing and ringing again act on the same service instance.
 */
package club.mimeren.ronquino;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Insets;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.util.Calendar;
import java.util.Objects;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Trabajos 3 a 9: la lista de alarmas, sonar, apagar, posponer, desactivar, retos y siesta. */
@RunWith(RobolectricTestRunner.class)
public class AlarmasTest extends Base {
    AlarmManager am;
    /**
     * Null until the first sonar call creates it, then reused by every later ring in the same
     * test.
     */
    ServiceController<AlarmaService> servicio;
    /**
     * The alarm screen from the latest ring; each ring builds a new one.
     */
    AlarmaActivity pantalla;

    @Before public void preparar() {
        am = app.getSystemService(AlarmManager.class);
        // Registers each bundled tone with ShadowMediaPlayer as an hour-long track with no
        // preparation delay, so the service's player can take any of these URIs and play; a tone
        // missing from this list could not be played by the tests.
        for (String t : "amanecer campanitas clasico guitarra manana marimba pajaros".split(" "))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uriTono(t)), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // Opening the app here gives every test the bridge in puente before it stores any list.
        abrir();
    }

    Uri uriTono(String t) {
        // Builds an android.resource URI from the raw resource id; tests compare the player's data
        // source against a source built from this URI, so both sides must produce the same string.
        return Uri.parse("android.resource://club.mimeren.ronquino/" + app.getResources().getIdentifier(t, "raw", app.getPackageName()));
    }

    /** Hoy (o mañana) a esa hora, como lo calcula la app. */
    static long alas(int h, int m, int dias) {
        // Sets today's clock to h:m:00.000 and then moves dias days, so alas(0, 0, 1) is the
        // coming midnight; the 00:00 alarms here expect that value because today's midnight has
        // already passed.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, h); c.set(Calendar.MINUTE, m); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, dias);
        return c.getTimeInMillis();
    }

    Intent siguiente(String accion) {
        Intent i;
        // Takes started-service intents off the shadow queue and drops every one whose action
        // differs, so siguiente(null) returns the first intent with no action; dropped intents are
        // gone for later calls, and null comes back once the queue is empty.
        while ((i = shadowOf(app).getNextStartedService()) != null && !Objects.equals(accion, i.getAction())) { }
        return i;
    }

    /** Dispara la alarma que guarda el AlarmManager: receptor, servicio y pantalla. */
    void sonar(int codigo) {
        // Runs the receiver on the intent saved in the alarm's PendingIntent, as the system would
        // when the alarm fires; if alarma(codigo) finds nothing scheduled this throws.
        new AlarmaReceiver().onReceive(app, shadowOf(alarma(codigo).operation).getSavedIntent());
        // The receiver's start request carries no action, so the null search picks it.
        Intent svc = siguiente(null);
        // Reuses the controller on later rings so state the service holds, such as snoozes,
        // carries over between rings.
        servicio = servicio == null ? Robolectric.buildService(AlarmaService.class, svc).create() : servicio.withIntent(svc);
        servicio.startCommand(0, 1);
        // The screen is built from the last activity the app started, which the ring is expected
        // to have launched; setup runs it through resume so its views exist.
        pantalla = Robolectric.buildActivity(AlarmaActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /**
     * Delivers the next queued service intent with that action, which a screen button is expected
     * to have sent, as start id 2.
     */
    void servir(String accion) { servicio.withIntent(siguiente(accion)).startCommand(0, 2); }

    TextView ver(String texto) { return buscar(pantalla.getWindow().getDecorView(), texto); }

    /**
     * Depth-first search in child order that returns the first TextView whose text contains the
     * string, so a short text such as ":" matches whichever view comes first; null when none
     * matches.
     */
    static TextView buscar(View v, String texto) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(texto)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = buscar(((ViewGroup) v).getChildAt(i), texto);
                if (t != null) return t;
            }
        return null;
    }

    /**
     * Throws when no view shows the text, which fails the test at the click.
     */
    void pulsar(String texto) { ver(texto).performClick(); }

    /**
     * The last notification the service put in the foreground.
     */
    Notification notificacion() { return shadowOf(servicio.get()).getLastForegroundNotification(); }

    void lista(String reto, String cod) {
        // Stores a one-alarm list with id 7 at 00:00 and the pajaros tone; reto and cod are pasted
        // into the JSON unescaped, so they must hold no quotes.
        puente.setAlarmas("[{\"id\":7,\"on\":true,\"hora\":\"00:00\",\"tono\":\"pajaros\",\"sub\":60,\"reto\":\"" + reto + "\",\"cod\":\"" + cod + "\"}]");
    }

    @Test public void laListaProgramaLasEncendidasCancelaLasDemasYVuelveTrasElArranque() {
        // Id 4 has an hour without minutes and id 2 has no on field, so only id 1 is expected to
        // be scheduled.
        puente.setAlarmas("[{\"id\":4,\"on\":true,\"hora\":\"7\"},{\"id\":1,\"on\":true,\"hora\":\"00:00\"},{\"id\":2,\"hora\":\"08:00\"}]");
        assertNull(alarma(4));
        ScheduledAlarm a = alarma(1);
        assertEquals(alas(0, 0, 1), a.triggerAtTime);
        // A show intent means the alarm was set as an alarm clock with a screen to open.
        assertNotNull(a.showIntent);
        assertNull(alarma(2));
        // The new list no longer turns id 1 on, so its alarm must be cancelled, while id 3 is new.
        puente.setAlarmas("[{\"id\":3,\"on\":true,\"hora\":\"00:00\"},{\"id\":1,\"on\":false,\"hora\":\"00:00\"}]");
        assertNull(alarma(1));
        // Cancelling by hand leaves nothing scheduled for id 3, so only the boot receiver, reading
        // the stored list, can bring it back.
        am.cancel(alarma(3).operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so it runs only when the looper idles.
        idle();
        assertEquals(alas(0, 0, 1), alarma(3).triggerAtTime);
    }

    @Test public void unaHoraAMenosDeUnSegundoPasaAManana() throws Exception {
        while (System.currentTimeMillis() % 60_000 < 59_300) Thread.sleep(100);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 1);
        // h and m are sent without zero padding, for example 9:5, and the list must still be
        // scheduled.
        int h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE);
        puente.setAlarmas("[{\"id\":1,\"on\":true,\"hora\":\"" + h + ":" + m + "\"}]");
        assertEquals(alas(h, m, 1), alarma(1).triggerAtTime);
    }

    @Test public void sonarQuitaElNoMolestarYSubeElTonoConPantallaYNotificacion() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        // With access granted, do not disturb is on before the ring, so the ring has to turn it
        // off.
        puente.setDnd(true);
        lista("", "");
        sonar(7);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        assertTrue(puente.alarmaSonando());
        Notification n = notificacion();
        assertNotNull(n.fullScreenIntent);
        assertEquals("Posponer 5 min", n.actions[0].title.toString());
        assertEquals("Apagar", n.actions[1].title.toString());
        // The service keeps its player in the field mp; reading it by reflection ties the test to
        // that name.
        MediaPlayer mp = ReflectionHelpers.getField(servicio.get(), "mp");
        assertEquals(DataSource.toDataSource(app, uriTono("pajaros")), shadowOf(mp).getDataSource());
        assertTrue(mp.isPlaying());
        // The test moves the real clock by a second and the main looper by 200 ms before checking
        // that the volume has grown from its starting value.
        float antes = shadowOf(mp).getLeftVolume();
        Thread.sleep(1000);
        esperar(200);
        assertTrue(shadowOf(mp).getLeftVolume() > antes);
        assertNotNull(ver("¡Buenos días!"));
        // The first view containing a colon is expected to be the clock, shown as two digits, a
        // colon and two digits.
        assertTrue(ver(":").getText().toString().matches("\\d\\d:\\d\\d"));
        assertNotNull(ver("Apagar y desactivar"));
    }

    @Test public void tonoDesconocidoSuenaAmanecerYRetoDeCodigoSinCodigoSonCuentas() {
        // nada is not one of the bundled tones, and the code challenge has no stored code.
        puente.setAlarmas("[{\"id\":7,\"on\":true,\"hora\":\"00:00\",\"tono\":\"nada\",\"reto\":\"codigo\"}]");
        sonar(7);
        MediaPlayer mp = ReflectionHelpers.getField(servicio.get(), "mp");
        assertEquals(DataSource.toDataSource(app, uriTono("amanecer")), shadowOf(mp).getDataSource());
        // With no code to compare against, the screen explains the challenge as three sums.
        assertNotNull(ver("haz 3 cuentas."));
        // Only one notification action remains here, against the two an alarm without a challenge
        // shows.
        assertEquals(1, notificacion().actions.length);
    }

    @Test public void apagarParaElSonidoCierraLaPantallaYOlvidaLasPospuestas() {
        lista("", "");
        sonar(7);
        // Snoozes first so there is a pending snooze that turning off must clear.
        pulsar("5 min");
        servir("POSPONER");
        // The snoozed ring is found by its fixed request code, Alarmas.ID_POSPUESTA.
        sonar(Alarmas.ID_POSPUESTA);
        pulsar("☀️ Apagar");
        servir("APAGAR");
        assertFalse(puente.alarmaSonando());
        assertFalse(puente.alarmaPospuesta());
        assertTrue(pantalla.isFinishing());
        // Turning off resets the snooze count, so all four snooze choices are offered again.
        assertEquals(4, Alarmas.opcionesPosponer(app).length);
    }

    @Test public void posponerProgramaLaPospuestaDiceHastaCuandoYSeCierra() {
        lista("", "");
        sonar(7);
        // ahora and despues bracket the click, so the 10-minute trigger must fall between ahora +
        // 600000 and despues + 600000 ms.
        long ahora = System.currentTimeMillis();
        pulsar("10 min");
        servir("POSPONER");
        long despues = System.currentTimeMillis();
        assertTrue(puente.alarmaPospuesta());
        assertFalse(puente.alarmaSonando());
        ScheduledAlarm p = alarma(Alarmas.ID_POSPUESTA);
        assertTrue(p.triggerAtTime >= ahora + 600_000 && p.triggerAtTime <= despues + 600_000);
        // The snoozed alarm carries sub 5 in its intent, while the list entry had 60.
        assertEquals(5, shadowOf(p.operation).getSavedIntent().getIntExtra("sub", 0));
        String hasta = ver("hasta las").getText().toString();
        java.text.SimpleDateFormat hhmm = new java.text.SimpleDateFormat("HH:mm");
        // Either minute is accepted because a minute boundary can fall between ahora and despues.
        assertTrue(hasta.contains(hhmm.format(ahora + 600_000)) || hasta.contains(hhmm.format(despues + 600_000)));
        assertFalse(pantalla.isFinishing());
        // The screen stays open with the message and closes only after five seconds of looper
        // time.
        esperar(5_000);
        assertTrue(pantalla.isFinishing());
    }

    @Test public void dosPospuestasAgotanLasOpcionesLaCuentaCaducaYSeAcotaALaMayor() {
        lista("", "");
        sonar(7);
        // Asks for 45 minutes straight through the service; the request is clamped to 30, the
        // largest choice, checked within 100 ms of now.
        servicio.withIntent(new Intent(app, AlarmaService.class).setAction("POSPONER").putExtra("min", 45)).startCommand(0, 2);
        assertEquals(System.currentTimeMillis() + 30 * 60_000, alarma(Alarmas.ID_POSPUESTA).triggerAtTime, 100);
        sonar(Alarmas.ID_POSPUESTA);
        // After one snooze the 30-minute choice is gone.
        assertNull(ver("30 min"));
        pulsar("15 min");
        servir("POSPONER");
        sonar(Alarmas.ID_POSPUESTA);
        // After two snoozes the screen says so, offers no snooze choice, and the notification
        // keeps a single action.
        assertNotNull(ver("Ya has pospuesto 2 veces"));
        assertNull(ver("5 min"));
        assertEquals(1, notificacion().actions.length);
        long antes = alarma(Alarmas.ID_POSPUESTA).triggerAtTime;
        // A further snooze request sent straight to the service is ignored: the alarm keeps
        // ringing and the snooze trigger is unchanged.
        servicio.withIntent(new Intent(app, AlarmaService.class).setAction("POSPONER").putExtra("min", 5)).startCommand(0, 3);
        assertTrue(puente.alarmaSonando());
        assertEquals(antes, alarma(Alarmas.ID_POSPUESTA).triggerAtTime);
        // Moving the stored snooze time t two hours back makes the count expire, so four choices
        // return.
        app.getSharedPreferences("pospuestas", 0).edit().putLong("t", System.currentTimeMillis() - 2 * 3_600_000L).apply();
        assertEquals(4, Alarmas.opcionesPosponer(app).length);
    }

    @Test public void desactivarApagaLaDeLaListaYLoDiceUnaVez() {
        lista("", "");
        sonar(7);
        pulsar("5 min");
        servir("POSPONER");
        // Deactivating from the snoozed ring still targets list alarm 7.
        sonar(Alarmas.ID_POSPUESTA);
        pulsar("Apagar y desactivar");
        servir("DESACTIVAR");
        assertFalse(puente.alarmaSonando());
        assertNull(alarma(7));
        // The stored list now has the alarm switched off.
        assertTrue(Alarmas.prefs(app).getString("lista", "").contains("\"on\":false"));
        assertEquals("[7]", puente.alarmasDesactivadas());
        // alarmasDesactivadas hands over the ids once and empties them, so a second call gives [].
        assertEquals("[]", puente.alarmasDesactivadas());
    }

    @Test public void laSiestaSeProgramaSeCancelaYNoSeDesactiva() {
        long ahora = System.currentTimeMillis();
        // siesta returns its trigger time, now plus 20 minutes within 100 ms, and the tone travels
        // as an extra on the alarm's intent.
        assertEquals(ahora + 20 * 60_000, puente.siesta(20, "marimba", 30), 100);
        assertEquals("marimba", shadowOf(alarma(Alarmas.ID_SIESTA).operation).getSavedIntent().getStringExtra("tono"));
        sonar(Alarmas.ID_SIESTA);
        // A nap ring offers no deactivate button, and a DESACTIVAR sent to the service records no
        // id.
        assertNull(ver("Apagar y desactivar"));
        servicio.withIntent(new Intent(app, AlarmaService.class).setAction("DESACTIVAR")).startCommand(0, 2);
        assertEquals("[]", puente.alarmasDesactivadas());
        puente.siesta(20, "marimba", 30);
        // Scheduling again and then cancelling leaves nothing under the nap request code.
        puente.cancelarSiesta();
        assertNull(alarma(Alarmas.ID_SIESTA));
    }

    /** La cuenta que muestra la pantalla, resuelta. */
    int solucion() {
        // The sum reads "a op b =" split on spaces. The minus is the Unicode sign "−" and any
        // other operator is taken as a product, so "7 − 3 =" gives 4 and "6 × 4 =" gives 24.
        String[] p = ver(" =").getText().toString().split(" ");
        int a = Integer.parseInt(p[0]), b = Integer.parseInt(p[2]);
        return p[1].equals("+") ? a + b : p[1].equals("−") ? a - b : a * b;
    }

    void teclear(String numero) {
        // The keypad shares a parent with the ✓ key. Digits 1 to 9 sit at child indexes 0 to 8 and
        // 0 sits at index 10, so "42" clicks children 3 and 1. Only digit characters map to keys.
        for (char d : numero.toCharArray()) ((ViewGroup) ver("✓").getParent()).getChildAt(d == '0' ? 10 : d - '1').performClick();
        pulsar("✓");
    }

    @Test public void elRetoDeCuentasPideTresBienYAvisaDelError() {
        lista("cuentas", "");
        sonar(7);
        pulsar("☀️ Apagar");
        String cuenta = ver(" =").getText().toString();
        // Confirming an empty answer leaves the same sum on screen.
        pulsar("✓");
        assertEquals(cuenta, ver(" =").getText().toString());
        // A wrong answer shows the error and keeps the same sum.
        teclear(String.valueOf(solucion() + 1));
        assertNotNull(ver("No es correcto"));
        assertEquals(cuenta, ver(" =").getText().toString());
        // Three right answers in a row send APAGAR to the service and show a praise toast.
        for (int i = 0; i < 3; i++) teclear(String.valueOf(solucion()));
        assertEquals("APAGAR", siguiente("APAGAR").getAction());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("¡Muy bien!"));
    }

    @Test public void elRetoDePasosCuentaTreintaYSinAcelerometroSonCuentas() throws Exception {
        lista("pasos", "");
        sonar(7);
        // The root view under android.R.id.content gets system bar insets of 40 at the top and 30
        // at the bottom.
        View principal = ((ViewGroup) pantalla.findViewById(android.R.id.content)).getChildAt(0);
        WindowInsets barras = new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 30)).build();
        principal.dispatchApplyWindowInsets(barras);
        int arriba = principal.getPaddingTop();
        pulsar("☀️ Apagar");
        // No accelerometer is registered yet, so the steps challenge falls back to three sums.
        assertNotNull(ver("Cuenta 1 de 3"));

        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor acel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acel);
        pulsar("Volver");
        // Insets applied again after going back and reopening the challenge must leave the same
        // top padding, so padding is not added twice.
        principal.dispatchApplyWindowInsets(barras);
        assertEquals(arriba, principal.getPaddingTop());
        pulsar("☀️ Apagar");
        assertNotNull(ver("0 / 30"));
        // Each step is a z spike to 20 followed by 9.8, with 310 ms of real time between steps;
        // thirty of them reach the goal and send APAGAR.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(310);
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acel).setValues(new float[]{0, 0, 20}).build());
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acel).setValues(new float[]{0, 0, 9.8f}).build());
        }
        assertEquals("APAGAR", siguiente("APAGAR").getAction());
    }

    @Test public void elRetoDeCodigoPideElGuardadoYSinLectorOfreceCuentas() {
        lista("codigo", "ABC");
        sonar(7);
        pulsar("☀️ Apagar");
        KeyguardManager km = app.getSystemService(KeyguardManager.class);
        // With the keyguard locked, scanning asks the user to unlock instead of checking a code.
        shadowOf(km).setKeyguardLocked(true);
        // XYZ does not match the stored ABC.
        GmsBarcodeScanning.ponerCodigo("XYZ");
        pulsar("📷 Escanear");
        shadowOf(km).setKeyguardLocked(true);
        assertNotNull(ver("Desbloquea el móvil"));
        pulsar("📷 Escanear");
        // After unlocking and idling the main looper, the mismatch message shows.
        shadowOf(km).setKeyguardLocked(false);
        idle();
        assertNotNull(ver("Ese no es el código"));
        pulsar("📷 Escanear");
        idle();
        // The fallback button swaps the code challenge for three sums.
        pulsar("Hacer las cuentas en su lugar");
        assertNotNull(ver("Cuenta 1 de 3"));
        pulsar("Volver");
        pulsar("☀️ Apagar");
        // With ABC the scan matches and APAGAR goes to the service.
        GmsBarcodeScanning.ponerCodigo("ABC");
        pulsar("📷 Escanear");
        idle();
        assertEquals("APAGAR", siguiente("APAGAR").getAction());
    }

    @Test public void laPantallaYLaNotificacionHablanElIdiomaElegido() {
        lista("pasos", "");
        // The language is chosen before the ring; the second ring reuses the same service with
        // Portuguese.
        puente.ttsIdioma("en");
        sonar(7);
        assertEquals("☀️ Good morning!", notificacion().extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(ver("To turn it off, walk 30 steps."));
        puente.ttsIdioma("pt");
        sonar(7);
        assertEquals("☀️ Bom dia!", notificacion().extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(ver("Para desligar, ande 30 passos."));
    }
}
