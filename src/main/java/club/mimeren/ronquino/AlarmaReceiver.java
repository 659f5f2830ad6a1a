package club.mimeren.ronquino;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Suena la alarma programada: reprograma las demás, quita el No molestar y arranca el servicio de alarma. */
public class AlarmaReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        // These two actions only restore the saved modes; they never reschedule or start the
        // ringing.
        if ("QUITAR_DND".equals(intent.getAction()) || "SEGURIDAD".equals(intent.getAction())) {
            Modos.restaurar(c);
            return;
        }
        if (!"SONAR".equals(intent.getAction())) {
            Alarmas.programarTodas(c);  // cualquier otra acción: solo reprogramar
            return;
        }
        // Rescheduling first moves the alarm that just fired to the next day, because its time is
        // no longer more than a second ahead.
        Alarmas.programarTodas(c);
        Modos.quitarDnd(c);
        Intent svc = new Intent(c, AlarmaService.class)
                .putExtra("tono", intent.getStringExtra("tono"))
                .putExtra("sub", intent.getIntExtra("sub", 120))
                .putExtra("reto", intent.getStringExtra("reto"))
                .putExtra("cod", intent.getStringExtra("cod"))
                .putExtra("codigo", intent.getIntExtra("codigo", 0));
        // Si el sistema no deja arrancar el servicio en primer plano, se ignora el error.
        try {
            c.startForegroundService(svc);
        } catch (RuntimeException ignored) {}
    }
}
