/*
 * Serves files from the cache folder compartir through content URIs, read-only. openFile and query
 * both resolve the URI's last path segment to a file inside that folder, and reject names
 * containing "/" or "..", as well as files that do not exist. Insert, update and delete change
 * nothing.
 */
package club.mimeren.ronquino;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Sirve en modo solo lectura los WAV compartidos de la carpeta compartir/. */
public class ArchivoProvider extends ContentProvider {
    static final String AUTORIDAD = "club.mimeren.ronquino.archivos";

    /**
     * mkdirs runs on every call, so the folder exists before any lookup; its result is not
     * checked.
     */
    static File carpeta(Context c) {
        File d = new File(c.getCacheDir(), "compartir");
        d.mkdirs();
        return d;
    }

    @Override
    public boolean onCreate() { return true; }

    /** Solo nombres simples dentro de compartir/: nada de rutas. */
    private File archivo(Uri uri) throws FileNotFoundException {
        String nombre = uri.getLastPathSegment();
        // A null name, a name with a slash, or one with ".." is rejected with
        // FileNotFoundException.
        if (nombre == null || nombre.contains("/") || nombre.contains("..")) throw new FileNotFoundException();
        File f = new File(carpeta(getContext()), nombre);
        if (!f.exists()) throw new FileNotFoundException();
        return f;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
        // The requested mode is ignored; the file is always opened read-only.
        return ParcelFileDescriptor.open(archivo(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "audio/wav"; }

    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
        try {
            File f = archivo(uri);
            // The projection is ignored; a single row holds the display name and size.
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        } catch (FileNotFoundException e) { return null; }
    }

    /**
     * Writes are not supported; these return 0 or null.
     */
    @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int update(Uri uri, ContentValues v, String sel, String[] args) { return 0; }
}
