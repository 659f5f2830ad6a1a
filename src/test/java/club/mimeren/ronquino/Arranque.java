/*
 * Launches MainActivity the way the launcher does, through Base.abrir. It then prints the loading
 * view's text, the URL the WebView loaded and whether the page bridge was found, asserting
 * nothing.
 */
package club.mimeren.ronquino;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** El arranque de la app en Robolectric, como lo hace el lanzador: crea, arranca y reanuda
 *  MainActivity e imprime lo que se ve. No es un test: lo corre el comando de arranque del README. */
@RunWith(RobolectricTestRunner.class)
public class Arranque extends Base {
    @Test public void arrancar() {
        abrir();
        // The loading view is the WebView's sibling at index 1 of the same parent.
        System.out.println("Pantalla de carga: " + ((TextView) ((ViewGroup) web.getParent()).getChildAt(1)).getText());
        System.out.println("La web carga: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Puente: window." + (puente != null ? "RonquiNoAndroid" : "(ninguno)"));
    }
}
