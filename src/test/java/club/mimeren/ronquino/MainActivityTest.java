/*
 * Checks MainActivity's WebView wiring by calling its WebViewClient and DownloadListener directly
 * with fake requests and errors built here. It then reads what the shadow WebView loaded and which
 * activities were started. Back presses are answered by invoking the callback of the last
 * evaluated JavaScript with the reply the page would give. The last test stores do-not-disturb
 * state before launch and checks that it is restored at start.
 */
package club.mimeren.ronquino;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Trabajo 1: el arranque y la web. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Base {
    /**
     * The bundled offline page the app falls back to.
     */
    static final String SIN_CONEXION = "file:///android_asset/sin-conexion.html";

    /**
     * A GET request with a gesture and no headers; principal sets whether it is for the main
     * frame, which decides whether an error replaces the page.
     */
    static WebResourceRequest peticion(String url, boolean principal) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return principal; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static WebResourceError error(int codigo) {
        return new WebResourceError() {
            public int getErrorCode() { return codigo; }
            public CharSequence getDescription() { return "x"; }
        };
    }

    @Test public void arrancaLaWebConElPuenteYQuitaLaCarga() {
        abrir();
        assertEquals("https://sleep.example/Sleep-Amable/", shadowOf(web).getLastLoadedUrl());
        assertNotNull(puente);
        View carga = ((ViewGroup) web.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, carga.getVisibility());
        // Finishing the load hides the loading view.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://sleep.example/Sleep-Amable/");
        assertEquals(View.GONE, carga.getVisibility());
    }

    @Test public void enlacesPropiosDentroAjenosFueraBlobANingunSitio() {
        abrir();
        WebViewClient cli = shadowOf(web).getWebViewClient();
        // Links under the app's own site stay in the WebView (false) and start nothing.
        assertFalse(cli.shouldOverrideUrlLoading(web, peticion("https://sleep.example/Sleep-Amable/x", true)));
        assertNull(shadowOf(main).getNextStartedActivity());
        // Other hosts are handed to an ACTION_VIEW intent, while blob URLs are consumed with
        // nothing started.
        assertTrue(cli.shouldOverrideUrlLoading(web, peticion("https://otro.example/a", true)));
        Intent fuera = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fuera.getAction());
        assertEquals("https://otro.example/a", fuera.getDataString());
        assertTrue(cli.shouldOverrideUrlLoading(web, peticion("blob:https://sleep.example/1", true)));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test public void sinRedOCertificadoMaloMuestraLaPaginaLocal() throws Exception {
        abrir();
        WebViewClient cli = shadowOf(web).getWebViewClient();
        // A failed subresource leaves the page alone; only a main-frame failure loads the offline
        // page.
        cli.onReceivedError(web, peticion("https://sleep.example/img.png", false), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertNotEquals(SIN_CONEXION, shadowOf(web).getLastLoadedUrl());
        cli.onReceivedError(web, peticion("https://sleep.example/", true), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals(SIN_CONEXION, shadowOf(web).getLastLoadedUrl());

        web.loadUrl("https://sleep.example/Sleep-Amable/");
        boolean[] cancelado = {false};
        // Even with a null SslError, the client must cancel the handler and load the offline page.
        cli.onReceivedSslError(web, new SslErrorHandler() {
            @Override public void cancel() { cancelado[0] = true; }
        }, null);
        assertTrue(cancelado[0]);
        assertEquals(SIN_CONEXION, shadowOf(web).getLastLoadedUrl());
        // The offline page must contain the site's URL.
        try (InputStream pagina = main.getAssets().open("sin-conexion.html")) {
            assertTrue(new String(pagina.readAllBytes()).contains("https://sleep.example/Sleep-Amable/"));
        }
    }

    @Test public void descargaFueraAtrasPreguntaALaWebYVueltaAvisa() {
        abrir();
        // Downloads open outside the app through an activity carrying the file's URL.
        shadowOf(web).getDownloadListener().onDownloadStart("https://sleep.example/a.wav", "", "", "audio/wav", 1);
        assertEquals("https://sleep.example/a.wav", shadowOf(main).getNextStartedActivity().getDataString());

        main.onBackPressed();
        // Back first asks the page through atrasNativo; the reply true means the page handled it,
        // so the task stays.
        assertTrue(js().contains("atrasNativo"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(main).isTaskMovedToBack());
        main.onBackPressed();
        // The reply null from the page moves the task to the back.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(main).isTaskMovedToBack());

        // Returning from pause calls nativeVuelta on the page when it is defined.
        control.pause().resume();
        assertEquals("window.nativeVuelta && window.nativeVuelta()", js());
    }

    @Test public void arranqueEnFrioDevuelveLoQueQuedoPuesto() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        // The filter left on is priority, and prefs modos record all as the one before it;
        // launching must put all back and clear the pending flag.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        app.getSharedPreferences("modos", 0).edit().putInt("dndPrevio", NotificationManager.INTERRUPTION_FILTER_ALL).apply();
        abrir();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        assertFalse(Modos.pendiente(app));
    }
}
