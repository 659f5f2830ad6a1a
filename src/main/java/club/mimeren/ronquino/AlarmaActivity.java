package club.mimeren.ronquino;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Pantalla de la alarma cuando suena: reloj grande, la luna y los botones.
 *
 *   · POSPONER: muestra hasta qué hora se pospone y se cierra sola a los 5 segundos.
 *   · APAGAR: si hay reto, antes hay que superar la prueba (código, pasos o cuentas).
 *   · DESACTIVAR: como apagar, pero además ya no suena mañana.
 */
public class AlarmaActivity extends Activity {
    /**
     * Weak so this static never keeps a destroyed screen alive. cerrar() only acts while one is
     * still open.
     */
    private static WeakReference<AlarmaActivity> actual = new WeakReference<>(null);
    /** Cierra la pantalla de alarma abierta, si la hay. */
    static void cerrar() {
        AlarmaActivity a = actual.get();
        if (a != null) a.finish();
    }
    private static final int PASOS = 30;
    /**
     * The notice text in queHacer writes "30" and "3" literally. Change it too if PASOS or CUENTAS
     * change.
     */
    private static final int CUENTAS = 3;
    /**
     * The main looper keeps the clock, moon and delayed close on the UI thread where views may be
     * touched.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private final Random rnd = new Random();
    private TextView reloj, msgPosp;
    private LinearLayout principal;
    private ImageView luna;
    private SensorManager sm;
    private SensorEventListener oyente;
    private boolean aplaude, desactivar;
    /**
     * The clock is redrawn every second on the main thread. onDestroy removes it together with the
     * other posted tasks.
     */
    private final Runnable tic = new Runnable() {
        @Override public void run() {
            reloj.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
            h.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // This must run before queHacer is called below; otherwise the challenge notice would stay
        // in Spanish.
        actual = new WeakReference<>(this);
        // Encender la pantalla y mostrarse por encima del bloqueo.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
        // El gesto de atrás no hace nada.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> { });
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Pantalla completa inmersiva y siempre encendida.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // Layout hecho en código:
        //   reloj · saludo · POSPONER · APAGAR · desactivar · LUNA (ocupa el espacio sobrante).
        LinearLayout col = columna();

        reloj = new TextView(this);
        reloj.setTextColor(0xFFF8FAFC);
        reloj.setTextSize(84);
        reloj.setGravity(Gravity.CENTER);
        col.addView(reloj);

        TextView saludo = texto(I18n.t(this, "☀️ ¡Buenos días!", "☀️ Good morning!", "☀️ Bom dia!"), 0xFFFDE68A, 28);
        saludo.setPadding(0, 0, 0, dp(18));
        col.addView(saludo);

        int[] opc = Alarmas.opcionesPosponer(this);
        // With no snooze options there is no snooze button, only this message.
        if (opc.length == 0) {
            col.addView(texto(I18n.t(this, "☀️ Ya has pospuesto 2 veces: ¡a levantarse!",
                    "☀️ You've snoozed twice: time to get up!",
                    "☀️ Você já adiou 2 vezes: hora de levantar!"), 0xFFC7D2FE, 17));
        } else {
            col.addView(texto(I18n.t(this, "😴 Posponer", "😴 Snooze", "😴 Soneca"), 0xFFC7D2FE, 17));
            LinearLayout fila = new LinearLayout(this);
            fila.setOrientation(LinearLayout.HORIZONTAL);
            fila.setGravity(Gravity.CENTER);
            for (int i : opc) {
                // grande = true gives each snooze button an equal weighted share of the row's
                // width.
                fila.addView(boton(i + " min", 0xFF312E81, 0xFFE0E7FF, 17,
                        () -> pulsar("POSPONER", i), true));
            }
            col.addView(fila, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        msgPosp = texto("", 0xFFFDE68A, 22);
        msgPosp.setPadding(dp(8), dp(18), dp(8), 0);
        msgPosp.setVisibility(View.GONE);
        col.addView(msgPosp);

        // Sin reto APAGAR es un toque; con él, pide la prueba.
        boolean hayReto = !AlarmaService.retoActual.isEmpty();
        // hayReto is fixed when the screen is built. Which test opens is read again from
        // AlarmaService.retoActual on every tap.
        Button apagar = boton(I18n.t(this, "☀️ Apagar", "☀️ Turn off", "☀️ Desligar"), 0xFFFDE68A, 0xFF1E1B4B, 24, () -> {
            // Reset here because the user may have opened a test through DESACTIVAR and then gone
            // back.
            desactivar = false;
            if (hayReto) prueba(); else pulsar("APAGAR", 0);
        }, false);
        LinearLayout.LayoutParams la = new LinearLayout.LayoutParams(MATCH_PARENT, dp(76));
        la.setMargins(dp(8), dp(18), dp(8), 0);
        col.addView(apagar, la);
        if (hayReto) {
            TextView aviso = texto(I18n.t(this, "Para apagarla, ", "To turn it off, ", "Para desligar, ")
                    + queHacer(AlarmaService.retoActual), 0xFFC7D2FE, 15);
            aviso.setPadding(0, dp(8), 0, 0);
            col.addView(aviso);
        }

        // DESACTIVAR, discreto; solo para alarmas programadas (no la de prueba).
        int origen = getSharedPreferences(Alarmas.PREFS, MODE_PRIVATE).getInt("origen", 0);
        // Both 0 and ID_SIESTA hide the disable option. 0 is also what is read when no "origen" was
        // saved.
        boolean hayHora = origen != 0 && origen != Alarmas.ID_SIESTA;
        if (hayHora) {
            TextView des = texto(I18n.t(this, "🔕 Apagar y desactivar\nYa no sonará mañana",
                    "🔕 Turn off and disable\nIt won't ring tomorrow",
                    "🔕 Desligar e desativar\nNão vai tocar amanhã"), 0xFFA5B4FC, 15);
            des.setPadding(dp(12), dp(14), dp(12), dp(6));
            des.setAlpha(0.85f);
            // The flag is set before the test so that hecho() later sends DESACTIVAR instead of
            // APAGAR.
            des.setOnClickListener(v -> { desactivar = true; if (hayReto) prueba(); else pulsar("DESACTIVAR", 0); });
            col.addView(des);
        }

        // La luna, al final: ocupa el espacio sobrante.
        luna = new ImageView(this);
        luna.setImageResource(R.drawable.luna_saluda);
        luna.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
        lp.topMargin = dp(16);
        col.addView(luna, lp);

        principal = col;
        setContentView(col);
        // A failure to start the service is ignored so the alarm screen still shows and can be
        // used.
        try {
            startService(new Intent(this, AlarmaService.class).setAction("DISCRETO"));
        } catch (RuntimeException ignorado) { }
        animarLuna();
        // The first run fills in the time right away instead of leaving the clock empty for one
        // second.
        tic.run();
    }

    /** Qué hay que hacer para apagarla, para encajar tras "Para apagarla, ". Sin pantalla
     *  abierta cae a español. */
    private static String queHacer(String reto) {
        switch (reto) {
            // queHacer is static, so it reaches the open screen through "actual" for the language.
            case "codigo":   return actual.get() == null ? "escanea el código que guardaste."
                    : I18n.t(actual.get(), "escanea el código que guardaste.", "scan the code you saved.",
                            "escaneie o código que você salvou.");
            case "pasos":    return actual.get() == null ? "camina 30 pasos."
                    : I18n.t(actual.get(), "camina 30 pasos.", "walk 30 steps.", "ande 30 passos.");
            default:         return actual.get() == null ? "haz 3 cuentas."
                    : I18n.t(actual.get(), "haz 3 cuentas.", "solve 3 sums.", "faça 3 contas.");
        }
    }

    private String tr(String es, String en, String pt) {
        return I18n.t(this, es, en, pt);
    }

    // ===== PRUEBAS PARA APAGAR =====

    /** Abre la prueba del reto actual; sin acelerómetro, la de pasos pasa a cuentas. */
    private void prueba() {
        String reto = AlarmaService.retoActual;
        // Without an accelerometer the step test could never finish, so it falls back to sums.
        // This also means pruebaPasos always gets a non-null sensor.
        if ("pasos".equals(reto) && acelerometro() == null) reto = "cuentas";
        AlarmaService.bajar(30);
        switch (reto) {
            case "codigo": pruebaCodigo(); break;
            case "pasos":  pruebaPasos(); break;
            default:       pruebaCuentas(); break;
        }
    }

    /** Pantalla base de una prueba: título y aviso de que el volumen baja. */
    private LinearLayout pantallaPrueba(String titulo) {
        LinearLayout col = columna();
        TextView t = texto(titulo, 0xFFFDE68A, 26);
        t.setPadding(0, 0, 0, dp(6));
        col.addView(t);
        col.addView(texto(tr("🔉 El volumen baja mientras la haces",
                "🔉 The volume goes down while you do it",
                "🔉 O volume diminui enquanto você faz"), 0xFFC7D2FE, 15));
        return col;
    }

    /** Añade abajo el botón de volver a la pantalla principal y muestra la prueba. */
    private void volverAbajo(LinearLayout col) {
        col.addView(new View(this), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); // empuja el botón abajo
        Button atras = boton(tr("← Volver", "← Back", "← Voltar"), 0xFF312E81, 0xFFE0E7FF, 18, () -> {
            // Going back from the step test must unregister the listener, or steps would keep
            // counting behind the main screen.
            pararPasos();
            setContentView(principal);
        }, false);
        col.addView(atras, new LinearLayout.LayoutParams(MATCH_PARENT, dp(60)));
        setContentView(col);
    }

    private Sensor acelerometro() {
        if (sm == null) sm = getSystemService(SensorManager.class);
        return sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /** Andar {@link #PASOS} pasos con el móvil en la mano, contados con el acelerómetro:
     *  umbral de pisada y un mínimo de 300 ms entre pasos. */
    private void pruebaPasos() {
        LinearLayout col = pantallaPrueba(tr("🚶 Camina ", "🚶 Walk ", "🚶 Ande ") + PASOS
                + tr(" pasos", " steps", " passos"));
        col.addView(texto(tr("Con el móvil en la mano, levántate y anda.",
                "Phone in hand, get up and walk.",
                "Com o celular na mão, levante e ande."), 0xFFE2E8F0, 17));
        TextView contador = texto("0 / " + PASOS, 0xFFF8FAFC, 72);
        contador.setPadding(0, dp(40), 0, 0);
        col.addView(contador);
        volverAbajo(col);
        // These are one-element arrays so the listener can change counters that the enclosing
        // method declared.
        final int[] n = {0};
        final float[] g = {SensorManager.GRAVITY_EARTH};   // gravedad estimada, se resta a cada lectura
        final long[] ult = {0};
        final boolean[] arriba = {false};
        oyente = new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent e) {
                float m = (float) Math.sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1]
                        + e.values[2] * e.values[2]);
                // Low-pass filter. Each reading moves the gravity estimate 10% toward the
                // magnitude. From 9.81, a reading of 12 gives g ≈ 10.03 and a "pegue" of ≈ 1.97,
                // which is above 1.8 and counts as a step.
                g[0] = g[0] * .9f + m * .1f;
                float pegue = m - g[0];
                long t = System.currentTimeMillis();
                // A step needs the spike above 1.8, the detector not still "up" and over 300 ms
                // since the last step. That is at most about 3 steps per second, so 30 steps take
                // at least roughly 9 seconds.
                if (!arriba[0] && pegue > 1.8f && t - ult[0] > 300) {
                    arriba[0] = true; ult[0] = t;
                    n[0]++; contador.setText(n[0] + " / " + PASOS);
                    AlarmaService.bajar(20);
                    // The listener is unregistered before hecho() so no further readings arrive
                    // while the screen closes.
                    if (n[0] >= PASOS) { pararPasos(); hecho(); }
                } else if (arriba[0] && pegue < .3f) {
                    arriba[0] = false;          // rearma tras el pico: sin esto una pisada contaría dos
                }
            }
            @Override public void onAccuracyChanged(Sensor s, int a) {}
        };
        // SENSOR_DELAY_GAME gives frequent enough readings to catch each footstep spike.
        sm.registerListener(oyente, acelerometro(), SensorManager.SENSOR_DELAY_GAME);
    }

    private void pararPasos() {
        if (sm != null && oyente != null) sm.unregisterListener(oyente);
        oyente = null;
    }

    /** {@link #CUENTAS} cuentas de sumar, restar o multiplicar con un teclado numérico. */
    private void pruebaCuentas() {
        LinearLayout col = pantallaPrueba(tr("🧮 Haz ", "🧮 Solve ", "🧮 Faça ") + CUENTAS
                + tr(" cuentas", " sums", " contas"));
        TextView orden = texto("", 0xFFC7D2FE, 17);
        TextView grande = texto("", 0xFFF8FAFC, 44);
        grande.setPadding(0, dp(18), 0, dp(4));
        TextView resp = texto("", 0xFFFDE68A, 44);
        TextView aviso = texto("", 0xFFFCA5A5, 17);
        col.addView(orden);
        col.addView(grande);
        col.addView(resp);
        col.addView(aviso);
        final int[] estado = {0, 0};      // cuentas hechas; solución de esta cuenta
        final StringBuilder num = new StringBuilder();
        final Runnable[] nueva = new Runnable[1];
        nueva[0] = () -> {
            int a, b;
            String op;
            switch (rnd.nextInt(3)) {
                // Sums run 23..108 and products run 9..81. Every answer is positive and fits
                // in the 4 digits the keypad allows, so parseInt never sees a sign or an overflow.
                case 0:  a = rnd.nextInt(48) + 12; b = rnd.nextInt(39) + 11; estado[1] = a + b; op = " + "; break;
                case 1: {
                    int r = rnd.nextInt(59);
                    // Subtraction never goes below 10: r is 0..58, so a is 40..98 and b is
                    // 11..r+30. For example r = 0 gives a = 40 and b of 11..30, so the answer is
                    // 10..29.
                    a = r + 40; b = rnd.nextInt(r + 20) + 11; estado[1] = a - b; op = " − ";
                    break;
                }
                default: a = rnd.nextInt(7) + 3; b = rnd.nextInt(7) + 3; estado[1] = a * b; op = " × "; break;
            }
            orden.setText(tr("Cuenta ", "Sum ", "Conta ") + (estado[0] + 1) + tr(" de ", " of ", " de ") + CUENTAS);
            grande.setText(a + op + b + " =");
            num.setLength(0);
            resp.setText("?");
        };
        nueva[0].run();

        GridLayout teclas = new GridLayout(this);
        teclas.setColumnCount(3);
        String[] rotulos = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "✓"};
        for (String r : rotulos) {
            Button bt = boton(r, "✓".equals(r) ? 0xFFFDE68A : 0xFF312E81,
                    "✓".equals(r) ? 0xFF1E1B4B : 0xFFE0E7FF, 26, () -> {
                        AlarmaService.bajar(30);    // cada tecla baja el volumen
                        aviso.setText("");
                        if ("⌫".equals(r)) {
                            if (num.length() > 0) num.setLength(num.length() - 1);
                        } else if ("✓".equals(r)) {
                            // An empty entry is ignored, but the error notice was already cleared
                            // above.
                            if (num.length() == 0) return;
                            if (Integer.parseInt(num.toString()) == estado[1]) {
                                // Only correct answers count. Each correct one draws a fresh
                                // random sum, and the test ends after the third.
                                if (++estado[0] >= CUENTAS) { hecho(); return; }
                                nueva[0].run();
                            } else {
                                aviso.setText(tr("❌ No es correcto, prueba otra vez",
                                        "❌ Not right, try again",
                                        "❌ Não está certo, tente de novo"));
                                // A wrong answer wipes the entry so the next try starts empty. The
                                // same sum stays on screen.
                                num.setLength(0);
                            }
                        } else if (num.length() < 4) num.append(r);
                        resp.setText(num.length() == 0 ? "?" : num.toString());
                    }, false);
            // With weight 1 and width 0, the three columns split the row equally, and the 12
            // labels fill four rows.
            GridLayout.LayoutParams gp = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f));
            gp.width = 0; gp.height = dp(64);
            gp.setMargins(dp(5), dp(5), dp(5), dp(5));
            teclas.addView(bt, gp);
        }
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        tp.topMargin = dp(12);
        col.addView(teclas, tp);
        volverAbajo(col);
    }

    /** Escanear el código guardado del objeto elegido. */
    private void pruebaCodigo() {
        LinearLayout col = pantallaPrueba(tr("📷 Escanea tu código", "📷 Scan your code",
                "📷 Escaneie seu código"));
        TextView ayuda = texto(tr("Ve hasta el objeto cuyo código guardaste y escanéalo.",
                        "Go to the object whose code you saved and scan it.",
                        "Vá até o objeto cujo código você salvou e escaneie."),
                0xFFE2E8F0, 17);
        ayuda.setPadding(0, dp(12), 0, dp(20));
        col.addView(ayuda);
        TextView aviso = texto("", 0xFFFCA5A5, 17);
        Button escaner = boton(tr("📷 Escanear", "📷 Scan", "📷 Escanear"), 0xFFFDE68A, 0xFF1E1B4B, 24,
                () -> desbloquearYEscanear(aviso, col), false);
        col.addView(escaner, new LinearLayout.LayoutParams(MATCH_PARENT, dp(76)));
        aviso.setPadding(0, dp(14), 0, 0);
        col.addView(aviso);
        volverAbajo(col);
    }

    /** El lector necesita el móvil desbloqueado: si está bloqueado, pide quitar el bloqueo antes. */
    private void desbloquearYEscanear(TextView aviso, LinearLayout col) {
        // Volume is lowered before unlocking as well, because the unlock prompt itself may take a
        // while.
        AlarmaService.bajar(60);
        KeyguardManager km = getSystemService(KeyguardManager.class);
        if (km != null && km.isKeyguardLocked()) {
            // If the unlock is cancelled, only a notice is shown and the scan button stays
            // available to try again.
            km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override public void onDismissSucceeded() { escanear(aviso, col); }
                @Override public void onDismissCancelled() {
                    aviso.setText(tr("Desbloquea el móvil para poder escanear.",
                            "Unlock your phone to scan.", "Desbloqueie o celular para escanear."));
                }
            });
        } else {
            escanear(aviso, col);
        }
    }

    /** Abre el lector de Google; si no se puede, ofrece hacer las cuentas en su lugar. */
    private void escanear(TextView aviso, LinearLayout col) {
        AlarmaService.bajar(60);
        try {
            GmsBarcodeScanning.getClient(this).startScan()
                    .addOnCanceledListener(() -> AlarmaService.bajar(15))
                    .addOnSuccessListener(codigo -> {
                        // A null raw value never matches, because equals on null is false.
                        if (AlarmaService.codActual.equals(codigo.getRawValue())) hecho();
                        else {
                            AlarmaService.bajar(20);
                            aviso.setText(tr("❌ Ese no es el código que guardaste. Prueba otra vez.",
                                    "❌ That's not the code you saved. Try again.",
                                    "❌ Esse não é o código que você salvou. Tente de novo."));
                        }
                    })
                    .addOnFailureListener(e -> sinLector(aviso, col));
        } catch (RuntimeException e) {          // lector no disponible
            sinLector(aviso, col);
        }
    }

    private void sinLector(TextView aviso, LinearLayout col) {
        aviso.setText(tr("No se ha podido abrir el lector de códigos.",
                "The code scanner couldn't open.",
                "Não foi possível abrir o leitor de códigos."));
        if (col.findViewWithTag("aCuentas") != null) return;   // el botón ya está de un fallo anterior
        Button aCuentas = boton(tr("🧮 Hacer las cuentas en su lugar", "🧮 Do the sums instead",
                "🧮 Fazer as contas no lugar"), 0xFF312E81, 0xFFE0E7FF, 18, this::pruebaCuentas, false);
        aCuentas.setTag("aCuentas");
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(60));
        sp.topMargin = dp(10);
        // This relies on volverAbajo having already added the spacer and the back button as the
        // last two children.
        col.addView(aCuentas, col.getChildCount() - 2, sp);   // delante del hueco y del botón de volver
    }

    /** Prueba superada: avisa y apaga (o desactiva) la alarma. */
    private void hecho() {
        Toast.makeText(this, desactivar
                ? I18n.t(this, "✅ ¡Muy bien! Alarma apagada y desactivada",
                        "✅ Well done! Alarm off and disabled",
                        "✅ Muito bem! Alarme desligado e desativado")
                : I18n.t(this, "✅ ¡Muy bien! Alarma apagada",
                        "✅ Well done! Alarm off",
                        "✅ Muito bem! Alarme desligado")
                , Toast.LENGTH_SHORT).show();
        pulsar(desactivar ? "DESACTIVAR" : "APAGAR", 0);
    }

    /** Las animaciones sin fin de la luna; se cancelan al cerrar. */
    private android.animation.ObjectAnimator bote, balanceo;

    /** La luna bota y se balancea sin parar, y cada 1,6 s alterna entre saludar y aplaudir. */
    private void animarLuna() {
        // The pivot sits below the moon's top, so the rotation swings it like a pendulum.
        luna.setPivotY(dp(220));
        bote = android.animation.ObjectAnimator.ofFloat(luna, "translationY", 0, -dp(18));
        bote.setDuration(450); bote.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
        bote.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
        bote.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
        bote.start();
        balanceo = android.animation.ObjectAnimator.ofFloat(luna, "rotation", -7f, 7f);
        balanceo.setDuration(800); balanceo.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
        balanceo.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
        balanceo.start();
        h.postDelayed(new Runnable() { @Override public void run() {
            aplaude = !aplaude;
            luna.setImageResource(aplaude ? R.drawable.luna_aplaude : R.drawable.luna_saluda);
            h.postDelayed(this, 1600);
        } }, 1600);
    }

    private void pulsar(String accion, int minutos) {
        // After snoozing, the screen stays up for 5 seconds. This guard makes any later tap, or a
        // test finishing, do nothing, so it can't also send APAGAR or DESACTIVAR.
        if (posponiendo) return;
        // Leaving the screen any way always stops step counting first, so the sensor listener is
        // never left registered.
        pararPasos();
        if ("POSPONER".equals(accion)) {
            posponerYVolver(minutos);
            return;
        }
        startService(new Intent(this, AlarmaService.class)
                .setAction(accion).putExtra("min", minutos));
        finish();
    }

    /** POSPONER no cierra la pantalla en seguida: muestra hasta qué hora se pospone, oculta
     *  lo que hay debajo del mensaje y se cierra a los 5 segundos. */
    private boolean posponiendo;
    private void posponerYVolver(int minutos) {
        posponiendo = true;
        startService(new Intent(this, AlarmaService.class)
                .setAction("POSPONER").putExtra("min", minutos));
        String hora = new SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() + minutos * 60000L));
        msgPosp.setText(I18n.t(this, "⏰ Alarma pospuesta " + minutos + " minutos",
                "⏰ Alarm snoozed " + minutos + " minutes", "⏰ Alarme adiado " + minutos + " minutos")
                + "\n" + I18n.t(this, "hasta las " + hora, "until " + hora, "até as " + hora));
        // Oculta todo lo que va después del mensaje.
        boolean despues = false;
        // Only direct children of "principal" added after msgPosp are hidden: off, its notice,
        // disable and the moon. The clock, the greeting and the snooze row stay visible.
        for (int i = 0; i < principal.getChildCount(); i++) {
            View hijo = principal.getChildAt(i);
            if (hijo == msgPosp) despues = true;
            else if (despues) hijo.setVisibility(View.GONE);
        }
        msgPosp.setVisibility(View.VISIBLE);
        h.postDelayed(() -> finish(), 5000);
    }

    // --- Helpers de layout ---
    private LinearLayout columna() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(24), dp(48), dp(24), dp(24));
        col.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF7C2D12, 0xFF1E1B4B, 0xFF0B1020}));
        return col;
    }

    private TextView texto(String t, int color, int size) {
        TextView v = new TextView(this);
        v.setText(t);
        v.setTextColor(color);
        v.setTextSize(size);
        v.setGravity(Gravity.CENTER);
        return v;
    }

    private Button boton(String t, int fondo, int letras, int size, Runnable accion, boolean grande) {
        Button b = new Button(this);
        b.setText(t);
        b.setTextColor(letras);
        b.setTextSize(size);
        b.setAllCaps(false);
        b.setSingleLine(true);
        b.setPadding(0, 0, 0, 0); b.setMinWidth(0); b.setMinimumWidth(0);
        GradientDrawable fondoForma = new GradientDrawable();
        fondoForma.setColor(fondo);
        fondoForma.setCornerRadius(dp(18));
        b.setBackground(fondoForma);
        if (grande) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(72), 1);
            lp.setMargins(dp(6), dp(8), dp(6), 0);
            b.setLayoutParams(lp);
        }
        b.setOnClickListener(v -> accion.run());
        return b;
    }

    private int dp(int vp) {
        // Rounds to the nearest pixel. For example, at density 2.75, dp(18) is 49.5, which rounds
        // to 50.
        return Math.round(vp * getResources().getDisplayMetrics().density);
    }

    /** Desde Android 15 la ventana va de borde a borde: se suma al relleno el hueco de las
     *  barras del sistema y del recorte de pantalla. */
    @Override public void setContentView(View vista) {
        super.setContentView(vista);
        if (Build.VERSION.SDK_INT >= 35) {
            // The padding is read once per view, before any insets, and kept in its tag, so each
            // insets pass (also on coming back to the main screen) adds to the original values
            // instead of piling up.
            if (vista.getTag() == null) vista.setTag(new int[]{vista.getPaddingLeft(),
                    vista.getPaddingTop(), vista.getPaddingRight(), vista.getPaddingBottom()});
            final int[] p = (int[]) vista.getTag();
            final int pi = p[0], pt = p[1], pd = p[2], pb = p[3];
            vista.setOnApplyWindowInsetsListener((v, wi) -> {
                Insets barras = wi.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                v.setPadding(pi + barras.left, pt + barras.top, pd + barras.right, pb + barras.bottom);
                // Consuming the insets stops child views from padding for the system bars a second
                // time.
                return WindowInsets.CONSUMED;
            });
            vista.requestApplyInsets();
        }
    }

    @Override protected void onDestroy() {
        pararPasos();
        // This stops the clock tick, the moon image swap and the delayed close from posting back
        // into a dead screen.
        h.removeCallbacksAndMessages(null);
        if (bote != null) { bote.cancel(); balanceo.cancel(); }
        super.onDestroy();
    }

    /** Atrás no hace nada. */
    @Override public void onBackPressed() { }
}
