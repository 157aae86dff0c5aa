// Stand-in for the system's storage documents provider: serves a local folder as a SAF tree and
// its files as picked documents. Document ids are paths relative to the folder. A plain
// ContentProvider, since Robolectric's resolver calls the 5-argument query.
package ch.plum.hatintime;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

public class FolderDocumentsProvider extends ContentProvider {
    static final String AUTHORITY = "ch.plum.hatintime.test.documents";
    static File root;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Lists the children of the document that the uri names. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String parent = DocumentsContract.getDocumentId(uri);
        MatrixCursor c = new MatrixCursor(projection);
        File[] files = new File(root, parent).listFiles();
        if (files != null) for (File f : files) {
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, parent + "/" + f.getName())
                .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, f.length());
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
