package club.mimeren.ronquino;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class MainActivity extends Activity {

  // Muestra la web de Amable Sleep y habla con ella por el puente JS.

  private static final String HOST = "sleep.example";
  // La app siempre abre la web oficial.
  private static final String WEB = "https://sleep.example/Sleep-Amable/";
  /**
   * Request codes tell apart the results in onRequestPermissionsResult and onActivityResult.
   */
  private static final int REQ_MIC = 1;
  private static final int REQ_ARCHIVO = 2;
  private static final int REQ_VOZ = 3;
  private ValueCallback<Uri[]> archivoPendiente;

  private WebView web;
  private TextView cargando;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Set on the first finished load, including the offline page.
   */
  private boolean cargada = false;

  private PermissionRequest micPendiente;
  private android.speech.SpeechRecognizer reconocedor;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Si la app arranca de cero, sin el servicio de noche activo y con ajustes
    // pendientes de devolver, los restauramos antes de nada.
  if (b == null && !NocheService.activo() && Modos.pendiente(this)) Modos.restaurar(this);

    FrameLayout raiz = new FrameLayout(this);
    raiz.setBackgroundColor(0xFF0B1020);
    // La depuración remota de la web solo en compilaciones de desarrollo.
    if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0)
      WebView.setWebContentsDebuggingEnabled(true);

    web = new WebView(this);
    web.setBackgroundColor(0xFF0B1020);
    raiz.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    cargando = new TextView(this);
    cargando.setText("Amable Sleep");
    cargando.setTextColor(0xFFE8ECFA);
    cargando.setTextSize(30);
    cargando.setGravity(Gravity.CENTER);
    cargando.setBackgroundColor(0xFF0B1020);
    raiz.addView(cargando, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    setContentView(raiz);

    // Las barras del sistema, la muesca y el teclado no se comen la web: se deja hueco.
    if (Build.VERSION.SDK_INT >= 35) {
      // The insets are applied only from API 35, where windows are drawn edge to edge. Returning
      // CONSUMED keeps the children from applying them again.
      raiz.setOnApplyWindowInsetsListener((v, insets) -> {
        Insets barras = insets.getInsets(
          WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Insets teclado = insets.getInsets(WindowInsets.Type.ime());
        // The bottom uses whichever is taller. With a 48 px navigation bar and an 800 px keyboard,
        // the padding is 800.
        v.setPadding(barras.left, barras.top, barras.right,
          Math.max(barras.bottom, teclado.bottom));
        return WindowInsets.CONSUMED;
      });
    }

    // Atrás: desde Android 13 se registra con el dispatcher.
    if (Build.VERSION.SDK_INT >= 33)
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
        android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::atras);

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    // Lets the page start audio without a tap.
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);
    // El renderizador de la web conserva prioridad alta aunque no se vea.
    web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
    web.addJavascriptInterface(new Puente(), "RonquiNoAndroid");

    // Las descargas se abren en una app externa.
    web.setDownloadListener((url, ua, disposicion, mime, len) -> {
      try {
        // With no app to open the download, the exception is swallowed and nothing happens.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (RuntimeException e) {}
    });

    web.setWebViewClient(new WebViewClient() {
      // La web propia y los archivos locales quedan dentro; blob y data no se
      // abren fuera, el resto de enlaces va a una app externa.
      @Override
      public boolean shouldOverrideUrlLoading(WebView vista, WebResourceRequest req) {
        Uri u = req.getUrl();
        if (HOST.equals(u.getHost()) || "file".equals(u.getScheme())) return false;
        // blob: and data: links fall through to return true without an intent, so they are neither
        // opened outside nor loaded in the WebView.
        if (!"blob".equals(u.getScheme()) && !"data".equals(u.getScheme())) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, u));
          } catch (RuntimeException ignorada) {
          }
        }
        return true;
      }
      @Override
      public void onPageFinished(WebView vista, String url) {
        cargada = true;
        cargando.setVisibility(View.GONE);
      }
      // Sin red (el dominio no resuelve, no conecta o se agota el tiempo),
      // sirvo la página local de "sin conexión".
      @Override
      public void onReceivedError(WebView vista, WebResourceRequest req, WebResourceError err) {
        // Subresource errors are ignored. Only a failed main page is replaced, and other error
        // codes keep WebView's own handling.
        if (!req.isForMainFrame()) return;
        int c = err.getErrorCode();
        if (c == WebViewClient.ERROR_HOST_LOOKUP || c == WebViewClient.ERROR_CONNECT
            || c == WebViewClient.ERROR_TIMEOUT)
          vista.loadUrl("file:///android_asset/sin-conexion.html");
      }
      // Ante un error de certificado, NO lo acepto y abro mi página local de aviso.
      @Override
      public void onReceivedSslError(WebView vista, android.webkit.SslErrorHandler handler,
                                     android.net.http.SslError error) {
        // cancel() refuses the certificate before the local page replaces the load.
        handler.cancel();
        vista.loadUrl("file:///android_asset/sin-conexion.html");
      }
    });

    // Micro: solo para la web propia, y pidiendo el permiso en tiempo de ejecución.
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onPermissionRequest(PermissionRequest permiso) {
        runOnUiThread(() -> {
          boolean pideMic = java.util.Arrays.asList(permiso.getResources())
            .contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
          // Only the host is compared, so any scheme or port on that host passes.
          boolean deMiWeb = HOST.equals(permiso.getOrigin().getHost());
          if (!pideMic || !deMiWeb) { permiso.deny(); return; }
          if (micOk()) permiso.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
          else {
            // Only one microphone request is held at a time. An older one is denied so the page
            // waiting on it gets an answer.
            // Android solo deja un diálogo de permisos a la vez: pedir otro contesta al momento
            // sin permiso. Si ya hay uno abierto, su respuesta decide también por este.
            boolean abierto = micPendiente != null;
            if (abierto) micPendiente.deny();
            micPendiente = permiso;
            if (abierto) return;
            // Las notificaciones se piden junto al micro desde Android 13.
            java.util.List<String> quiero = new java.util.ArrayList<>();
            quiero.add(Manifest.permission.RECORD_AUDIO);
            // Notifications are requested in the same batch so the user sees a single prompt.
            if (Build.VERSION.SDK_INT >= 33)
              quiero.add(Manifest.permission.POST_NOTIFICATIONS);
            requestPermissions(quiero.toArray(new String[0]), REQ_MIC);
          }
        });
      }

      // <input type="file"> de la web (elegir una grabación). Conecto la
      // elección del usuario de vuelta al mismo input.
      @Override
      public boolean onShowFileChooser(WebView vista, ValueCallback<Uri[]> callback,
                                       FileChooserParams params) {
        // An earlier file input still waiting is answered with null before it is replaced, so it
        // is never left hanging.
        if (archivoPendiente != null) archivoPendiente.onReceiveValue(null);
        archivoPendiente = callback;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT)
          .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
          .putExtra(Intent.EXTRA_MIME_TYPES,
                     new String[]{"audio/*", "video/*"});
        try {
          startActivityForResult(Intent.createChooser(i, "Elige la grabación"), REQ_ARCHIVO);
        } catch (RuntimeException ex) {
          // Launch failed, so the callback is answered at once and the field is cleared.
          archivoPendiente = null;
          callback.onReceiveValue(null);
        }
        // Returning true means this code owns the callback and must call it exactly once, either
        // from onActivityResult or right away on failure.
        return true;
      }
    });

    web.loadUrl(WEB);

    // After 15 s the splash is hidden even if onPageFinished never fired.
    handler.postDelayed(() -> {
      if (!cargada) cargando.setVisibility(View.GONE);
    }, 15000);
  }

  private boolean micOk() {
    return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  public void onRequestPermissionsResult(int codigo, String[] permisos, int[] resultados) {
    // The Bluetooth request uses code 4 and ends here without any action. The web has to query
    // again to learn the outcome.
    if (codigo != REQ_MIC) return;
    if (micPendiente != null) {
      // The decision comes from micOk(), not from resultados. An interrupted request delivers
      // empty arrays, and the notification permission asked in the same batch never affects the
      // grant.
      if (micOk())
        micPendiente.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
      else micPendiente.deny();
      // Cleared so a later result for the same code cannot grant or deny twice.
      micPendiente = null;
    }
  }

  @Override
  protected void onActivityResult(int codigo, int resultado, Intent datos) {
    super.onActivityResult(codigo, resultado, datos);
    // Dictado del diálogo del sistema: el texto vuelve a la web.
    if (codigo == REQ_VOZ) {
      // On cancel the intent may be null. Then the text is "" and the notice is "cancelado". A
      // RESULT_OK with no results sends "" and "".
      java.util.ArrayList<String> palabras = datos == null ? null
        : datos.getStringArrayListExtra(
            android.speech.RecognizerIntent.EXTRA_RESULTS);
      String texto = palabras == null || palabras.isEmpty() ? "" : palabras.get(0);
      dictado(texto, resultado == RESULT_OK ? "" : "cancelado");
      return;
    }
    if (codigo == REQ_ARCHIVO && archivoPendiente != null) {
      Uri[] escogidos = WebChromeClient.FileChooserParams
        .parseResult(resultado, datos);
      archivoPendiente.onReceiveValue(escogidos);
      archivoPendiente = null;
    }
  }

  // Devuelve el texto dictado a la web; aviso queda vacío si todo fue bien.
  private void dictado(String texto, String aviso) {
    // JSONObject.quote turns the text into a JS string literal, so quotes or line breaks in what
    // was said cannot break the script. The "window.dictado &&" guard makes this a no-op when the
    // page has no handler.
    runOnUiThread(() -> web.evaluateJavascript(
        "window.dictado && window.dictado(" + JSONObject.quote(texto == null ? "" : texto)
        + "," + JSONObject.quote(aviso) + ")", null));
  }

  // Devuelve el código escaneado a la web, como el dictado.
  // aviso queda vacío si todo fue bien.
  private void codigoEscaneado(String valor, String aviso) {
    runOnUiThread(() -> web.evaluateJavascript(
        "window.codigoEscaneado && window.codigoEscaneado("
        + JSONObject.quote(valor == null ? "" : valor) + ","
        + JSONObject.quote(aviso) + ")", null));
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Aviso a la web de que la app vuelve a primer plano.
    if (web != null) web.evaluateJavascript("window.nativeVuelta && window.nativeVuelta()", null);
  }

  @Override
  public void onBackPressed() { atras(); }

  private void atras() {
    // The callback gets the JSON form of the result, so only a real boolean true arrives as
    // "true". False, undefined, a thrown error or any other value all minimize the task.
    // moveTaskToBack keeps the activity alive instead of finishing it.
    web.evaluateJavascript(
      "(function(){try{return window.atrasNativo ? atrasNativo() : false}catch(_){return false}})()",
      (String v) -> {
        // Si la web no se ha comido el Atrás, la app se minimiza, viva.
        if (!"true".equals(v)) moveTaskToBack(true);
      });
  }

  @Override
  protected void onDestroy() {
    // Si me cierran con la noche en marcha, la apago y devuelvo los ajustes.
    if (isFinishing() && NocheService.activo()) {
      // Both flags are cleared before actualizar so the service sees nothing left to do. This runs
      // only when the activity is really finishing, not on a recreation.
      NocheService.escuchando = false;
      NocheService.ruido = false;
      NocheService.actualizar(this);
      Modos.restaurar(this);  // no dejo el Wi-Fi ni el DND a la intemperie
    }
    if (isFinishing()) Luz.parar(this);  // el sensor de luz, también si ya se quitó la tarea
    if (reconocedor != null) reconocedor.destroy();  // el del dictado suelta su servicio
    // The tone is removed on every destroy, including recreations where isFinishing() is false.
    Tono.quitar();
    super.onDestroy();
  }

  // Abrir en el hilo de la UI: Puente vive en el thread interno del WebView.
  private void abrir(Intent i) {
    runOnUiThread(() -> {
      // With no app able to handle the intent, the exception is swallowed and nothing opens.
      try { startActivity(i); }
      catch (RuntimeException e) {}
    });
  }

  // De noche la pantalla se queda encendida y visible sobre la pantalla de bloqueo.
  private void pantalla(boolean encendida) {
    runOnUiThread(() -> {
      if (encendida) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      // setShowWhenLocked exists from API 27. Older versions use the window flag.
      if (Build.VERSION.SDK_INT >= 27) {
        setShowWhenLocked(encendida);
      } else {
        if (encendida) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      }
    });
  }

  /** Puente con la web: window.RonquiNoAndroid.* */
  class Puente {

    @android.webkit.JavascriptInterface
    public String version() {
      // "?" is returned when the version cannot be read.
      try {
        return getPackageManager()
          .getPackageInfo(getPackageName(), 0).versionName;
      } catch (Exception e) { return "?"; }
    }

    @android.webkit.JavascriptInterface
    public int android() { return Build.VERSION.SDK_INT; }

    // true: la orientación sigue al sensor; false: vertical fija.
    @android.webkit.JavascriptInterface
    public void girar(boolean conSensor) {
      // FULL_USER follows the sensor but respects the user's rotation lock.
      runOnUiThread(() -> setRequestedOrientation(conSensor ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                                   : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
    }

    // Pantalla completa apaisada: on=true fuerza horizontal y oculta las barras del
    // sistema (deslizando se ven un momento); on=false las vuelve a mostrar.
    @android.webkit.JavascriptInterface
    public void horizontal(boolean on) {
      runOnUiThread(() -> {
        setRequestedOrientation(on ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                                   : ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        if (Build.VERSION.SDK_INT >= 30) {
          WindowInsetsController c = getWindow().getInsetsController();
          // The controller can be null. The orientation set above then stays while the bars are
          // left as they are.
          if (c == null) return;
          if (on) { c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    c.hide(WindowInsets.Type.systemBars()); }
          else    c.show(WindowInsets.Type.systemBars());
        } else {
          // 0 clears every one of these flags, which shows the bars again.
          getWindow().getDecorView().setSystemUiVisibility(on
                  ? (View.SYSTEM_UI_FLAG_FULLSCREEN
                     | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) : 0);
        }
      });
    }

    // Guarda la copia de las alarmas que manda la web.
    @android.webkit.JavascriptInterface
    public void setAlarmas(String json) { Alarmas.guardar(MainActivity.this, json); }

    // Idioma de la voz del despertador.
    @android.webkit.JavascriptInterface
    public void ttsIdioma(String cod) { Aviso.idioma(MainActivity.this, cod); }

    @android.webkit.JavascriptInterface
    public String alarmasDesactivadas() { return Alarmas.tomarDesactivadas(MainActivity.this); }

    // Entra con la cuenta de Google del móvil; la respuesta es asíncrona y
    // vuelve a la web por window.googleNativo.
    @android.webkit.JavascriptInterface
    public void entrarGoogle(String webClientId) {
      // Google.entrar answers asynchronously, so the reply is posted back to the UI thread before
      // evaluateJavascript runs.
      runOnUiThread(() -> Google.entrar(MainActivity.this, webClientId, (token, error) ->
        runOnUiThread(() -> web.evaluateJavascript(
          "window.googleNativo && window.googleNativo("
          + JSONObject.quote(token) + "," + JSONObject.quote(error) + ")", null))));
    }

    // Dictado para "Pregúntale a Luna".
    @android.webkit.JavascriptInterface
    public void dictar() {
      runOnUiThread(() -> {
        // Primero el reconocedor directo, sin diálogo, con resultados parciales.
        // Si no está o falla, caigo al diálogo del sistema.
        if (android.speech.SpeechRecognizer.isRecognitionAvailable(MainActivity.this)) {
          try {
            // The previous recognizer is destroyed so only one listens at a time.
            if (reconocedor != null) reconocedor.destroy();
            reconocedor = android.speech.SpeechRecognizer.createSpeechRecognizer(MainActivity.this);
            reconocedor.setRecognitionListener(new android.speech.RecognitionListener() {
              @Override public void onReadyForSpeech(Bundle b) {}
              @Override public void onBeginningOfSpeech() {}
              @Override public void onRmsChanged(float v) {}
              @Override public void onBufferReceived(byte[] b) {}
              @Override public void onEndOfSpeech() {}
              @Override public void onEvent(int i, Bundle b) {}
              @Override public void onError(int e) {
                // No match and speech timeout are reported as "cancelado". Any other code goes out
                // as "error <code>", for example "error 9".
                dictado("", e == android.speech.SpeechRecognizer.ERROR_NO_MATCH
                    || e == android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT ? "cancelado" : "error " + e);
              }
              @Override public void onPartialResults(Bundle b) {
                // This reaches the web without runOnUiThread. It relies on the listener being
                // called on the main thread, where the recognizer was created.
                java.util.ArrayList<String> pa = b.getStringArrayList(
                  android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
                if (pa != null && !pa.isEmpty())
                  web.evaluateJavascript(
                    "window.dictadoParcial && window.dictadoParcial("
                    + JSONObject.quote(pa.get(0)) + ")", null);
              }
              @Override public void onResults(Bundle b) {
                java.util.ArrayList<String> pa = b.getStringArrayList(
                  android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
                // An empty final result counts as a cancellation, not as an error.
                dictado(pa == null || pa.isEmpty() ? "" : pa.get(0),
                        pa == null || pa.isEmpty() ? "cancelado" : "");
              }
            });
            Intent ri = new Intent(
                android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
              .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
              .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, "es-ES")
              .putExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            reconocedor.startListening(ri);
            // Only a RuntimeException during setup falls through to the dialog. Failures after
            // startListening arrive through onError instead.
            return;
          } catch (RuntimeException ignorada) { /* cae al diálogo de abajo */ }
        }
        // El diálogo de dictado del sistema.
        try {
          Intent i = new Intent(
            android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                       android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, "es-ES")
            .putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT,
                       "Pregúntale a Luna");
          startActivityForResult(i, REQ_VOZ);
        } catch (RuntimeException e) {
          // No app can handle the dictation dialog, so the web gets "sin-dictado".
          dictado("", "sin-dictado");
        }
      });
    }

    // Detiene la escucha del reconocedor directo.
    @android.webkit.JavascriptInterface
    public void pararDictado() {
      runOnUiThread(() -> { if (reconocedor != null) reconocedor.stopListening(); });
    }

    // Lee un código con el escáner de Google (ML Kit). Éxito, cancelación o
    // fallo vuelven a la web por codigoEscaneado().
    @android.webkit.JavascriptInterface
    public void escanearCodigo() {
      runOnUiThread(() -> {
        try {
          // A null raw value becomes "" inside codigoEscaneado. A failure with no message is sent
          // as the text "null", so the notice is never empty on failure.
          GmsBarcodeScanning.getClient(MainActivity.this)
            .startScan()
            .addOnSuccessListener(codigo ->
              codigoEscaneado(codigo.getRawValue(), ""))
            .addOnCanceledListener(() ->
              codigoEscaneado("", "cancelado"))
            .addOnFailureListener(e ->
              codigoEscaneado("", String.valueOf(e.getMessage())));
        } catch (RuntimeException e) {
          codigoEscaneado("", String.valueOf(e.getMessage()));
        }
      });
    }

    @android.webkit.JavascriptInterface
    public double siesta(int min, String tono, int subidaSegundos) {
      return Alarmas.siesta(MainActivity.this, min, tono, subidaSegundos);
    }

    @android.webkit.JavascriptInterface
    public void cancelarSiesta() { Alarmas.cancelarSiesta(MainActivity.this); }

    @android.webkit.JavascriptInterface
    public boolean alarmaSonando() { return AlarmaService.sonando; }

    @android.webkit.JavascriptInterface
    public boolean alarmaPospuesta() { return AlarmaService.pospuesta; }

    // ¿Puedo mostrarme sobre otras apps?
    @android.webkit.JavascriptInterface
    public boolean puedePantallaCompleta() {
      return Settings.canDrawOverlays(MainActivity.this);
    }

    @android.webkit.JavascriptInterface
    public void pedirPantallaCompleta() {
      runOnUiThread(() -> {
        // The package: URI points the setting straight at this app's own entry.
        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + getPackageName()));
        try {
          startActivity(i);
        } catch (RuntimeException e) {
          // Si ese ajuste no existe, abro los datos de la app.
          try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.parse("package:" + getPackageName())));
          } catch (RuntimeException ignorada) {}
        }
      });
    }

    // Acceso a No molestar.
    @android.webkit.JavascriptInterface
    public boolean hasDndAccess() { return Modos.dndAcceso(MainActivity.this); }

    @android.webkit.JavascriptInterface
    public boolean dndActivo() { return Modos.dndActivo(MainActivity.this); }

    // ¿Lo puse yo?
    @android.webkit.JavascriptInterface
    public boolean dndMio() { return Modos.dndMio(MainActivity.this); }

    @android.webkit.JavascriptInterface
    public String setDnd(boolean on) {
      // Turning it on returns whatever Modos reports. Turning it off always answers "ok".
      if (on) return Modos.ponerDnd(MainActivity.this);
      Modos.quitarDnd(MainActivity.this);
      return "ok";
    }

    // Abre el ajuste de acceso a No molestar.
    @android.webkit.JavascriptInterface
    public void pedirDnd() {
      abrir(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
    }

    @android.webkit.JavascriptInterface
    public boolean wifiEncendido() { return Modos.wifiEncendido(MainActivity.this); }

    // ¿Puedo apagar el Wi-Fi yo mismo?
    @android.webkit.JavascriptInterface
    public boolean wifiDirecto() { return Modos.wifiDirecto(); }

    // ¿Lo apagué yo?
    @android.webkit.JavascriptInterface
    public boolean wifiMio() { return Modos.wifiMio(MainActivity.this); }

    // Devuelve "ok" si lo apagué, "error" si no pude, o "panel" si hay que
    // hacerlo a mano desde el panel del Wi-Fi.
    @android.webkit.JavascriptInterface
    public String apagarWifi() {
      if (Modos.wifiDirecto()) {
        return Modos.apagarWifi(MainActivity.this) ? "ok" : "error";
      }
      if (Build.VERSION.SDK_INT >= 29)
        abrir(new Intent(Settings.Panel.ACTION_WIFI));
      return "panel";
    }

    @android.webkit.JavascriptInterface
    public void encenderWifi() { Modos.encenderWifi(MainActivity.this); }

    @android.webkit.JavascriptInterface
    public boolean modoAvion() {
      return Settings.Global.getInt(getContentResolver(),
        Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    @android.webkit.JavascriptInterface
    public void abrirPanelWifi() {
      // Without the Wi-Fi panel (below API 29), Modos.encenderWifi is called instead.
      if (Build.VERSION.SDK_INT >= 29)
        abrir(new Intent(Settings.Panel.ACTION_WIFI));
      else Modos.encenderWifi(MainActivity.this);
    }

    @android.webkit.JavascriptInterface
    public void abrirModoAvion() { abrir(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS)); }

    // Devuelve los ajustes que cambió la app.
    @android.webkit.JavascriptInterface
    public void restaurar() { Modos.restaurar(MainActivity.this); }

    // Luz ambiente en lux.
    @android.webkit.JavascriptInterface
    public double luz() { return Luz.lux; }

    @android.webkit.JavascriptInterface
    public boolean micBluetooth() { return Modos.micBluetooth(MainActivity.this); }

    @android.webkit.JavascriptInterface
    public void micMovil() { Modos.micMovil(MainActivity.this); }

    @android.webkit.JavascriptInterface
    public int bateriaAuriculares() { return Bateria.auriculares(MainActivity.this); }

    // Desde Android 12 hace falta BLUETOOTH_CONNECT para leer los auriculares.
    @android.webkit.JavascriptInterface
    public void pedirBluetooth() {
      if (Build.VERSION.SDK_INT < 31 || Bateria.permiso(MainActivity.this)) return;
      // Code 4 is not one of the REQ_* codes.
      runOnUiThread(() -> requestPermissions(
        new String[]{ Manifest.permission.BLUETOOTH_CONNECT }, 4));
    }

    @android.webkit.JavascriptInterface
    public void audioNormal() { Modos.audioNormal(MainActivity.this); }

    // true = el tono quedó puesto.
    @android.webkit.JavascriptInterface
    public boolean sonarTono(boolean on) {
      // Turning it off always returns false.
      if (on) return Tono.poner(MainActivity.this);
      Tono.quitar();
      return false;
    }

    @android.webkit.JavascriptInterface
    public boolean sonarAltavoz() { return Tono.enAltavoz(); }

    // ¿Auriculares puestos?
    @android.webkit.JavascriptInterface
    public boolean auriculares() { return Aviso.auriculares(MainActivity.this); }

    // ——— Voz del despertador ———
    @android.webkit.JavascriptInterface
    public void prepararVoz() {
      runOnUiThread(() -> Aviso.preparar(MainActivity.this));
    }

    @android.webkit.JavascriptInterface
    public boolean decir(String texto) { return Aviso.decir(MainActivity.this, texto); }

    @android.webkit.JavascriptInterface
    public boolean decirDespacio(String texto) { return Aviso.decirDespacio(MainActivity.this, texto); }

    @android.webkit.JavascriptInterface
    public void hablar(String texto) {
      runOnUiThread(() -> Aviso.hablar(MainActivity.this, texto));
    }

    @android.webkit.JavascriptInterface
    public void hablarVel(String texto, float vel) {
      runOnUiThread(() -> Aviso.hablarVel(MainActivity.this, texto, vel));
    }

    @android.webkit.JavascriptInterface
    public void callar() { Aviso.callar(); }

    @android.webkit.JavascriptInterface
    public void ajustesVoz() { abrir(new Intent("com.android.settings.TTS_SETTINGS")); }

    // Encender/apagar la escucha de la noche.
    // - noche(true): sensor de luz, servicio y pantalla encendida.
    // - noche(false): todo lo contrario, brillo normal y ajustes restaurados.
    @android.webkit.JavascriptInterface
    public void noche(boolean ligar) {
      // Light sensor first, then service flags, then screen. When switching off, brightness goes
      // back to the system value and settings are restored only after the service has been
      // updated.
      if (ligar) Luz.empezar(MainActivity.this);
      else Luz.parar(MainActivity.this);
      NocheService.escuchando = ligar;
      NocheService.actualizar(MainActivity.this);
      pantalla(ligar);
      if (!ligar) { atenuar(false); Modos.restaurar(MainActivity.this); }
    }

    @android.webkit.JavascriptInterface
    public void ruido(boolean on) {
      NocheService.ruido = on;
      NocheService.actualizar(MainActivity.this);
    }

    // Atenuar = brillo mínimo, sin apagar la pantalla.
    @android.webkit.JavascriptInterface
    public void atenuar(boolean on) {
      runOnUiThread(() -> {
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // 0.01f asks for 1% of maximum brightness. BRIGHTNESS_OVERRIDE_NONE hands control back to
        // the system setting.
        p.screenBrightness = on ? 0.01f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(p);
      });
    }

    // Comparte un texto con el selector del sistema.
    @android.webkit.JavascriptInterface
    public void compartirTexto(String texto) {
      // abrir posts again to the UI thread, so the chooser opens on a later pass.
      runOnUiThread(() -> abrir(Intent.createChooser(
        new Intent(Intent.ACTION_SEND).setType("text/plain")
          .putExtra(Intent.EXTRA_TEXT, texto),
        "Recomendar Amable Sleep")));
    }

    // Comparte la grabación: la web la pasa en base64, la guardo en la carpeta
    // del ArchivoProvider y la ofrezco por un content:// con permiso de lectura.
    @android.webkit.JavascriptInterface
    public boolean compartir(String nombre, String base64) {
      try {
        // Every character outside A-Z, a-z, 0-9, underscore, dot and hyphen becomes an underscore,
        // so "mi noche 1/2.wav" is stored as "mi_noche_1_2.wav". A slash can therefore never leave
        // the provider folder. A null name throws here and the method returns false.
        String limpio = nombre.replaceAll("[^A-Za-z0-9_.-]", "_");
        File dir = ArchivoProvider.carpeta(MainActivity.this);
        File[] viejos = dir.listFiles();
        // Everything shared earlier is wiped first, so the folder holds at most one recording. An
        // app still reading an older share loses its file.
        if (viejos != null) for (File f : viejos) f.delete();   // borro lo compartido antes
        File f = new File(dir, limpio);
        // Text that is not valid base64 throws IllegalArgumentException, which ends in false.
        try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(Base64.decode(base64, Base64.DEFAULT)); }
        // The path segment must equal the file name written above.
        Uri uri = Uri.parse("content://" + ArchivoProvider.AUTORIDAD + "/" + limpio);
        Intent i = new Intent(Intent.ACTION_SEND).setType("audio/wav")
          .putExtra(Intent.EXTRA_STREAM, uri)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // El ClipData hace que el permiso de lectura llegue a la app elegida.
        i.setClipData(ClipData.newRawUri(limpio, uri));
        abrir(Intent.createChooser(i, "Compartir la grabación"));
        // True only means the chooser was posted to the UI thread, not that the user actually
        // shared anything.
        return true;
      } catch (Exception ex) { return false; }
    }
  }
}
