/*
 * Shared setup for the Robolectric tests. abrir launches MainActivity from the package's launcher
 * intent and picks out the WebView and the object the page sees as RonquiNoAndroid. The helpers
 * read scheduled alarms and the last JavaScript sent to the page, and drain the main looper.
 * Subclasses must call abrir before using web or puente, which stay null until then.
 */
package club.mimeren.ronquino;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Arranca la app como el lanzador y da la web y el puente que ve la página. */
abstract class Base {
    /**
     * The application object of the current Robolectric run.
     */
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> control;
    MainActivity main;
    WebView web;
    MainActivity.Puente puente;

    MainActivity abrir() {
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs the activity through create, start and resume, so its views and the bridge
        // exist on return.
        control = Robolectric.buildActivity(MainActivity.class, lanzador).setup();
        main = control.get();
        // The WebView is expected to be the first child of the first view under the content frame.
        web = (WebView) ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Null when no interface was added under that name.
        puente = (MainActivity.Puente) shadowOf(web).getJavascriptInterface("RonquiNoAndroid");
        return main;
    }

    /** La alarma que guarda el AlarmManager con ese código de petición. */
    ScheduledAlarm alarma(int codigo) {
        // Matches on the PendingIntent's request code and returns the first match, or null when
        // nothing under that code is scheduled.
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (shadowOf(a.operation).getRequestCode() == codigo) return a;
        return null;
    }

    /** Lo que la app mandó a la página por última vez. */
    String js() { return shadowOf(web).getLastEvaluatedJavascript(); }

    /**
     * Runs only tasks already due; esperar also moves looper time forward so delayed tasks run.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void esperar(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
}
