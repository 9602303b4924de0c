/*
 * Keeps the on-device cache of track streams and artwork, and gathers helpers around it:
 * permission requests, binding to the player service, a shared background executor, moving the
 * cache between storage roots, crash logs, device identifiers and network checks. Track data lives
 * as "<id>.orcsf" files and artwork as "<id>.jpg", "<id>_e.jpg" or "<id>_r.jpg" files, all named
 * in one place per kind so writers and readers agree. Static state is shared across calls: the
 * service proxy set by the bind callback, the last connection, a lazily created thread pool, a
 * decoded-bitmap map and a cached connectivity manager. getPlayerService returns null until
 * controlPlayerService with a bind action has connected.
 */
package club.cyvenix.mobile.android.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import club.cyvenix.mobile.android.R;
import club.cyvenix.mobile.android.aidl.ICyveNixPlayerService;
import club.cyvenix.mobile.android.database.BroadcastDatabase;
import club.cyvenix.mobile.android.objects.ImageLoadTask;
import club.cyvenix.mobile.android.objects.CyveNixFileInfo;
import club.cyvenix.mobile.android.objects.CyveNixStream;
import club.cyvenix.mobile.android.objects.TrackInfo;
import club.cyvenix.mobile.android.objects.listeners.CacheListener;
import club.cyvenix.mobile.android.objects.listeners.FileInfoListener;
import club.cyvenix.mobile.android.objects.listeners.PauseResumeListener;
import club.cyvenix.mobile.android.objects.listeners.ProgressListener;
import club.cyvenix.mobile.android.services.CyveNixPlayerService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CacheUtils {
    /**
     * Read only by controlPlayerService: Start starts the service, Bind binds to it, StartAndBind
     * does both, and NoAction only creates the cache folders.
     */
    public enum ServiceAction {
        Start,
        Bind,
        StartAndBind,
        NoAction,
    }

    /**
     * Set when a bind connects and reset to null when the service disconnects; getPlayerService
     * hands it out as is.
     */
    private static ICyveNixPlayerService playerService = null;
    /**
     * Created on the first submitTask call and reused by every later one.
     */
    private static ExecutorService executor = null;
    /**
     * Fetched from the first context given to a network check and reused after that.
     */
    private static ConnectivityManager connectivityManager = null;
    /**
     * Holds only the most recent connection, so binding twice replaces the first one and
     * unbindPlayerService can release only the latest.
     */
    private static ServiceConnection serviceConnection;
    /**
     * Keys have the form "<absolute path>_<hash of the size>"; decodeScaledBitmap fills it and
     * showThumbnail reads it.
     */
    private static HashMap<String, Bitmap> bitmapCache = null;

    /**
     * Returns the "_e" (extended) or "_r" artwork file, for example "abc_e.jpg" for id "abc", only
     * when both the track file and that image exist. Returns null in every other case, including
     * any exception.
     */
    public static File getArtworkFile(Context context, String trackId, boolean isExtended) {
        File file = null;
        try {
            if (CacheUtils.getTrackFile(context, trackId).exists()) {
                File image = new File(AppSettings.from(context).getFolder(1), String.format("%s%s.jpg", trackId, isExtended? "_e" : "_r"));
                if (!image.exists())
                    return file;
                file = image;
            }
        } catch (Exception ignored) {
        }
        return file;
    }

    /**
     * Extended artwork uses the system thumbnail size, and regular artwork uses the notification
     * large-icon size; getDimension gives pixels as a float, which the cast truncates.
     */
    public static Point getArtworkSize(Context context, boolean isExtended) {
        return isExtended
                ? new Point((int)context.getResources().getDimension(android.R.dimen.thumbnail_width), (int)context.getResources().getDimension(android.R.dimen.thumbnail_height))
                : new Point((int)context.getResources().getDimension(android.R.dimen.notification_large_icon_width), (int)context.getResources().getDimension(android.R.dimen.notification_large_icon_height));
    }

    /**
     * Returns "<id>.jpg" for a cached track and creates it from the stream's embedded art the
     * first time it is asked for. Later calls return the existing file. Returns null when the
     * track file is missing or anything throws.
     */
    public static File getThumbnail(Context context, String trackId) {
        File thumbFile = null;
        try {
            File file = getTrackFile(context, trackId);

            if (!file.exists())
                return thumbFile;

            AppSettings settings = new AppSettings(context);
            File image = new File(settings.getFolder(1), String.format("%s.jpg", trackId));
            if (image.exists())
                return image;

            // The stream is opened only when no thumbnail exists yet, so extraction happens once
            // per track.
            CyveNixStream stream = new CyveNixStream(file);
            image = new File(settings.getFolder(1), String.format("%s.jpg", trackId));
            stream.saveArt(image);

            thumbFile = image;
        } catch (Exception ignored) {
        }
        return thumbFile;
    }

    // Folder 0 holds the cached streams, folder 1 the images
    public static File getTrackFile(Context context, String trackId) {
        return new File(AppSettings.from(context).getFolder(0), String.format("%s.orcsf", trackId));
    }

    /**
     * Returns true only when none of the permissions is denied. Otherwise it starts a system
     * request with code 10001, which arrives in the activity's permission-result callback, and
     * returns false at once without waiting for the user.
     */
    public static boolean requestPermissions(final Activity activity, final String[] permissions) {
        boolean allGranted = true;
        final ArrayList<String> missingPermissions = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++)
            if (ContextCompat.checkSelfPermission(activity, permissions[i]) == PackageManager.PERMISSION_DENIED)
                missingPermissions.add(permissions[i]);

        // Only denied permissions are requested, so repeated calls ask for nothing already
        // granted.
        if (activity != null && missingPermissions.size() > 0) {
            String description = "";
            for (String permission : missingPermissions)
                try {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        // Rationale texts for several permissions are joined with a blank line
                        // between them.
                        if (description.length() != 0) description += "\n\n";

                        // The rationale text comes from the R.string field named after the last
                        // segment of the permission. For example, "android.permission.CAMERA"
                        // gives "permissiondialogdesc_CAMERA". A missing field only skips that
                        // text.
                        final String descId = String.format("permissiondialogdesc_%s", permission.split("\\.")[permission.split("\\.").length-1]);
                        final int resId = R.string.class.getField(descId).getInt(null);

                        description += activity.getString(resId);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            // The dialog appears only if at least one rationale text was found, and the request
            // then waits for its button. Otherwise the request is made directly.
            if (description.length() != 0)
                MessageDialog.showMessage(activity, R.string.permissiondialogtitle, description, new DialogInterface.OnClickListener() {
                            @Override
                    public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(activity, missingPermissions.toArray(new String[missingPermissions.size()]), 10001);
                            }
                        });
            else
                ActivityCompat.requestPermissions(activity, missingPermissions.toArray(new String[missingPermissions.size()]), 10001);

            allGranted = false;
        }

        return allGranted;
    }

    /**
     * Writes the bitmap as JPEG at quality 100 under the same "_e"/"_r" name that getArtworkFile
     * reads. A null bitmap is ignored. An existing file is truncated and rewritten, because
     * createNewFile's result is not checked. I/O errors are printed, not thrown.
     */
    public static void saveArtwork(Context context, String trackId, Bitmap image, boolean isExtended) {
        if (image!=null) {
            File file = new File(AppSettings.from(context).getFolder(1), String.format("%s%s.jpg", trackId, isExtended?"_e":"_r"));
            try {
                file.createNewFile();
                OutputStream os = new FileOutputStream(file);
                image.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps each file in the stream folder that is named "<id>.orcsf" for some broadcast in the
     * database, deletes every other plain file, and returns the total bytes kept. Subfolders are
     * left alone. Returns 0 when the database is null or the folder does not exist. Each file
     * costs one full pass over the broadcast cursor.
     */
    public static long pruneUnusedCache(Context context, BroadcastDatabase database) {
        long sizeCalculated = 0;
        if (database!=null) {
            File folder = AppSettings.from(context).getFolder(0);
            if (folder.exists())
                for (File f : folder.listFiles()) {
                    if (f.isFile()) {
                        boolean found = false;

                        // Check for active file
                        database.getBroadcastCursor().loadFromSecond(0);
                        TrackInfo ti;
                        do {
                            ti = database.getBroadcastCursor().nextBroadcast();
                            if (ti!=null && f.getName().equals(String.format("%s.orcsf", ti.getId()))) {
                                // Only kept files count toward the returned size.
                                sizeCalculated += f.length();
                                found = true;
                                break;
                            }
                        } while (ti!=null);
                        // The cursor is closed after each scan, including after the early break.
                        database.getBroadcastCursor().close();

                        // Remove unused file
                        if (!found)
                            f.delete();
                    }
                }
        }
        return sizeCalculated;
    }

    /**
     * Returns true only when the database is present and every distinct track read from the cursor
     * has a cached file whose length equals its nonzero download size. For example, a download
     * size of 5000 with a 4999-byte file gives false. A missing file has length 0 and fails too.
     * The scan stops at the first mismatch.
     */
    public static boolean verifyCachedTracks(Context context, BroadcastDatabase database) {
        boolean hasSkipped = false;
        if (database!=null) {
            final ArrayList<String> processedTracks = new ArrayList<>();

            TrackInfo ti;
            do {
                ti = database.getBroadcastCursor().nextBroadcast();
                // Ids already checked are skipped, so a track listed several times is checked
                // once.
                if (ti!=null && processedTracks.indexOf(ti.getId())==-1) {
                    if (getTrackFile(context, ti.getId()).length()==0 || ti.getDownloadSize()==0 || getTrackFile(context, ti.getId()).length()!=ti.getDownloadSize()) {
                        hasSkipped = true;
                        break;
                    }
                    processedTracks.add(ti.getId());
                }
            } while (ti!=null);
            // The cursor is closed both after a full scan and after an early break.
            database.getBroadcastCursor().close();
        }
        return database!=null && !hasSkipped;
    }

    /**
     * Builds the file info from the stream header (title, artist, duration), the thumbnail, and
     * ratings from the database and settings. A missing track file gives a placeholder with an
     * empty id, which callers such as loadCachedFiles filter out. Any other failure returns null.
     */
    public static CyveNixFileInfo readFileInfo(Context context, String trackId) {
        final CyveNixFileInfo nullReturn = new CyveNixFileInfo("", "", "", (short)0, null, 0, 0);
        CyveNixFileInfo info = null;
        File file = null;
        try {
            file = getTrackFile(context, trackId);
            if (!file.exists()) {
                info = nullReturn;
                return info;
            }

            CyveNixStream stream = new CyveNixStream(file);

            int chart = 0;
            int ratingFinal = 0;

            // A database instance is opened for each call, so listing many files opens it many
            // times.
            final BroadcastDatabase db = new BroadcastDatabase(context, null, true);
            final TrackInfo lookupTrackInfo = db.findByTrackId(trackId);

            if (lookupTrackInfo!=null) {
                chart = lookupTrackInfo.getCurrentRating();

                final AppSettings settings = AppSettings.from(context);
                final int rating = settings.getTrackRating(trackId);

                // A rating stored in settings wins. For example, a stored 3 gives 3, while -1
                // (none stored) falls back to the user rating from the database.
                ratingFinal = rating!=-1 ? rating : lookupTrackInfo.getUserRating();
            }

            info = new CyveNixFileInfo(
                    trackId,
                    stream.getTitle(),
                    stream.getArtist(),
                    stream.getDuration(),

                    getThumbnail(context, trackId),

                    chart,
                    ratingFinal
            );
        } catch (IOException ie) {
            // An IOException means the stream could not be read, so the file is removed and later
            // scans no longer list it.
            if (file.exists()) file.delete();
        } catch (Exception ex) {
        }

        return info;
    }

    /**
     * Captures the printed stack trace as text, or returns "" if that fails.
     */
    public static String stackTraceToString(Throwable e) {
        String stackTraceText = "";

        try {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            errors.flush();
            stackTraceText = errors.toString();
            errors.close();
        } catch (Exception ex) {
            stackTraceText = "";
        }

        return stackTraceText;
    }

    /**
     * Deletes the plain files in the image folder and then in the stream folder; subfolders and
     * the folders themselves remain.
     */
    public static void clearCache(Context context) {
        final AppSettings settings = new AppSettings(context);

        final File imageFolder = settings.getFolder(1);
        if (imageFolder.exists())
            for (File f : imageFolder.listFiles())
                if (f.isFile())
                    f.delete();

        final File streamFolder = settings.getFolder(0);
        if (streamFolder.exists())
            for (File f : streamFolder.listFiles())
                if (f.isFile())
                    f.delete();
    }

    /**
     * Creates the stream and image folders on every call, whatever the action. Starting or binding
     * happens only when settings hold a public key, so without one even Bind never connects.
     * BIND_AUTO_CREATE creates the service if it is not running.
     */
    public static void controlPlayerService(final Context context, final ServiceAction action, final Runnable onConnected) {
        final AppSettings settings = new AppSettings(context);
        settings.getFolder(0).mkdirs();
        settings.getFolder(1).mkdirs();

        if (settings.hasPublicKey()) {
            if (action==ServiceAction.Start || action==ServiceAction.StartAndBind) {
                context.startService(new Intent(context, CyveNixPlayerService.class));
            }
            if (action==ServiceAction.Bind || action==ServiceAction.StartAndBind) {
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName className, IBinder service) {
                        // Wraps the binder in the service interface. onConnected then runs on the
                        // executor, not on the thread that delivered the callback.
                        playerService = ICyveNixPlayerService.PlayerServiceStub.asInterface(service);
                        if (onConnected!=null)
                            submitTask(onConnected);
                    }
                    @Override
                    public void onServiceDisconnected(ComponentName arg0) {
                        // Clears all three callbacks, then drops the proxy so getPlayerService
                        // returns null until a new connection is made. A RemoteException here is
                        // printed and the proxy is still dropped.
                        if (playerService!=null) {
                            try {
                                playerService.registerPlayerCallBack(null);
                                playerService.registerProcessCallBack(null);
                                playerService.registerServiceCallBack(null);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            playerService = null;
                        }
                    }
                };
                context.bindService(new Intent(context, CyveNixPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Does nothing unless a proxy is held, so stopService is also skipped when the service was
     * never connected. Any exception is printed and skips the steps after it.
     */
    public static void unbindPlayerService(Context context, boolean stopService) {
        if (playerService!=null) {
            try {
                playerService.registerPlayerCallBack(null);
                playerService.registerProcessCallBack(null);
                playerService.registerServiceCallBack(null);
                // Callbacks are cleared first, while the binder can still be called. A connection
                // unbound once is forgotten: unbinding it again would throw and skip the stop.
                if (serviceConnection!=null)
                    context.unbindService(serviceConnection);
                serviceConnection = null;

                if (stopService)
                    context.stopService(new Intent(context, CyveNixPlayerService.class));

            } catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    /**
     * Runs on a new thread. It copies the cache from the root of the current type to the root of
     * the other type, then deletes the old contents and switches settings on success. On failure
     * it wipes the partial copy. If either root is not found, no listener method is called at all.
     * Listener calls arrive on this background thread.
     */
    public static void swapCacheDirectory(final Context context, final ProgressListener pr) {
        final AppSettings settings = new AppSettings(context);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final StorageRoots.StorageRoot[] roots = StorageRoots.listStorageRoots(context);

                File oldRoot = null;
                File newRoot = null;

                // Stays -1 only when no root of the other type exists, and then newRoot is also
                // null, so the value is never used.
                int newRootType = -1;

                // Move from the current root type (100 or 101) to the other one
                switch (settings.getRootType()) {
                    case 100:
                        for (final StorageRoots.StorageRoot rootOption : roots) {
                            if (rootOption.getType()==100)
                                oldRoot = rootOption.getPath();
                            else if (rootOption.getType()==101) {
                                newRoot = rootOption.getPath();
                                newRootType = 101;
                            }
                        }
                        break;
                    case 101:
                        for (final StorageRoots.StorageRoot rootOption : roots) {
                            if (rootOption.getType()==101)
                                oldRoot = rootOption.getPath();
                            else if (rootOption.getType()==100) {
                                newRoot = rootOption.getPath();
                                newRootType = 100;
                            }
                        }
                        break;
                }

                if (oldRoot!=null && newRoot!=null) {
                    // Trigger copy event
                    if (copyDirectory(pr, oldRoot, newRoot)) {
                        int totalFiles = 0;

                        final File[] filesToDelete = oldRoot.listFiles();
                        // Counts only the top-level entries of the old root, matching the range
                        // that copyDirectory reports.
                        totalFiles = filesToDelete.length;
                        for (final File file : filesToDelete)
                            deleteRecursively(file);

                        // Copy operation is completed with delete
                        pr.onRangeChanged(totalFiles, totalFiles);

                        // The root switches only after the copy and delete are done, so after a
                        // failed copy the settings still point at the old root.
                        settings.selectRoot(newRootType);

                        pr.onDone();
                    } else {
                        final File[] filesToDelete = newRoot.listFiles();
                        for (final File file : filesToDelete)
                            deleteRecursively(file);

                        // Finished copying with an error
                        pr.onFailed();
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Deletes depth first, so each directory is already empty when its own delete runs. A null
     * argument is ignored.
     */
    private static void deleteRecursively(final File fileOrDirectory) {
        if (fileOrDirectory!=null) {
            if (fileOrDirectory.isDirectory()) {
                for (final File child : fileOrDirectory.listFiles())
                    deleteRecursively(child);
                fileOrDirectory.delete();
            } else
                fileOrDirectory.delete();
        }
    }

    /// Copies directory recursively
    private static boolean copyDirectory(final ProgressListener pr, final File src, final File dest) {
        // Reports progress only for the top-level call, because nested calls pass a null listener.
        // It reports (index, count) before each entry. With 3 entries the reports are 0/3, 1/3 and
        // 2/3, and swapCacheDirectory sends the final 3/3.
        final File[] filesToCopy = src.listFiles();
        for (int index = 0; index < filesToCopy.length; index++) {
            if (pr!=null)
                pr.onRangeChanged(index, filesToCopy.length);

            final File currentFile = filesToCopy[index];

            if (currentFile.isDirectory()) {
                final File newDirectory = new File(dest.getAbsolutePath(), currentFile.getName());
                newDirectory.mkdir();

                if (!copyDirectory(null, currentFile, newDirectory))
                    return false;
            } else {
                FileInputStream fis = null;
                FileOutputStream fos = null;

                try {
                    final File newFile = new File(dest.getAbsolutePath(), currentFile.getName());
                    // A file that already exists at the destination is not overwritten; its copy
                    // is skipped and still counts as success.
                    if (newFile.createNewFile()) {
                        fis = new FileInputStream(currentFile);
                        fos = new FileOutputStream(newFile);

                        // Copies in 64 KiB chunks until read returns -1 at end of file.
                        final byte[] buffer = new byte[64 * 1024];
                        int bytesRead;
                        do {
                            bytesRead = fis.read(buffer, 0, buffer.length);
                            if (bytesRead > 0)
                                fos.write(buffer, 0, bytesRead);
                        } while (bytesRead > 0);
                    }
                } catch (Exception ex) {
                    // The first failure aborts the whole copy. Streams are closed in finally, and
                    // the caller removes what was copied.
                    return false;
                } finally {
                    try { if (fos!=null) fos.close(); } catch (Exception ex) { ex.printStackTrace(); }
                    try { if (fis!=null) fis.close(); } catch (Exception ex) { ex.printStackTrace(); }
                }
            }
        }
        return true;
    }

    /**
     * Returns null for a null runnable, or when the pool rejects the task, for example after it
     * has been shut down.
     */
    public static Future submitTask(Runnable runnable) {
        Future future = null;
        if (runnable!=null) {
            if (executor==null)
                executor = Executors.newCachedThreadPool();

            try {
                future = executor.submit(runnable);
            } catch (Exception ex) {
            }
        }
        return future;
    }

    /**
     * Replaces "<id>.orcsf" (the name getTrackFile uses) with the stream's contents in 8 KiB
     * chunks. It returns the file on success and null when the input is null, the old file cannot
     * be deleted, or anything fails. The input stream is not closed here; the caller owns it.
     */
    public static File writeTrackFile(Context context, String trackId, InputStream is, CacheListener cl) {
        File file = null;
        FileOutputStream os = null;
        if (is!=null) {
            try {
                file = new File(AppSettings.from(context).getFolder(0), String.format("%s.orcsf", trackId));
                if (file.exists()) {
                    // If the old file cannot be removed, null is returned and the old data stays
                    // in place.
                    if (!file.delete())
                        return null;
                }
                if (file.createNewFile()) {
                    os = new FileOutputStream(file);

                    long totalBytesRead = 0;
                    int bytesRead;
                    final byte[] buffer = new byte[8 * 1024];
                    do {
                        bytesRead = is.read(buffer, 0, buffer.length);
                        if (bytesRead>0) {
                            os.write(buffer, 0, bytesRead);
                            totalBytesRead += bytesRead;
                            // onBytesWritten is asked after every chunk with the total so far. A false
                            // aborts through the catch, which nulls the result.
                            if (cl!=null && !cl.onBytesWritten(totalBytesRead))
                                throw new Exception();
                        }
                    } while (bytesRead>0);
                    // Flushing comes before onDownloaded, so the reported total is already written
                    // to the file.
                    os.flush();

                    if (cl!=null)
                        cl.onDownloaded(totalBytesRead);
                }
            } catch (Exception ex) {
                // A file cut short would pass for a cached track.
                if (file!=null)
                    file.delete();
                file = null;
            } finally {
                try { if (os!=null) os.close(); } catch (Exception ex) { ex.printStackTrace(); }
            }
        }
        return file;
    }

    /**
     * Tries three sources in order: the telephony device id, then Settings.Secure.ANDROID_ID, then
     * Build.SERIAL. An empty result from one moves on to the next, and null is returned when all
     * three fail.
     */
    public static String getDeviceIdentifier(Context context) {
        final TelephonyManager   tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = null;
        // Without the phone-state permission, and on recent versions, this throws: ANDROID_ID follows.
        try {
            deviceId = tm.getDeviceId();
        } catch (SecurityException ignored) { }

        if (deviceId==null || deviceId.length()==0) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId==null || deviceId.length()==0) {
                deviceId = null;
                try {
                    // Because SERIAL is read by reflection, any failure, including a missing
                    // field, leaves the result null instead of throwing.
                    Field field = Build.class.getField("SERIAL");
                    deviceId = field.get(null).toString();
                } catch (Exception ignored) { }
            }
        }
        return deviceId;
    }

    /**
     * Writes one log file per call, named with the current epoch milliseconds, into folder 50 from
     * settings. Write failures are printed, not rethrown.
     */
    public static void writeCrashLog(final Context context, Throwable e) {
        File crashFolder = AppSettings.from(context).getFolder(50);
        // mkdirs creates the parent folders too, which a fresh install (the watch) does not have yet.
        if (!crashFolder.exists()) crashFolder.mkdirs();
        final File crashLogFile = new File(crashFolder, String.format("%s.log", System.currentTimeMillis()));
        if (crashLogFile!=null) {
            // A log written in the same millisecond is replaced, not appended to.
            if (crashLogFile.exists())
                crashLogFile.delete();

            // Write log file
            FileOutputStream fos = null;
            try {
                final String errorString = CacheUtils.stackTraceToString(e);
                fos = new FileOutputStream(crashLogFile);
                fos.write(errorString.getBytes("UTF-8"));
                fos.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try { if (fos!=null) fos.close(); } catch (IOException ie) { ie.printStackTrace(); }
            }
        }
    }

    /**
     * Decodes in two passes: bounds only, then the pixels with a sample size, so the full-size
     * bitmap is never loaded. The result is stored in bitmapCache under the key that showThumbnail
     * builds. Any exception, including a null size, returns null.
     */
    public static Bitmap decodeScaledBitmap(File bitmapThumb, Point thumbSize) {
        Bitmap decodedBitmap = null;
        try {
            final BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(bitmapThumb.getPath(), o);

            // Uses the smaller of the two size ratios so neither side drops far below the target.
            // For example, a 1000x800 image with a 100x100 target gives ratios 10 and 8, so 8 is
            // used and the result is about 125x100. The ratios are integer divisions.
            if (o.outWidth / thumbSize.x <= o.outHeight / thumbSize.y)
                o.inSampleSize = (int)Math.ceil(o.outWidth / thumbSize.x);
            else
                o.inSampleSize = (int)Math.ceil(o.outHeight / thumbSize.y);

            o.inJustDecodeBounds = false;
            decodedBitmap = BitmapFactory.decodeFile(bitmapThumb.getPath(), o);

            if (bitmapCache==null)
                bitmapCache = new HashMap<>();
            bitmapCache.put(String.format("%s_%d",bitmapThumb.getAbsolutePath(),thumbSize.hashCode()), decodedBitmap);
        } catch (Exception ex) {
            decodedBitmap = null;
        }
        return decodedBitmap;
    }

    public static ICyveNixPlayerService getPlayerService() {
        return playerService;
    }

    /**
     * On a cache hit, sets the bitmap right away and returns null. On a miss, starts an
     * ImageLoadTask and returns it. The key matches the one decodeScaledBitmap stores, with 0 in
     * place of the hash when no size is given. Returns null when the view or the file is null.
     */
    public static ImageLoadTask showThumbnail(ImageView targetImageView, final Point thumbSize, final File thumbnailFile) {
        ImageLoadTask task = null;
        if (targetImageView!=null && thumbnailFile!=null) {
            final String cacheKey = String.format("%s_%d", thumbnailFile.getAbsolutePath(), thumbSize!=null ? thumbSize.hashCode() : 0);

            if (bitmapCache!=null && bitmapCache.containsKey(cacheKey)) {
                targetImageView.setImageBitmap(bitmapCache.get(cacheKey));
            } else {
                task = thumbSize!=null ? new ImageLoadTask(targetImageView, thumbSize) : new ImageLoadTask(targetImageView);
                task.execute(thumbnailFile);
            }
        }
        return task;
    }

    /**
     * True when there is an active network and it reports itself connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.isConnected();
    }

    /**
     * Same as isNetworkAvailable, and also requires the active network to be of the mobile type.
     */
    public static boolean isMobileDataConnected(Context context) {
        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.isConnected() && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Runs on the caller's thread and reports each ".orcsf" file that yields info with a non-empty
     * id. The id is the name minus its 6-character extension, so "abc.orcsf" gives "abc". onReady
     * is called only when the folder exists, and nothing is called for a null listener.
     */
    public static void loadCachedFiles(Context context, FileInfoListener fileInfoListener) {
        if (fileInfoListener!=null) {
            CyveNixFileInfo f;
            final File folder = AppSettings.from(context).getFolder(0);
            if (folder.exists()) {
                for (final File fi : folder.listFiles()) {
                    if (fi.isFile()
                            && fi.getName().endsWith(".orcsf")
                            && (f=readFileInfo(context, fi.getName().substring(0, fi.getName().length()-6)))!=null
                            && !f.getId().isEmpty()) {
                        fileInfoListener.onFileLoaded(f);
                    }
                }
                fileInfoListener.onReady();
            }
        }
    }

    /**
     * Calls onPause first. When the root is in main storage, a background thread then moves each
     * entry from the "CyveNix" folder under the type-100 storage root into that root's path,
     * selects root 100 and calls onResume. Otherwise onResume is called right away. The listener
     * must not be null, and onResume may arrive on the background thread.
     */
    public static void migrateLegacyFiles(final Context context, final PauseResumeListener pauseResumeListener) {
        final AppSettings settings = new AppSettings(context);

        if (settings.isRootInMainStorage()) {
            pauseResumeListener.onPause();

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    File legacyFolder = null;
                    File targetFolder = null;
                    for (final StorageRoots.StorageRoot root: StorageRoots.listStorageRoots(context))
                        if (root.getType()==100) {
                            legacyFolder = new File(root.getRoot(), "CyveNix");
                            targetFolder = root.getPath();
                            break;
                        }

                    // Move files from the legacy CyveNix folder into the root's path
                    if (legacyFolder!=null && targetFolder!=null) {
                        if (legacyFolder.exists()) {
                            for (final File f : legacyFolder.listFiles()) {
                                // renameTo's result is not checked, so an entry that fails to move
                                // simply stays in the legacy folder.
                                f.renameTo(new File(targetFolder.getAbsolutePath(), f.getName()));
                            }
                            legacyFolder.delete();
                        }
                        // The root is selected whenever a type-100 root exists, even if there was
                        // no legacy folder to move.
                        settings.selectRoot(100);
                    }
                    pauseResumeListener.onResume();
                }
            });
            t.start();
        } else
            pauseResumeListener.onResume();
    }

    /**
     * Shuts down the shared executor, so it takes no new tasks; submitTask then returns null,
     * because the pool is not recreated while the field is non-null.
     */
    @Override
    protected void finalize() throws Throwable {
        if (executor!=null)
            executor.shutdown();
        super.finalize();
    }
}
