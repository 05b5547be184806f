/*
 * Keeps an in-memory cache map of downloaded audio items and drives the background services that
 * download files and load, save or update map files. Requests arrive through onStartCommand or the
 * AudioCacheApi methods, and results come back as local broadcasts. Four inner receivers,
 * registered in onCreate, handle those broadcasts: they update the current map, the
 * pending-download set and the active-download counter, then re-broadcast under AudioCache action
 * names. Each download raises the counter and puts the service in the foreground; every
 * completion, cancellation or error lowers it, and at zero a dirty map is saved and the foreground
 * state dropped. A static registry lets code that holds only a filename reach its map.
 */
package com.alvario.rame;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.alvario.rame.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Item queries and updates from AudioCacheApi are forwarded to the current cacheMap and do
 * nothing, or return empty values, when it is null. LocalBroadcastManager delivers to the
 * receivers below on the main thread.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Static, so it outlives any one service instance in the process. It stays null until the
     * first registerCacheMap call creates it, so every reader checks for null first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    // for downloading
    private int activeDownloads;
    /**
     * URIs with a download in flight. It is created lazily by addPendingDownload and reset to null
     * by removePendingDownload once it empties, so null means "none pending".
     */
    private Set<String> pendingDownloads;
    /**
     * Obtained in onCreate; it is used to create the channel and to repost progress under the
     * foreground notification id.
     */
    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and then reused, so progress updates edit the same
     * notification rather than building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    // the filename for the current cache map
    String currentFilename = "";

    // intent receivers
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered in onCreate, and unregistered and nulled in
     * onDestroy; the null checks there keep registration single.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // for sending local broadcasts
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    // the current cache map
    AudioCacheMap cacheMap;

    // for saver
    private String savedFilename;
    /**
     * Stamped by statusCallback and after a load; isDirty compares it with lastSavedTime.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for the file in savedFilename.
     */
    private long lastSavedTime;

    // for loader
    private String loadingFilename;
    /**
     * A map file to load once the save in progress ends. The saver receiver loads it after SAVED,
     * CANCELLED or ERROR, and loadFile clears it when it loads that name directly.
     */
    private String queuedFilename = "";

    // external listener for status changes
    private AudioCacheApi.StatusListener statusListener;

    // the callback for when a file is deleted
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
    {
        // Every map this service creates or adopts gets this callback. It turns the map's delete
        // result into a DELETED broadcast, or into an ERROR broadcast with a formatted message
        // naming the path.
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean result)
        {
            if (result)
            {
                broadcastDeleted(fromUri, toPath);
            }
            else
            {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    // the callback for changing the status of an item in the CacheMap
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener()
    {
        // Every map this service selects gets this listener. Each status change stamps
        // lastChangeTime, publishes a STATUS_CHANGE broadcast and then informs the optional
        // external listener.
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status)
        {
            // This stamp is what makes isDirty true, so that the next finishDownload at zero, or
            // onDestroy, starts a save.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.alvario.rame.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Sent as the enum constant's name rather than the enum object.
            intent.putExtra("com.alvario.rame.extra.STATUS", status.name());
            intent.putExtra("com.alvario.rame.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);

            // Optional. When it is null, the broadcast is the only notification sent.
            if (statusListener != null)
            {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * The default map built here has deleteCallback but no status listener; onCreate attaches
     * statusCallback. The default map is not placed in the static registry.
     */
    public AudioCacheService()
    {
        super();
        localBroadcastManager = null;
        pendingDownloads = null;
        activeDownloads = 0;
        downloaderReceiver = null;
        saverReceiver = null;
        loaderReceiver = null;
        updaterReceiver = null;
        notificationManager = null;
        notificationBuilder = null;

        // initialize the default cache map
        cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
    }

    /**
     * The capacity given to every map this service creates.
     */
    static int defaultCapacity()
    {
        return 1024;
    }

    /**
     * Pairs with finishDownload. The download method calls this on every path past its pending
     * check, and paths that end at once call finishDownload to undo the increment. The shared id
     * means progress notifications replace this one.
     */
    private void startForegroundNotification(Notification n)
    {
        ++activeDownloads;

        // start foreground notification
        startForeground(R.id.audio_download_notification, n);
    }

    // helper for starting the service which updates the file with the key
    private void startUpdater(String filename, String key, String path, Intent params)
    {
        // All three strings must be non-empty; otherwise no updater is started.
        if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty())
        {
            return;
        }

        Intent intent = new Intent("com.alvario.rame.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (params != null)
        {
            // Copies the downloader broadcast's extras, including any autoplay flag and intent.
            // The extras put after this override copies with the same names.
            intent.putExtras(params.getExtras());
        }

        intent.putExtra("com.alvario.rame.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.alvario.rame.extra.KEY", key);
        intent.putExtra("com.alvario.rame.extra.PATH", path);

        // On Android O and later, a service started this way must call startForeground soon after
        // it starts, or the platform stops it.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * A null or empty name is ignored. A null map removes the entry for that name, and a non-null
     * map replaces any entry already stored under it.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null)
            {
                if (cacheMap != null)
                {
                    cacheMaps.put(fileName, cacheMap);
                }
                else
                {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Reads the "notfound_" flag that markNotFound writes. It returns false for an empty name or a
     * missing key. fileName must be non-null because length() is called on it.
     */
    static boolean wasNotFound(Context context, String fileName)
    {
        boolean result = false;
        if (fileName.length() > 0)
        {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null)
            {
                result = sp.getBoolean("notfound_" + fileName, false);
            }
        }

        return result;
    }

    // start the Saver async task
    private void startSaver(String fileName, AudioCacheMap cacheMap)
    {
        // At most one save is started per name until the saver reports back, since savedFilename
        // is cleared only by the saver receiver or onDestroy. Example: two SAVE_CACHE commands for
        // "a" in a row start a single saver.
        if (fileName == null || fileName.length() <= 0 || cacheMap == null || fileName.equals(savedFilename))
        {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver receives only the filename, so the map is registered under that name before
        // the saver starts.
        registerCacheMap(fileName, cacheMap);

        intent.putExtra("com.alvario.rame.extra.FILENAME", fileName);
        // This value both blocks a repeat save and is matched by the saver receiver to accept the
        // result.
        savedFilename = fileName;
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or before any map has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null)
        {
            return null;
        }

        return cacheMaps.get(fileName);
    }

    /**
     * The flag is written with apply, so it is stored asynchronously; wasNotFound reads it back.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName == null || fileName.length() <= 0)
        {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Adopts a map loaded from another file as the current map, merges the current map's items
     * into it, then deletes that file and forgets its name. Example: with current "a" and loaded
     * "b", b's map absorbs a's items, is registered as "a", file "b" is deleted, notfound_b is set
     * and "b" leaves the registry. It returns false without changing anything when the name is
     * empty, equals the current name, or is not registered.
     */
    private boolean mergeAndDelete(String fileName)
    {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFilename))
        {
            return false;
        }

        AudioCacheMap result = getCacheMap(fileName);
        if (result == null)
        {
            return false;
        }

        // The adopted map must report to this service so that its changes stamp lastChangeTime and
        // are broadcast.
        result.deleteCallback = deleteCallback;
        result.statusListener = statusCallback;

        // merge
        if (result != cacheMap && cacheMap != null)
        {
            // The direction is current into loaded: the loaded map keeps its object identity and
            // receives the current entries.
            result.mergeFrom(cacheMap);
        }

        cacheMap = result;
        // Until the removal below, the same map is registered under both names.
        registerCacheMap(currentFilename, cacheMap);

        // delete
        File f = getFileStreamPath(fileName);
        String path = f.getAbsolutePath();
        if (f.exists())
        {
            // delete the merged cache file
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
            {
                // Only a failed delete is reported; success sends no broadcast.
                @Override
                public void onResult(boolean result)
                {
                    if (!result)
                    {
                        broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(new String[]{path});
        }

        // Persisted so that wasNotFound returns true for this name from now on.
        markNotFound(this, fileName);

        // remove from registry again
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
        {
            cacheMaps.remove(fileName);
        }

        return true;
    }

    private void saveIfChanged()
    {
        // A save starts only when a change is newer than the last confirmed save.
        if (isDirty())
        {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Tells listeners that no download was needed because the file already exists at toPath.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        // send broadcast
        Intent intent = new Intent();
        intent.setAction("com.alvario.rame.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvario.rame.extra.FROM_URI", fromUri);
        intent.putExtra("com.alvario.rame.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: lastChangeTime 1000 and lastSavedTime 900 give true; after a SAVED stamp at 1200
     * this gives false until the next status change.
     */
    private boolean isDirty()
    {
        return lastChangeTime > lastSavedTime;
    }

    /*
     * Notification start.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // The channel id "audio_cache" must match the channel created in onCreate. The
        // notification is ongoing, alerts once so progress updates stay silent, and shows no
        // timestamp.
        if (notificationBuilder == null)
        {
            // create the downloading notification
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /*
     * Notification end.
     */

    private void removePendingDownload(String fromUri)
    {
        // Removing an absent URI does nothing. An emptied set returns to null, which isPending and
        // addPendingDownload both treat as empty.
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
            {
                pendingDownloads = null;
            }
        }
    }

    /**
     * The clamp keeps the count from going negative when more completions arrive than downloads
     * were counted. At zero, a dirty map is saved and stopForeground(true) also removes the
     * notification.
     */
    private void finishDownload()
    {
        --activeDownloads;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/' or, if there is none, after the last backslash.
     * Examples: "/x/y/song.mp3" gives "song.mp3", "c:\\d\\t.mp3" gives "t.mp3", "t.mp3" comes back
     * unchanged, and null gives "".
     */
    private static String extractFileName(String path)
    {
        if (path == null)
        {
            return "";
        }

        String result = path;

        int i = result.lastIndexOf('/');
        if (i < 0)
        {
            i = result.lastIndexOf('\\');
        }
        // With no separator, i stays at -1 and the whole string is kept.
        if (i >= 0)
        {
            result = result.substring(i + 1);
        }

        return result;
    }

    /**
     * Adding a URI that is already present leaves the set unchanged, so a repeated DOWNLOADING
     * broadcast is harmless.
     */
    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * Subject to startSaver's guards, so an empty name or a save already running for this name
     * does nothing.
     */
    final void save(String fileName)
    {
        startSaver(fileName, cacheMap);
    }

    /**
     * This setter and the two below forward to the current map and do nothing when it is null;
     * status changes then reach statusCallback through the map.
     */
    public final void setItemSize(String fromUri, int itemSize)
    {
        if (cacheMap != null)
        {
            cacheMap.setItemSize(fromUri, itemSize);
        }
    }

    public final void setItemSizeAndState(String fromUri, int itemSize, CacheItem.CacheStatus status)
    {
        if (cacheMap != null)
        {
            cacheMap.setItemSizeAndState(fromUri, itemSize, status);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status)
    {
        if (cacheMap != null)
        {
            cacheMap.setItemStatus(fromUri, status);
        }
    }

    /**
     * The result broadcast listeners receive for a finished download. The downloader receiver
     * sends it directly, and the updater receiver sends it after the updater reports SAVED.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        // send broadcast
        Intent intent = new Intent();
        intent.setAction("com.alvario.rame.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvario.rame.extra.FROM_URI", fromUri);
        intent.putExtra("com.alvario.rame.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /* Select a cache map.
     * Parameters:
     *   filename - the filename for the cache map
     *   merge - if true, the current cache map is merged into the new one
     */
    final void selectCacheMap(String filename, boolean merge)
    {
        // An unregistered name gets a new empty map that is registered and then filled by an
        // asynchronous load, replacing the previous map whatever merge says. A registered map is
        // adopted, taking the current map's items only when merge is true and it is a different
        // object.
        AudioCacheMap result = getCacheMap(filename);
        if (result == null)
        {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
            cacheMap.statusListener = statusCallback;

            // The new map is registered under the name before the load is requested.
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else
        {
            result.deleteCallback = deleteCallback;
            result.statusListener = statusCallback;

            // merge
            if (merge && cacheMap != null && result != cacheMap)
            {
                result.mergeFrom(cacheMap);
            }

            cacheMap = result;
        }

        // set the current cache name
        currentFilename = filename;
    }

    /**
     * Returns true without counting when the URI is already pending. It also returns true when the
     * file is already cached and present, after an ALREADY_IN_CACHE broadcast and with the count
     * undone, or after starting FileDownloader. It returns false, with the count undone, for a
     * missing map, an empty URI or no network.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
    {
        // Checked before going to the foreground so that a repeated request does not raise
        // activeDownloads twice.
        if (isPending(fromUri))
        {
            return true;
        }

        // go to the foreground with the download notification
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            if (!overwrite)
            {
                if (cacheMap.isItemCached(fromUri))
                {
                    String toPath = cacheMap.getItemPath(fromUri);
                    // The cached flag alone is not enough: if the file has vanished, the item is
                    // downloaded again.
                    if (new File(toPath).exists())
                    {
                        cacheMap.setItemStatus(fromUri, CacheStatus.READY);

                        broadcastAlreadyInCache(fromUri, toPath);
                        finishDownload();
                        return true;
                    }
                }
            }

            // NetworkChecker is given the application context in onCreate.
            if (NetworkChecker.isConnected())
            {
                cacheMap.setItemStatus(fromUri, CacheStatus.QUEUED);

                // create destination directory
                File d = new File(cacheMap.getCacheDirectory());
                // The result is ignored, since mkdirs also returns false when the directory
                // already exists.
                d.mkdirs();

                // calculate save to path and add it to the item
                String toPath = cacheMap.generateItemPath(fromUri);
                // The item holds its target path before any downloader broadcast for it can
                // arrive.
                cacheMap.setItemPath(fromUri, toPath);

                // request download in the background
                Intent service = new Intent(this, FileDownloader.class);
                service.putExtra("com.alvario.rame.extra.FROM_URI", fromUri);
                service.putExtra("com.alvario.rame.extra.TO_PATH", cacheMap.getItemPath(fromUri));
                service.putExtra("com.alvario.rame.extra.ACCEPT_HEADER", "audio/*");
                service.putExtra("com.alvario.rame.extra.AUTOPLAY", autoPlay);
                // The receiver compares this name with currentFilename to tell whether a result
                // belongs to the map that started the download.
                service.putExtra("com.alvario.rame.extra.AUDIO_CACHE_FILENAME", currentFilename);
                service.putExtra("com.alvario.rame.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                {
                    service.putExtra("com.alvario.rame.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The downloader is always told not to overwrite; this method's overwrite argument
                // only decides whether the cache check above is skipped.
                service.putExtra("com.alvario.rame.extra.OVERWRITE", false);

                ArrayList<String> list = new ArrayList<>();
                // An HTML response would be an error page or redirect rather than audio, so it is
                // listed as unacceptable.
                list.add("text/html"); // responses of this type are not accepted as audio
                service.putStringArrayListExtra("com.alvario.rame.extra.UNACCEPTABLE_MIME_TYPES", list);

                startService(service);
                addPendingDownload(fromUri);

                return true;
            }
        }

        finishDownload();
        return false;
    }

    public final String getCacheDirectory()
    {
        if (cacheMap != null)
        {
            return cacheMap.getCacheDirectory();
        }
        return "";
    }

    // load cache from a cache file
    final void loadFile(String fileName)
    {
        // A request for the name already loading is ignored. loadingFilename is cleared by the
        // loader receiver, and for LOADED only when the name matches currentFilename.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFilename))
        {
            return;
        }

        // start loading
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.alvario.rame.extra.FILENAME", fileName);

        loadingFilename = fileName;
        startService(intent);

        // A direct load satisfies any queued request for the same file.
        if (fileName.equals(queuedFilename))
        {
            queuedFilename = "";
        }
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        // send broadcast
        Intent intent = new Intent();
        intent.setAction("com.alvario.rame.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvario.rame.extra.FROM_URI", fromUri);
        intent.putExtra("com.alvario.rame.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String fromUri, boolean flag)
    {
        if (cacheMap != null)
        {
            cacheMap.setItemFlag(fromUri, flag);
        }
    }

    /**
     * Carries an empty FILE and no message, so listeners cannot tell which item failed.
     */
    final void broadcastError()
    {
        // send broadcast
        Intent intent = new Intent();
        intent.setAction("com.alvario.rame.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvario.rame.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message)
    {
        // send broadcast
        Intent intent = new Intent();
        intent.setAction("com.alvario.rame.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvario.rame.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.alvario.rame.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isPending(String fromUri)
    {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Same as a DOWNLOAD command without overwrite or autoplay.
     */
    public final boolean downloadItem(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns false for a missing map, an empty URI or an item that is not cached. Otherwise it
     * returns true at once, even though the delete runs asynchronously and may fail later; a
     * failure then arrives as an ERROR broadcast with a message.
     */
    public final boolean deleteCachedFile(final String fromUri)
    {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 || !cacheMap.isItemCached(fromUri))
        {
            return false;
        }

        final String path = cacheMap.getItemPath(fromUri);
        // A cached item with no path is reported as handled, and nothing is changed.
        if (path == null || path.length() <= 0)
        {
            return true;
        }

        if (new File(path).exists())
        {
            // first delete the file if it is cached
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
            {
                @Override
                public void onResult(boolean result)
                {
                    if (result)
                    {
                        cacheMap.setItemFlag(fromUri, false);
                        // READY with the flag cleared leaves the item tracked but no longer
                        // cached.
                        cacheMap.setItemStatus(fromUri, CacheStatus.READY);

                        broadcastDeleted(fromUri, path);
                    }
                    else
                    {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(new String[]{path});
        }
        else
        {
            // The file is already gone, so only the map is reset; no DELETED broadcast is sent on
            // this path.
            cacheMap.setItemFlag(fromUri, false);
            cacheMap.setItemStatus(fromUri, CacheStatus.READY);
        }

        return true;
    }

    public final CacheItem getItem(String fromUri)
    {
        // With no map, this and the accessors below return empty values: CacheItem.empty(), false
        // or "".
        return (cacheMap != null) ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isItemTracked(String fromUri)
    {
        return (cacheMap != null) ? cacheMap.isItemTracked(fromUri) : false;
    }

    public final boolean isItemCached(String fromUri)
    {
        return (cacheMap != null) ? cacheMap.isItemCached(fromUri) : false;
    }

    public final String getItemPath(String fromUri)
    {
        return (cacheMap != null) ? cacheMap.getItemPath(fromUri) : "";
    }

    public final String getItemFileName(String fromUri)
    {
        return (cacheMap != null) ? cacheMap.getItemFileName(fromUri) : "";
    }

    /**
     * Sent after a map file has been loaded into, or merged with, the current map.
     */
    final void broadcastLoaded(String fileName)
    {
        // send broadcast
        Intent intent = new Intent();
        intent.setAction("com.alvario.rame.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvario.rame.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for a cancelled save as well as a cancelled load, keyed by filename.
     */
    final void broadcastCancelled(String fileName)
    {
        // send broadcast
        Intent intent = new Intent();
        intent.setAction("com.alvario.rame.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvario.rame.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients get a fresh ServiceBinder wrapping this instance on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must run before any download so that NetworkChecker.isConnected has a context.
        NetworkChecker.setContext(getApplicationContext());

        // local broadcast receiver
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // notification channel for android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel must exist before a notification on "audio_cache" is posted on O and
            // later. Low importance with no lights, vibration or badge, and hidden on the lock
            // screen.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // create a default cache map if there isn't one
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            // The constructor's map is normally present here; a null map or the EMPTY placeholder
            // is replaced.
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
        }

        // Attached here because the constructor's map was built without a status listener.
        cacheMap.statusListener = statusCallback;

        // listen to DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED, and ERROR broadcasts of FileDownloader
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alvario.rame.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.alvario.rame.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.alvario.rame.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.alvario.rame.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.alvario.rame.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            // new never returns null, so registration always happens on this path.
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // listen to SAVED, CANCELLED, and ERROR broadcasts of AudioCacheSaver
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alvario.rame.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.alvario.rame.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.alvario.rame.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any stale save name so that the first startSaver is not blocked.
                savedFilename = "";
            }
        }

        // listen to LOADED, FILE_NOT_FOUND, CANCELLED, and ERROR broadcasts of AudioCacheLoader
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alvario.rame.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.alvario.rame.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.alvario.rame.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.alvario.rame.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears any stale load name so that the first loadFile is not ignored.
                loadingFilename = "";
            }
        }

        // listen to SAVED, CANCELLED, and ERROR broadcasts of AudioCacheUpdater
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alvario.rame.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.alvario.rame.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.alvario.rame.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // stop receiving broadcasts
        if (downloaderReceiver != null)
        {
            // Receivers are removed first, so no broadcast reaches this instance while its state
            // is torn down.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savedFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save if changed
        saveIfChanged();

        if (cacheMap != null)
        {
            // The map may stay reachable through the static registry, so it is detached from this
            // instance's callbacks.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the platform call onRebind when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent and its action must be non-null, since getAction().equals is called directly.
        String action = intent.getAction();
        // start
        if (action.equals("com.alvario.rame.AudioCache.action.START"))
        {
            // nothing to do
        }
        // save cache map
        else if (action.equals("com.alvario.rame.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.alvario.rame.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current map file.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            // Saves unconditionally unless ONLY_IF_CHANGED is set. Example: with the flag set,
            // lastChangeTime 500 and lastSavedTime 700, nothing is saved.
            if (!intent.getBooleanExtra("com.alvario.rame.extra.ONLY_IF_CHANGED", false) || isDirty())
            {
                save(filename);
            }
        }
        // load cache map
        else if (action.equals("com.alvario.rame.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.alvario.rame.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            // Loading does not switch the current map; the LOADED broadcast is applied only if its
            // name is currentFilename.
            loadFile(filename);
        }
        // set item
        else if (action.equals("com.alvario.rame.AudioCache.action.SET_ITEM"))
        {
            // not handled
        }
        // download
        else if (action.equals("com.alvario.rame.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.alvario.rame.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.alvario.rame.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.alvario.rame.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alvario.rame.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; outcomes reach callers only through broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        // delete
        else if (action.equals("com.alvario.rame.AudioCache.action.DELETE"))
        {
            deleteCachedFile(intent.getStringExtra("com.alvario.rame.extra.FROM_URI"));
        }

        // If the process is killed, the service is not recreated to redeliver a command.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    // broadcasts of FileDownloader to this service
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // This receiver is registered only while cacheMap is non-null, so the unchecked
            // cacheMap calls below are valid.
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.alvario.rame.extra.AUDIO_CACHE_FILENAME");
            // Downloads carry the currentFilename that was set when they started. If another map
            // has been selected since, this is false and the item must be tracked by the current
            // map to be handled.
            boolean forCurrentFile = filename != null && filename.equals(currentFilename);

            // only accept DOWNLOADING broadcasts if the current filename matches
            // or if the current filename does not match but the item is tracked
            if ("com.alvario.rame.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.alvario.rame.extra.FROM_URI");
                // Results from another map file are ignored unless the current map also tracks the
                // URI.
                if (fromUri == null || fromUri.length() <= 0 || (!forCurrentFile && !cacheMap.isItemTracked(fromUri)))
                {
                    return;
                }

                String toPath = intent.getStringExtra("com.alvario.rame.extra.TO_PATH");

                cacheMap.setItemStatus(fromUri, CacheStatus.DOWNLOADING);

                // Marks the URI pending even for downloads this instance did not start, so that a
                // later DOWNLOADED for it is counted down.
                addPendingDownload(fromUri);

                // send broadcast
                Intent broadcast = new Intent();
                broadcast.setAction("com.alvario.rame.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.alvario.rame.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.alvario.rame.extra.TO_PATH", toPath);

                localBroadcastManager.sendBroadcast(broadcast);
            }
            // The action checks are separate ifs, but each action is distinct, so at most one
            // branch runs.
            if ("com.alvario.rame.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.alvario.rame.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                {
                    return;
                }

                // update the cache map if appropriate
                if (forCurrentFile || cacheMap.isItemTracked(fromUri))
                {
                    String toPath = intent.getStringExtra("com.alvario.rame.extra.TO_PATH");
                    // The flag marks the item as cached, which isItemCached and the cache check in
                    // download rely on.
                    cacheMap.setItemFlag(fromUri, true);
                    cacheMap.setItemStatus(fromUri, CacheStatus.DOWNLOADED);

                    if (intent.getBooleanExtra("com.alvario.rame.extra.AUTOPLAY", false))
                    {
                        PendingIntent pi = intent.getParcelableExtra("com.alvario.rame.extra.AUTOPLAY_INTENT");
                        if (pi != null)
                        {
                            try
                            {
                                // A cancelled PendingIntent is ignored; the download still counts
                                // as finished.
                                pi.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                            }
                        }
                    }

                    // only decrement if this is from the current map or
                    // if there was a pending operation for this item
                    boolean decrement = forCurrentFile || isPending(fromUri);

                    removePendingDownload(fromUri);

                    // send broadcast
                    broadcastDownloaded(fromUri, toPath);

                    // finish download
                    if (decrement)
                    {
                        finishDownload();
                    }
                }

                // if the item's file name does not match this one and it is
                // downloaded, then update the file it's on
                if (!forCurrentFile)
                {
                    String toPath = intent.getStringExtra("com.alvario.rame.extra.TO_PATH");
                    startUpdater(filename, fromUri, toPath, intent);
                }
            }
            if ("com.alvario.rame.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.alvario.rame.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                {
                    return;
                }

                // only accept PROGRESS broadcasts if the current filename matches
                // or if the current filename does not match but the item is tracked
                if (forCurrentFile || cacheMap.isItemTracked(fromUri))
                {
                    // Both values default to 0 when absent. They are cast to int below, so sizes
                    // above Integer.MAX_VALUE bytes wrap.
                    long progress = intent.getLongExtra("com.alvario.rame.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.alvario.rame.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.alvario.rame.extra.TO_PATH");
                    if (toPath != null)
                    {
                        // Only the bare file name is shown as the notification text.
                        toPath = extractFileName(toPath);
                    }
                    else
                    {
                        toPath = "";
                    }

                    Notification n = getNotificationBuilder()
                            .setContentText(toPath)
                            .setProgress((int)total, (int)progress,false)
                            .build();

                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            if ("com.alvario.rame.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.alvario.rame.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                {
                    return;
                }

                // only handle CANCELLED broadcast if the current filename
                // matches or it the item is tracked
                if (forCurrentFile || cacheMap.isItemTracked(fromUri))
                {
                    cacheMap.setItemStatus(fromUri, CacheStatus.CANCELLED);
                    // The count is lowered only for downloads this instance counted, judged by the
                    // file name or the pending set.
                    if (forCurrentFile || isPending(fromUri))
                    {
                        removePendingDownload(fromUri);

                        // finish download
                        finishDownload();
                    }
                }
            }
            if ("com.alvario.rame.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.alvario.rame.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                {
                    return;
                }

                // only handle ERROR broadcast if the current filename
                // matches or it the item is tracked
                if (forCurrentFile || cacheMap.isItemTracked(fromUri))
                {
                    cacheMap.setItemStatus(fromUri, CacheStatus.ERROR);

                    String errMessage = intent.getStringExtra("com.alvario.rame.extra.ERROR_MESSAGE");
                    // A message, when present, is forwarded with the URI; otherwise only a generic
                    // ERROR is sent.
                    if (errMessage != null && errMessage.length() > 0)
                    {
                        // send broadcast
                        broadcastErrorMessage(fromUri, errMessage);
                    }
                    else
                    {
                        // send broadcast
                        broadcastError();
                    }

                    if (forCurrentFile || isPending(fromUri))
                    {
                        removePendingDownload(fromUri);

                        // finish download
                        finishDownload();
                    }
                }
            }
        }
    }

    // broadcasts of AudioCacheSaver to this service
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.alvario.rame.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                // only handle broadcast when it is for the same file
                String filename = intent.getStringExtra("com.alvario.rame.extra.FILENAME");
                // Results for any other file, or those arriving after savedFilename was cleared,
                // are ignored.
                if (filename != null && filename.equals(savedFilename))
                {
                    // Makes isDirty false until the next status change.
                    lastSavedTime = System.currentTimeMillis();

                    // send broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.alvario.rame.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.alvario.rame.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(broadcast);

                    // Cleared so that startSaver accepts this name again.
                    savedFilename = "";

                    // load queued cache
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.alvario.rame.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // only handle broadcast when it is for the same file
                String filename = intent.getStringExtra("com.alvario.rame.extra.FILENAME");

                if (filename != null && filename.equals(savedFilename))
                {
                    // send broadcast
                    broadcastCancelled(filename);

                    savedFilename = "";

                    // load queued cache
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.alvario.rame.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // only handle broadcast when it is for the same file
                String filename = intent.getStringExtra("com.alvario.rame.extra.FILENAME");

                if (filename != null && filename.equals(savedFilename))
                {
                    // send broadcast
                    broadcastError();

                    savedFilename = "";

                    // load queued cache
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    // broadcasts of AudioCacheLoader to this service
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.alvario.rame.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                // only handle broadcast when it is for the same file
                String filename = intent.getStringExtra("com.alvario.rame.extra.FILENAME");

                if (filename != null && filename.length() > 0)
                {
                    // Set on loads whose contents are meant to be folded into the current map,
                    // with their file deleted afterwards.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.alvario.rame.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // lastChangeTime is stamped only when the merge happened, so the merged
                        // map is saved under the current name later.
                        if (mergeAndDelete(filename))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename))
                    {
                        // Re-selects the registered map for the current file and re-attaches the
                        // callbacks. If the registry now holds a different map object for this
                        // name, the map in use is merged into it.
                        selectCacheMap(filename, true);

                        if (filename.equals(queuedFilename))
                        {
                            queuedFilename = "";
                        }

                        // Stamped so the loaded state counts as a change and a later save writes
                        // it back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Only this branch clears loadingFilename; a LOADED for any other name
                        // leaves it set.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.alvario.rame.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // only handle broadcast when it is for the same file
                String filename = intent.getStringExtra("com.alvario.rame.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename))
                {
                    // send broadcast
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }
            else if ("com.alvario.rame.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.alvario.rame.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.alvario.rame.extra.MERGE_AND_DELETE", false);
                // For a merge source, a missing file is only remembered as not found; no error is
                // broadcast.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    // send broadcast
                    broadcastError();

                    loadingFilename = "";
                }
            }
            else if ("com.alvario.rame.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // only handle broadcast when it is for the same file
                String filename = intent.getStringExtra("com.alvario.rame.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.alvario.rame.extra.MERGE_AND_DELETE", false);
                // Errors on merge sources are dropped without a broadcast.
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        // send broadcast
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // broadcasts of AudioCacheUpdater to this service
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // file data updater (FCU)
            if ("com.alvario.rame.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // The updater echoes the key it was given, which is the download's source URI.
                String fromUri = intent.getStringExtra("com.alvario.rame.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                {
                    return;
                }

                String toPath = intent.getStringExtra("com.alvario.rame.extra.PATH");

                // handle autoplay intent
                if (intent.getBooleanExtra("com.alvario.rame.extra.AUTOPLAY", false))
                {
                    PendingIntent pi = intent.getParcelableExtra("com.alvario.rame.extra.AUTOPLAY_INTENT");
                    if (pi != null)
                    {
                        try
                        {
                            pi.send();
                        }
                        catch (PendingIntent.CanceledException ex)
                        {
                        }
                    }
                }

                // Both branches broadcast DOWNLOADED, but only a counted, pending download lowers
                // the active count.
                if (isPending(fromUri))
                {
                    removePendingDownload(fromUri);

                    // send broadcast
                    broadcastDownloaded(fromUri, toPath);

                    // finish download
                    finishDownload();
                }
                else
                {
                    // send broadcast
                    broadcastDownloaded(fromUri, toPath);
                }
            }
            else if ("com.alvario.rame.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.alvario.rame.extra.KEY");
                // For a download that was not pending, a cancellation changes nothing here.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
                {
                    removePendingDownload(fromUri);

                    // finish download
                    finishDownload();
                }
            }
            else if ("com.alvario.rame.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.alvario.rame.extra.KEY");
                // Errors from the updater are not broadcast; only the pending entry and the count
                // are cleared.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
                {
                    removePendingDownload(fromUri);

                    // finish download
                    finishDownload();
                }
            }
        }
    }
}
