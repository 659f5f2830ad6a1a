/*
 * Robolectric tests of what the web page asks of the phone: microphone permission and the file
 * chooser through the WebView's WebChromeClient, and dictation, barcode scanning, Google sign-in,
 * sharing and screen settings through the puente object. preparar calls abrir before every test
 * and keeps the chrome client in cc, which pedir and the file-chooser test drive directly.
 * Scanning and sign-in go through the stubbed Play services, which answer asynchronously, so those
 * tests call idle before reading js. Answers to the page are checked as JavaScript calls whose two
 * quoted arguments aviso builds: a value, and a notice that is empty on success.
 */
package club.mimeren.ronquino;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import androidx.credentials.CredentialManager;

import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Trabajos 2 y 16 a 20: lo que la web pide al móvil por el puente y el WebChromeClient. */
@RunWith(RobolectricTestRunner.class)
public class PuenteTest extends Base {
    /**
     * Audio capture is the only resource the page can be granted;
     * elMicroSoloParaLaWebPropiaYConPermiso shows that video capture is denied even for the page's
     * own site.
     */
    static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    /**
     * The chrome client the activity installed on the WebView; tests call it directly, in place of
     * the WebView.
     */
    WebChromeClient cc;

    @Before public void preparar() {
        abrir();
        cc = shadowOf(web).getWebChromeClient();
    }

    /** Lo que la página pide y lo que se le contesta. */
    static class Pedido extends PermissionRequest {
        /**
         * The test reads the outcome from dado and negado. dado stays null until grant and negado
         * stays false until deny, so a request still waiting on the system dialog shows neither.
         */
        final String origen, recurso;
        String[] dado;
        boolean negado;
        Pedido(String origen, String recurso) { this.origen = origen; this.recurso = recurso; }
        @Override public Uri getOrigin() { return Uri.parse(origen); }
        @Override public String[] getResources() { return new String[]{recurso}; }
        @Override public void grant(String[] r) { dado = r; }
        @Override public void deny() { negado = true; }
    }

    /**
     * The chrome client may answer at once or only after contestar, so the Pedido is returned for
     * later checks.
     */
    Pedido pedir(String origen, String recurso) {
        Pedido p = new Pedido(origen, recurso);
        cc.onPermissionRequest(p);
        return p;
    }

    /** El sistema contesta al diálogo de permisos. */
    void contestar() { shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", 1, Activity.RESULT_OK, null); }

    /**
     * Builds the tail of a call to the page. For example, aviso("hola", "") gives ("hola",""), and
     * aviso("", "cancelado") gives ("","cancelado").
     */
    static String aviso(String valor, String aviso) { return "(" + JSONObject.quote(valor) + "," + JSONObject.quote(aviso) + ")"; }

    /**
     * Requests from another origin, and video capture even from the site's own origin, are denied
     * at once. The first audio request from the site's own origin instead asks the system for
     * RECORD_AUDIO together with POST_NOTIFICATIONS and stays unanswered.
     */
    @Test public void elMicroSoloParaLaWebPropiaYConPermiso() {
        assertTrue(pedir("https://otro.example", AUDIO).negado);
        assertTrue(pedir("https://sleep.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE).negado);
        Pedido primero = pedir("https://sleep.example", AUDIO);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertNull(primero.dado);
        // A second request while the dialog is open denies the first and becomes the one waiting.
        // When the dialog returns without the permission, that one is denied too.
        Pedido segundo = pedir("https://sleep.example", AUDIO);
        assertTrue(primero.negado);
        assertFalse(segundo.negado);
        contestar();
        assertTrue(segundo.negado);

        // A different port on the same host still counts as the site's own origin. Once
        // RECORD_AUDIO is held, the pending request is granted only audio. A later request is
        // granted straight away, without calling contestar.
        Pedido tercero = pedir("https://sleep.example:8443", AUDIO);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        contestar();
        assertArrayEquals(new String[]{AUDIO}, tercero.dado);
        assertArrayEquals(new String[]{AUDIO}, pedir("https://sleep.example", AUDIO).dado);
    }

    /** El proveedor del WebView, que Robolectric no tiene: lee la elección como él. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class LectorDeEleccion {
        /**
         * Returns a one-element array holding the returned URI only for RESULT_OK with an intent
         * that carries a URI. A cancel, a null intent or an intent without data all give null.
         */
        @Implementation protected static Uri[] parseResult(int resultado, Intent datos) {
            return resultado == Activity.RESULT_OK && datos != null && datos.getData() != null ? new Uri[]{datos.getData()} : null;
        }
    }

    /**
     * Needs the LectorDeEleccion shadow so that the chooser result is turned into URIs. The picked
     * content URI must reach the page's callback unchanged.
     */
    @Config(shadows = LectorDeEleccion.class)
    @Test public void laGrabacionElegidaVuelveAlInputYSiNoSeAbreContesta() {
        // A one-slot holder that the lambda can write into, since a captured local must be
        // effectively final.
        Uri[][] recibido = new Uri[1][];
        assertTrue(cc.onShowFileChooser(web, v -> recibido[0] = v, null));
        IntentForResult ir = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, ir.intent.getAction());
        Uri elegida = Uri.parse("content://media/grabacion.wav");
        shadowOf(main).receiveResult(ir.intent, Activity.RESULT_OK, new Intent().setData(elegida));
        assertArrayEquals(new Uri[]{elegida}, recibido[0]);

        // With activity checking on, starting an activity that nothing resolves fails, so the
        // chooser cannot open. The callback must then be called at once with null rather than left
        // waiting.
        shadowOf(app).checkActivities(true);
        boolean[] contestado = {false};
        cc.onShowFileChooser(web, v -> { contestado[0] = true; recibido[0] = v; }, null);
        assertTrue(contestado[0]);
        assertNull(recibido[0]);
    }

    /**
     * Packs texts under RESULTS_RECOGNITION, as the recognizer delivers them. With no texts the
     * list is empty, which the page receives as a cancel.
     */
    static Bundle resultados(String... textos) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(textos)));
        return b;
    }

    @Test public void elDictadoLlegaALaWebConSusAvisos() {
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "voz";
        ri.serviceInfo.name = "voz.Reconocedor";
        // Registering a service for RecognitionService.SERVICE_INTERFACE is what makes dictar use
        // an in-app SpeechRecognizer; sinReconocedorDictaElDialogoDelSistema covers the case where
        // none is registered.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
        puente.dictar();
        SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(r).triggerOnPartialResults(resultados("hol"));
        assertEquals("window.dictadoParcial && window.dictadoParcial(\"hol\")", js());
        // The quotes and the newline check that the text reaches the script escaped by
        // JSONObject.quote, so it stays a single string argument.
        String dicho = "dijo \"hola\"\ny adiós";
        shadowOf(r).triggerOnResults(resultados(dicho));
        assertEquals("window.dictado && window.dictado" + aviso(dicho, ""), js());
        // An empty final result becomes an empty value with the notice cancelado.
        shadowOf(r).triggerOnResults(resultados());
        assertTrue(js().endsWith(aviso("", "cancelado")));
        // NO_MATCH and SPEECH_TIMEOUT both end as cancelado. Other errors, such as
        // INSUFFICIENT_PERMISSIONS with code 9, are reported as "error" followed by the number.
        shadowOf(r).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        shadowOf(r).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        assertTrue(js().endsWith(aviso("", "cancelado")));
        shadowOf(r).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        assertTrue(js().endsWith(aviso("", "error 9")));
    }

    /**
     * With no recognition service registered, dictar falls back to the system's
     * ACTION_RECOGNIZE_SPEECH activity. The returned EXTRA_RESULTS text comes back as the value,
     * and RESULT_CANCELED with no data comes back as cancelado.
     */
    @Test public void sinReconocedorDictaElDialogoDelSistema() {
        puente.dictar();
        IntentForResult ir = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ir.intent.getAction());
        shadowOf(main).receiveResult(ir.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("hola"))));
        assertTrue(js().endsWith(aviso("hola", "")));
        puente.dictar();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(js().endsWith(aviso("", "cancelado")));
    }

    /**
     * Three scans in a row. A code gives its raw value with an empty notice, and backing out gives
     * cancelado. The third scan finds nothing, because each scan clears the stub's static state,
     * so the failure message becomes the notice. idle lets the stub Task's main-looper posts run
     * before js is read.
     */
    @Test public void elCodigoEscaneadoLaCancelacionYElFalloLleganALaWeb() {
        GmsBarcodeScanning.ponerCodigo("ABC-123");
        puente.escanearCodigo();
        idle();
        assertEquals("window.codigoEscaneado && window.codigoEscaneado" + aviso("ABC-123", ""), js());
        GmsBarcodeScanning.echarseAtras();
        puente.escanearCodigo();
        idle();
        assertTrue(js().endsWith(aviso("", "cancelado")));
        puente.escanearCodigo();
        idle();
        assertTrue(js().endsWith(aviso("", "La cámara no ve ningún código")));
    }

    @Test public void entrarConGoogleDaElTokenOLaRazon() throws Exception {
        CredentialManager.ponerCuenta("luna@example.com");
        puente.entrarGoogle("cliente-1");
        idle();
        // Splitting on double quotes makes element 1 the token, the first string argument. Its
        // middle dot-separated part is the URL-safe Base64 JSON payload. Its email and aud must be
        // the stub account and the client ID passed to entrarGoogle.
        String token = js().split("\"")[1];
        JSONObject cuerpo = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE)));
        assertEquals("luna@example.com", cuerpo.getString("email"));
        assertEquals("cliente-1", cuerpo.getString("aud"));
        // An empty notice after the token marks success.
        assertTrue(js().endsWith(",\"\")"));
        // The stub checks for a closed selector before it checks the account, so closing must be
        // switched off again before the no-account case.
        CredentialManager.cerrarSelector(true);
        puente.entrarGoogle("cliente-1");
        idle();
        assertTrue(js().endsWith(aviso("", "cancelado")));
        CredentialManager.cerrarSelector(false);
        // With no account, the notice starts with GetCredentialException followed by the message.
        // Setting the account back to null also leaves the stub's static state empty for later
        // tests.
        CredentialManager.ponerCuenta(null);
        puente.entrarGoogle("cliente-1");
        idle();
        assertTrue(js().endsWith(aviso("", "GetCredentialException: No hay ninguna cuenta de Google en el móvil")));
    }

    @Test public void compartirEscribeLaGrabacionYLaSirveSoloLectura() throws Exception {
        // A file already in ArchivoProvider.carpeta must be gone after a new share, so only the
        // latest recording remains there.
        File viejo = new File(ArchivoProvider.carpeta(app), "viejo.wav");
        Files.write(viejo.toPath(), new byte[]{1});
        byte[] wav = {82, 73, 70, 70, 0, 7};
        // The name is made file-safe: in "mi noche 1/2.wav" the space and the slash become
        // underscores. This gives mi_noche_1_2.wav under cache/compartir, with the decoded bytes
        // intact.
        assertTrue(puente.compartir("mi noche 1/2.wav", Base64.encodeToString(wav, 0)));
        assertFalse(viejo.exists());
        assertArrayEquals(wav, Files.readAllBytes(new File(app.getCacheDir(), "compartir/mi_noche_1_2.wav").toPath()));
        // The chooser wraps the send intent. That intent carries the content URI both as
        // EXTRA_STREAM and in ClipData, and grants read permission to the receiving app.
        Intent selector = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://club.mimeren.ronquino.archivos/mi_noche_1_2.wav", uri.toString());
        assertEquals(uri, envio.getClipData().getItemAt(0).getUri());
        assertTrue((envio.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        ContentResolver cr = app.getContentResolver();
        // Querying the URI gives one row whose display name and size match the written file.
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("mi_noche_1_2.wav", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(wav.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Even when opened with mode rw, the descriptor reads the bytes but refuses writes, so
        // receivers only ever read.
        try (ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "rw")) {
            assertArrayEquals(wav, new FileInputStream(pfd.getFileDescriptor()).readAllBytes());
            assertThrows(IOException.class, () -> new FileOutputStream(pfd.getFileDescriptor()).write(1));
        }
        // An encoded ../ in the path gives no cursor, and a name with no file behind it throws
        // FileNotFoundException.
        assertNull(cr.query(Uri.parse("content://club.mimeren.ronquino.archivos/..%2Fviejo.wav"), null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> cr.openFileDescriptor(Uri.parse("content://club.mimeren.ronquino.archivos/nada.wav"), "r"));
        // Data that does not decode as Base64 makes compartir return false.
        assertFalse(puente.compartir("x.wav", "abcde"));

        // compartirTexto also opens a chooser, and its wrapped intent carries the text as
        // EXTRA_TEXT.
        puente.compartirTexto("Duerme bien");
        Intent texto = shadowOf(main).getNextStartedActivity();
        assertEquals("Duerme bien", ((Intent) texto.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void pantallaYSistemaComoDiceElCodigo() {
        assertEquals("1.0", puente.version());
        assertEquals(35, puente.android());
        // girar(true) frees rotation with FULL_USER, and girar(false) locks the screen to
        // portrait. horizontal(true) forces landscape, following the sensor.
        puente.girar(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, main.getRequestedOrientation());
        puente.girar(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        puente.horizontal(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        // horizontal(false) returns to FULL_USER, not to the portrait lock that girar(false) set
        // earlier.
        puente.horizontal(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, main.getRequestedOrientation());
        // puedePantallaCompleta follows the overlay permission: false by default, and true once
        // ShadowSettings allows drawing overlays. pedirPantallaCompleta opens that settings screen
        // for this package.
        assertFalse(puente.puedePantallaCompleta());
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(puente.puedePantallaCompleta());
        puente.pedirPantallaCompleta();
        Intent ajuste = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ajuste.getAction());
        assertEquals("package:club.mimeren.ronquino", ajuste.getDataString());
    }
}
