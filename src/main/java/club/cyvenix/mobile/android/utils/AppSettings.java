/*
 * Wraps a ConfigDatabase as the app's key-value settings store, with typed getters and setters for
 * named keys such as the storage root, public key, run count, track ratings and timestamps. The
 * constructor first copies values from the old private SharedPreferences file into the database
 * once, guarded by a flag key. The storage-root methods use StorageRoots.listStorageRoots to
 * choose, check and resolve folders under the stored root path. Track ratings share one key
 * prefix, so they can be listed and cleared together.
 */
package club.cyvenix.mobile.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import club.cyvenix.mobile.android.database.ConfigDatabase;
import club.cyvenix.mobile.android.objects.Date;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

public class AppSettings
{
    /**
     * Needed for the one-time SharedPreferences migration and for listing storage roots in the
     * root methods.
     */
    private Context context;
    /**
     * Backing store for all reads and writes after construction.
     */
    private ConfigDatabase cd;

    //region to and from
    public static AppSettings from(Context context)
    {
        // Builds a fresh instance on each call, so each call also repeats the migration-flag check
        // in the constructor.
        return new AppSettings(context);
    }
    //endregion

    //region Constructor
    public AppSettings(Context context)
    {
        this.context = context;
        cd = new ConfigDatabase(context);

        // One-time migration of the old shared preferences into the config database
        if(false == cd.getBoolean("configurationupgraded", false))
        {
            SharedPreferences sp = this.context.getSharedPreferences("cyvenix.settings", Context.MODE_PRIVATE);
            // Only Boolean, String, Integer and Long values are copied, and any other stored type
            // is skipped. The old preferences file is left in place.
            for(String key : sp.getAll().keySet())
            {
                Object o = sp.getAll().get(key);
                if(o instanceof Boolean) {
                    cd.putBoolean(key, (boolean) o);
                }
                else if(o instanceof String) {
                    cd.putString(key, (String) o);
                }
                else if(o instanceof Integer) {
                    cd.putInt(key, (int)o);
                }
                else if(o instanceof Long) {
                    cd.putLong(key, (long)o);
                }
            }

            // This flag is written only after the copy loop, so if construction throws partway,
            // the migration runs again next time.
            cd.putBoolean("configurationupgraded", true);
        }
    }
    //endregion

    public <T> T getValue(String key, Class<T> dataType)
    {
        // Returns null when dataType is null or is not String, Integer, Long or Boolean. Otherwise
        // a missing key yields that type's default, so getValue("ratetime", Long.class) gives 0L
        // when unset.
        T value = null;
        if(null != dataType)
        {
            if(dataType.getCanonicalName().equals(String.class.getCanonicalName())) {
                value = dataType.cast(this.cd.getString(key, ""));
            }
            else if(dataType.getCanonicalName().equals(Integer.class.getCanonicalName())) {
                value = dataType.cast(this.cd.getInt(key, 0));
            }
            else if(dataType.getCanonicalName().equals(Long.class.getCanonicalName())) {
                value = dataType.cast(this.cd.getLong(key, 0L));
            }
            else if(dataType.getCanonicalName().equals(Boolean.class.getCanonicalName())) {
                value = dataType.cast(this.cd.getBoolean(key, false));
            }
        }

        return value;
    }

    public void setRateTime(long time) {
        this.cd.putLong("ratetime", time);
    }

    public void setPublicKey(String publicKey)
    {
        this.cd.putString("publickey", publicKey);
    }

    public void setTrackRating(String trackId, int rating)
    {
        // For example, trackId "abc" gives the key "musicTrackID_Rating_abc"; getTrackRatings
        // strips the same prefix back off.
        final String key = String.format("musicTrackID_Rating_%s", trackId);
        this.cd.putInt(key, rating);
    }

    public void setValue(String key, Object value)
    {
        // A null value, or any type other than String, Integer, Long or Boolean, is ignored and
        // nothing is written.
        if(value instanceof String) {
            cd.putString(key, (String)value);
        }
        else if(value instanceof Integer) {
            cd.putInt(key, (Integer)value);
        }
        else if(value instanceof Long) {
            cd.putLong(key, (Long)value);
        }
        else if(value instanceof Boolean) {
            cd.putBoolean(key, (Boolean)value);
        }
    }

    public void setUseWifiAndMobile(boolean useWifiAndMobile)
    {
        this.cd.putBoolean("usewifiandmobile", useWifiAndMobile);
    }

    public boolean hasPublicKey()
    {
        // Relies on getPublicKey returning "" for a missing key, so an unset key counts as absent.
        return !this.getPublicKey().equalsIgnoreCase("");
    }

    public boolean selectRoot(int type)
    {
        // Takes the first root of the requested type, stores its path (the app files directory on
        // that volume) and its type, and returns true. With no match nothing is stored and the
        // result is false.
        boolean rootnotfound = true;
        for(StorageRoots.StorageRoot sr : StorageRoots.listStorageRoots(this.context))
        {
            if(sr.getType() == type)
            {
                this.cd.putString("rootpath", sr.getPath().getAbsolutePath());
                this.cd.putInt("roottype", sr.getType());
                rootnotfound = false;
                break;
            }
        }

        return !rootnotfound;
    }

	//region Getter
    public long getRunCount() {
        return this.cd.getLong("runcount", 0L);
    }

	public long getRateTime() {
		return this.cd.getLong("ratetime", 0L);
	}

	public int getTrackRating(String trackId)
    {
        final String key = String.format("musicTrackID_Rating_%s", trackId);
        // -1 means no rating is stored for this track; getTrackRatings drops negative values.
        return this.cd.getInt(key, -1);
    }

    public boolean isUseWifiAndMobile() { return this.cd.getBoolean("usewifiandmobile", false); }



    public File getFolder(int type) {
        File f = null;
        // With no stored root, this falls back to the primary external storage plus
        // "/CyveNix".
        final String path = this.cd.getString("rootpath", Environment.getExternalStorageDirectory() + "/CyveNix");
        // Type 0 is the root itself, 1 its .albumArts subfolder and 50 its .logs subfolder, and
        // any other type returns null. For example, root "/x/CyveNix" with type 1 gives
        // "/x/CyveNix/.albumArts/".
        switch (type) {
            case 0:
                f = new File(String.format("%s/", path));
                break;
            case 1:
                f = new File(String.format("%s/.albumArts/", path));
                break;
            case 50:
                f = new File(String.format("%s/.logs/", path));
                break;
            default:
                break;
        }

        return f;
    }

    public String getPublicKey() {
        return this.cd.getString("publickey", "");
    }

    public boolean isAutoUpdate() {
        return this.cd.getBoolean("autoupdate", false);
    }

    public int getRootType() { return this.cd.getInt("roottype", -1); }

    public boolean isNotifyNextSong() {
        return this.cd.getBoolean("notifynextsong", false);
    }

    public boolean isDefaultPlayer() {
        return this.cd.getBoolean("defaultplayer", false);
    }

    public boolean isRootInMainStorage() {
        boolean result = false;

        // True only when the root type is 100 and the stored path equals "<primary
        // volume>/CyveNix".
        if(this.getRootType() == 100)
        {
            String path = this.cd.getString("rootpath", "");
            // An empty stored path returns false without listing any volumes.
            if(path.compareTo("") != 0)
            {
                // Only the first type-100 volume is compared, because the break ends the search
                // whether or not its path matched.
                for(StorageRoots.StorageRoot sr : StorageRoots.listStorageRoots(this.context))
                {
                    if(sr.getType() == 100) {
                        String root = new File(sr.getRoot(), "CyveNix").getAbsolutePath();
                        if(root.compareTo("") != 0)
                        {
                            if(path.compareTo(root) == 0) {
                                result = true;
                            }
                        }

                        break;
                    }
                }
            }
        }

        return  result;
    }

    public boolean isRetryOnFail() {
        // Defaults to true, while the other boolean settings here default to false.
        return this.cd.getBoolean("retryonfail", true);
    }

    public boolean isRootWritable() {
        boolean result = false;
        final String path      = this.cd.getString("rootpath", Environment.getExternalStorageDirectory()+ "/CyveNix");
        // The first volume whose files path is a prefix of the stored root decides the result. It
        // is true only if that volume directory exists and is readable and writable, and false
        // when no volume matches.
        for(StorageRoots.StorageRoot sr : StorageRoots.listStorageRoots(this.context))
        {
            if(path.indexOf(sr.getPath().getAbsolutePath()) == 0)
            {
                if(sr.getPath().exists() && sr.getPath().canRead() && sr.getPath().canWrite()) {
                    result = true;
                }
                break;
            }
        }

        return result;
    }
    //endregion

    //region Setter
    public void setAutoUpdate(boolean autoupdate) {
        this.cd.putBoolean("autoupdate", autoupdate);
    }

    public void setNotifyNextSong(boolean notifynextsong) {
        this.cd.putBoolean("notifynextsong", notifynextsong);
    }

    public void setDefaultPlayer(boolean defaultplayer) {
        this.cd.putBoolean("defaultplayer", defaultplayer);
    }

    public void setRetryOnFail(boolean retryonfail) {
        this.cd.putBoolean("retryonfail", retryonfail);
    }

    public void setLastTrashRequestDateTime(long milliseconds) {
        this.cd.putLong("lasttrashrequestdatetime", milliseconds);
    }

    public long getLastTrashRequestDateTime() {
        return this.cd.getLong("lasttrashrequestdatetime", 0L);
    }

    public void setAlarmTime(long timestamp) {
        this.cd.putLong("alarmTime", timestamp);
    }

    public void setHolyPlayer(long timestamp) {
        this.cd.putLong("holyPlayer", timestamp);
        // Also raises the flag read by isHolyTriggered, and no method in this class clears it.
        this.cd.putBoolean("holyTriggered", true);
    }
    //endregion

    public void incrementRunCount() {
        final String key = "runcount";
        // getRunCount yields 0 when unset, so the first call stores 1.
        final long oldValue = this.getRunCount();
        this.cd.putLong(key, oldValue + 1);
    }

    public boolean ensureRoot()
    {
        boolean result = true;

        // Only an empty or missing rootpath triggers selection; an existing path is kept as it is.
        boolean rootNotSet        = this.cd.getString("rootpath", "").equals("");
        if(rootNotSet)
        {
            StorageRoots.StorageRoot[] storageRoots = StorageRoots.listStorageRoots(this.context);
            int initialStorageCount = storageRoots.length;
            // With exactly one volume, the primary type is chosen automatically. The method
            // returns false only when no root is stored and there are zero or several volumes.
            if(initialStorageCount == 1) {
                this.selectRoot(100);
            }
            else {
                result = false;
            }
        }

        return result;
    }

    private void remove(String key) {
        // Passes the key to removeWithPrefix, so it acts as a prefix; clearTrackRatings uses this
        // to drop the rating keys together.
        this.cd.removeWithPrefix(key);
    }

    public Hashtable<String, Integer> getTrackRatings()
    {
        Hashtable<String, Integer> trackRatings = new Hashtable<>();
        // Values are read back as Long here, although setTrackRating writes them with putInt.
        Map<String, Object> keyValuesRatings = this.cd.getAllWithPrefix("musicTrackID_Rating_");
        for (String key : keyValuesRatings.keySet())
        {
            final String trackId             = key.replace("musicTrackID_Rating_", "");
            final Integer songRating          = ((Long)keyValuesRatings.get(key)).intValue();
            // Negative ratings such as the -1 default are skipped, and the first value for a track
            // id wins. For example, key "musicTrackID_Rating_abc" with 4 becomes entry abc mapped
            // to 4.
            if(false == trackRatings.containsKey(trackId) && songRating > -1)
            {
                trackRatings.put(trackId, songRating);
            }
        }

        // Callers get null rather than an empty table when no rating qualifies.
        return trackRatings.size() == 0 ? null : trackRatings;
    }

    public void clearTrackRatings()
    {
        this.remove("musicTrackID_Rating_");
    }

    public long getAlarmTime() {
        return this.cd.getLong("alarmTime", 0L);
    }

    public long getHolyPlayer() {
        // -1 marks that no timestamp has been stored.
        return this.cd.getLong("holyPlayer", -1L);
    }

    public boolean isHolyTriggered() {
        return this.cd.getBoolean("holyTriggered", false);
    }

    public boolean isLatestSuccessInFuture() {
        final String key = "latestSuccessDate";
        final Date startDate = new Date(this.cd.getLong(key, new Date().toNumber(false)));
        final Date today     = new Date();
        // The difference is today minus the stored date, so it is negative only when the stored
        // date lies after the current moment.
        long diffMiliseconds = today.getValue().getTime() - startDate.getValue().getTime();
        return (diffMiliseconds < 0);
    }

    public void updateLatestSuccessDate() {
        // Skips the write while the stored date is in the future, so such a date is never replaced
        // by an earlier one.
        if(false == this.isLatestSuccessInFuture()) {
            this.cd.putLong("latestSuccessDate", new Date().toNumber(false));
        }
    }
}
