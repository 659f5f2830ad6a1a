package club.mimeren.ronquino;

import android.content.Context;

import java.util.Locale;

/** Idioma que elige el USUARIO (no el del sistema): español, inglés o portugués. */
final class I18n {
    private I18n() {}

    /** Idioma guardado en ajustes: "es" (español), "en" (inglés) o "pt" (portugués).
     *  Por defecto español. */
    static String lang(Context c) {
        // The "ajustes" file is shared with other settings under the key "idioma".
        String l = c.getSharedPreferences("ajustes", Context.MODE_PRIVATE).getString("idioma", "es");
        // Unknown or stale stored values read as "es", so callers only ever see the three codes.
        return "en".equals(l) || "pt".equals(l) ? l : "es";
    }

    /** Guarda el idioma. Solo "es" (español), "en" (inglés) o "pt" (portugués):
     *  cualquier otro valor vuelve a "es" (español), que es lo mismo que no elegir. */
    static void set(Context c, String l) {
        // Normalized on write as well, so the file never holds anything but the three codes.
        c.getSharedPreferences("ajustes", Context.MODE_PRIVATE).edit()
                .putString("idioma", "en".equals(l) || "pt".equals(l) ? l : "es").apply();
    }

    /** Texto según el idioma del usuario: español (es) salvo que haya elegido inglés o
     *  portugués. */
    static String t(Context c, String es, String en, String pt) {
        String l = lang(c);
        return "en".equals(l) ? en : "pt".equals(l) ? pt : es;
    }

    /** Locale del código de idioma (es-ES / en-US / pt-BR). */
    static Locale locale(String code) {
        // Any code other than "en" or "pt", including null, maps to es-ES.
        return "en".equals(code) ? new Locale("en", "US")
                : "pt".equals(code) ? new Locale("pt", "BR") : new Locale("es", "ES");
    }
}
