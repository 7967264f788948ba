package selnotia.seldefen;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

/** Test stand-in of the device's MediaStore: the pictures a test puts on the device, newest first. */
public class TestMedia extends ContentProvider {
    private static String[] pictures = {};

    /** Puts these picture files (newest first) in the device's media store. */
    public static void pictures(String... paths) {
        pictures = paths;
        Robolectric.setupContentProvider(TestMedia.class, "media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data"});
        for (int i = 0; i < pictures.length; i++) {
            c.addRow(new Object[]{pictures.length - i, pictures[i]});
        }
        return c;
    }

    /** MediaStore.scanFile, as a camera intent hands over its output file: the file's own uri. */
    @Override
    public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
        android.os.Bundle out = new android.os.Bundle();
        out.putParcelable(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(arg)));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
