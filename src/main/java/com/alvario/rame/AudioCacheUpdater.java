package com.alvario.rame;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache-map file AUDIO_CACHE_FILENAME (the map
 * AudioCacheService has registered for it, else the file's, else a new one) and saves that file; broadcasts
 * SAVED (or ERROR) with all the extras it got.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started as a foreground service
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.alvario.rame.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.alvario.rame.extra.KEY");
        String result = "SAVED";
        try {
            File f = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = f.exists() ? AudioCacheMap.load(f) : new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            }
            map.setItemPath(key, intent.getStringExtra("com.alvario.rame.extra.PATH"));
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(f);
        } catch (Exception e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.alvario.rame.AudioCacheUpdater.broadcast." + result).putExtras(intent));
    }
}
