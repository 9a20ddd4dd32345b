// The Android host's media scanner under Robolectric: like a device's, it answers each scanned file with its
// media content URI (null for a file that isn't there); Robolectric's own scanner never calls back.
package stubs;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class MediaScannerHost {
    private static int scanned = 0;

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            // Calls back at once on the caller's thread, where a device answers later. mimeTypes
            // is ignored.
            Uri uri = new File(path).isFile() ? Uri.parse("content://media/external/images/media/" + (++scanned)) : null;
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }
}
