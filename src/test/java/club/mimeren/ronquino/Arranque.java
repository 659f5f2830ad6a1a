package club.mimeren.ronquino;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** El arranque de la app en Robolectric, como lo hace el lanzador: crea, arranca y reanuda
 *  MainActivity e imprime lo que se ve. No es un test: lo corre el comando de arranque del README. */
@RunWith(RobolectricTestRunner.class)
public class Arranque {
    @Test public void arrancar() {
        Context c = RuntimeEnvironment.getApplication();
        Intent lanzador = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, lanzador).setup().get();
        ViewGroup raiz = a.findViewById(android.R.id.content);
        ViewGroup marco = (ViewGroup) raiz.getChildAt(0);
        WebView web = (WebView) marco.getChildAt(0);
        String puente = shadowOf(web).getJavascriptInterface("RonquiNoAndroid") != null ? "RonquiNoAndroid" : "(ninguno)";
        System.out.println("Pantalla de carga: " + ((TextView) marco.getChildAt(1)).getText());
        System.out.println("La web carga: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Puente: window." + puente);
    }
}
