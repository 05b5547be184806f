package com.alvario.rame;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file of the app's files dir and
 * broadcasts SAVED (or ERROR) with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started as a foreground service
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.alvario.rame.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        try {
            if (map != null) {
                map.save(getFileStreamPath(fileName));
                result = "SAVED";
            }
        } catch (IOException e) {
            // ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.alvario.rame.AudioCacheSaver.broadcast." + result).putExtras(intent));
    }

    /** The notification the saver and the updater show while they work (AudioCacheService's channel). */
    static Notification notification(Service s) {
        return new NotificationCompat.Builder(s, "audio_cache")
                .setContentTitle(s.getString(R.string.cache_updating))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }
}
