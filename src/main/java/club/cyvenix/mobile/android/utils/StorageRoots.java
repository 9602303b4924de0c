/*
 * Lists the storage volumes the app can use, taken from the app-specific external files
 * directories that ContextCompat reports. Each volume is wrapped in a StorageRoot holding a root
 * folder, the files directory and a type code. AppSettings uses this list to choose, check and
 * resolve its stored root.
 */
package club.cyvenix.mobile.android.utils;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

public class StorageRoots {
    public static class StorageRoot
    {
        private File root;
        private File path;
        private int type;
        public StorageRoot(File root, File path, int type)
        {
            this.root = root;
            this.path = path;
            this.type = type;
        }

        public File getRoot() { return this.root; }
        public File getPath() { return this.path; }
        public int getType() { return this.type; }
    }

    public static StorageRoot[] listStorageRoots(Context context) {
        ArrayList<StorageRoot> roots = new ArrayList<StorageRoot>();
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        // Null entries are skipped; getExternalFilesDirs returns null for a volume that is not
        // currently available.
        for (File filesDir : ContextCompat.getExternalFilesDirs(context, null)) {
            if(filesDir != null) {
                String path = filesDir.getAbsolutePath();
                // Cuts the path just before "Android", so
                // "/storage/emulated/0/Android/data/pkg/files" gives "/storage/emulated/0/". The
                // root is this cut path only for the primary volume; other volumes use the files
                // directory as their root.
                path = path.substring(0, path.indexOf("Android"));
                // Type 100 is the primary external storage, 101 any other volume
                StorageRoot storageRoot = externalStorageDirectory.compareTo(new File(path)) == 0
                        ? new StorageRoot(new File(path), filesDir, 100)
                        : new StorageRoot(filesDir,  filesDir, 101);
                roots.add(storageRoot);
            }
        }

        return roots.toArray(new StorageRoot[roots.size()]);
    }
}
