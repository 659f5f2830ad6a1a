package club.mimeren.ronquino;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/** Programación de alarmas (AlarmManager.setAlarmClock) y persistencia de la lista. */
public class Alarmas {
    static final String PREFS = "alarmas";
    // IDs fijos de la siesta y de la alarma pospuesta
    static final int ID_SIESTA = 900001;
    static final int ID_POSPUESTA = 900002;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Sustituye la lista de alarmas (JSON) y reprograma todo. */
    static void guardar(Context c, String json) {
        // The old list must be cancelled before it is replaced; afterwards its codes can no longer
        // be found.
        cancelarLista(c);
        prefs(c).edit().putString("lista", json).apply();
        programarTodas(c);
    }

    /** Cancela las alarmas programadas de la lista actual. */
    static void cancelarLista(Context c) {
        try {
            JSONArray a = new JSONArray(prefs(c).getString("lista", "[]"));
            for (int i = 0; i < a.length(); i++) cancelar(c, codigo(a.getJSONObject(i)));
        } catch (Exception ignored) {}
    }

    /** Reprograma todas las alarmas (tras editar, al arrancar el sistema o tras sonar una). */
    static void programarTodas(Context c) {
        try {
            JSONArray a = new JSONArray(prefs(c).getString("lista", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                // optBoolean defaults to false, so an entry without "on" counts as off.
                if (!o.optBoolean("on")) {
                    cancelar(c, codigo(o));  // desactivada: que no se dispare hasta que se reactive
                    continue;
                }
                // A time without ":" or with non-digits throws; only that entry is skipped and the
                // remaining ones are still scheduled.
                String[] hm = o.optString("hora", "07:30").split(":");
                Calendar cal = Calendar.getInstance();
                try {
                    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
                    cal.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
                } catch (RuntimeException horaMala) { continue; }
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                // The one-second margin: at 07:29:59.500 a 07:30 alarm goes to tomorrow, so the
                // alarm that just fired is not rescheduled for today.
                if (cal.getTimeInMillis() <= System.currentTimeMillis() + 1000) cal.add(Calendar.DAY_OF_MONTH, 1);
                programar(c, codigo(o), cal.getTimeInMillis(),
                        o.optString("tono", "amanecer"), o.optInt("sub", 120),
                        o.optString("reto", ""), o.optString("cod", ""));
            }
        } catch (Exception ignored) {}
    }

    static int codigo(JSONObject o) {
        // Non-negative ids give codes 0..799999, below ID_SIESTA and ID_POSPUESTA; ids that differ
        // by a multiple of 800000 share a code.
        return (int) (o.optLong("id") % 800000); // deja libres los códigos altos para siesta/pospuesta
    }

    static void programar(Context c, int codigo, long ms, String tono, int sub, String reto, String cod) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        // Matching uses the action and request code, not the extras, so cancelar() finds this
        // alarm with a bare "SONAR" intent.
        Intent i = new Intent(c, AlarmaReceiver.class).setAction("SONAR")
                .putExtra("tono", tono).putExtra("sub", sub).putExtra("codigo", codigo)
                .putExtra("reto", reto).putExtra("cod", cod);
        // Rescheduling a code replaces its extras and its earlier alarm.
        PendingIntent pi = PendingIntent.getBroadcast(c, codigo, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent show = PendingIntent.getActivity(c, 1,
                new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        try {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(ms, show), pi);
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ms, pi); // sin permiso exacto: inexacta
        }
    }

    static void cancelar(Context c, int codigo) {
        // FLAG_NO_CREATE returns null when nothing is scheduled for that code.
        PendingIntent pi = PendingIntent.getBroadcast(c, codigo,
                new Intent(c, AlarmaReceiver.class).setAction("SONAR"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi != null) {
            c.getSystemService(AlarmManager.class).cancel(pi);
            // Cancelling the PendingIntent as well makes later FLAG_NO_CREATE lookups return null.
            pi.cancel();
        }
    }

    /** Programa una siesta de N minutos desde ahora. */
    static long siesta(Context c, int min, String tono, int subidaSegundos) {
        long ms = System.currentTimeMillis() + min * 60_000L;
        programar(c, ID_SIESTA, ms, tono, subidaSegundos, "", "");
        return ms;
    }

    static void cancelarSiesta(Context c) { cancelar(c, ID_SIESTA); }

    /** Desactiva la alarma de la lista con ese código y anota su id en «desactivadas». */
    static void desactivar(Context c, int codigo) {
        try {
            JSONArray a = new JSONArray(prefs(c).getString("lista", "[]"));
            JSONArray off = new JSONArray(prefs(c).getString("desactivadas", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                if (codigo(o) == codigo) {
                    o.put("on", false);
                    cancelar(c, codigo);
                    // The ids collected here are returned once by tomarDesactivadas().
                    off.put(o.optLong("id"));
                }
            }
            prefs(c).edit().putString("lista", a.toString())
                    .putString("desactivadas", off.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Recoge las marcas de desactivadas (y las borra). */
    static String tomarDesactivadas(Context c) {
        String s = prefs(c).getString("desactivadas", "[]");
        prefs(c).edit().remove("desactivadas").apply();
        return s;
    }

    /** Pospone la alarma min minutos (acotado a la opción mayor disponible); la pospuesta
     *  sube en 5 s si la original tenía subida. */
    static void posponer(Context c, String tono, int subidaSegundos, int min, String reto, String cod) {
        int[] opciones = opcionesPosponer(c);
        if (opciones.length == 0) return;  // sin posposiciones disponibles
        // With options {5, 10, 15}, 45 becomes 15; 0 or a negative becomes 1.
        min = Math.min(Math.max(1, min), opciones[opciones.length - 1]);
        // Counted before scheduling, so the second snooze leaves no options.
        contarPospuesta(c);
        programar(c, ID_POSPUESTA, System.currentTimeMillis() + min * 60_000L,
                tono, subidaSegundos > 0 ? 5 : 0, reto, cod);
    }

    /** Posposiciones recientes (la cuenta caduca a las dos horas de la última). */
    static int pospuestas(Context c) {
        SharedPreferences p = c.getSharedPreferences("pospuestas", Context.MODE_PRIVATE);
        // The count expires two hours after the last snooze; with no "t" saved it reads as
        // expired.
        if (System.currentTimeMillis() - p.getLong("t", 0) >= 2 * 3_600_000L) return 0;
        return p.getInt("n", 0);
    }

    static void contarPospuesta(Context c) {
        c.getSharedPreferences("pospuestas", Context.MODE_PRIVATE).edit()
                .putInt("n", pospuestas(c) + 1).putLong("t", System.currentTimeMillis()).apply();
    }

    /** Reinicia la cuenta de posposiciones. */
    static void olvidarPospuestas(Context c) {
        c.getSharedPreferences("pospuestas", Context.MODE_PRIVATE).edit().clear().apply();
    }

    /** Minutos de posposición disponibles: ninguno tras dos posposiciones. */
    static int[] opcionesPosponer(Context c) {
        int n = pospuestas(c);
        // 0 snoozes give four options, 1 gives three, 2 or more give none.
        if (n == 0) return new int[]{5, 10, 15, 30};
        if (n == 1) return new int[]{5, 10, 15};
        return new int[0];
    }
}
