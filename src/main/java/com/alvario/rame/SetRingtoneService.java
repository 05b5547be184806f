/*
 * Runs each request on the IntentService worker thread: it takes an AudioItem, an asset folder and
 * a RingtoneManager type from the intent, copies the audio from assets or over HTTP into the
 * public directory for that type, adds the copy to MediaStore with the type's flag and makes it
 * the type's default. Each request ends with one local broadcast, ACTION_RINGTONE_SET on success
 * or ACTION_ERROR when the work returns false or throws an IOException or RuntimeException.
 */
package com.alvario.rame;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/** Copies a track into the shared Ringtones/Notifications/Alarms folder and makes it that type's default. */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.alvario.rame.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done = false;
        try {
            // A missing type extra gives 0, which matches none of the three cases below and so
            // returns false.
            done = intent != null && setRingtone((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                    intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not set the sound", e);
        }
        Intent result = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // A receiver's IntentFilter has to list CATEGORY_DEFAULT as well as the action to match,
        // since every category of an intent must appear in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        String dirName;
        String isType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                dirName = Environment.DIRECTORY_RINGTONES;
                isType = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                dirName = Environment.DIRECTORY_NOTIFICATIONS;
                isType = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                dirName = Environment.DIRECTORY_ALARMS;
                isType = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                return false;
        }
        // Live streams and unplayable items are refused, as is any state in which external storage
        // is not mounted writable.
        if (item == null || !item.isPlayable() || item.mode.isLive()
                || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // mkdirs runs only when the directory is missing; if it can't be made, the request fails.
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            return false;
        }
        // Local items take the file part of the asset path; remote ones take the decoded last path
        // segment of the URL, which is null for a URL with no path.
        String name = item.isLocal() ? new File(item.uri).getName() : Uri.parse(item.uri).getLastPathSegment();
        // the decoded segment may hold slashes: only its last part names the file, inside dir
        name = name == null ? null : new File(name).getName();
        if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")) {
            name = "ringtone";
        }
        File file = new File(dir, name);
        // Guessed from the extension first; a server Content-Type starting with audio/ replaces it
        // below without parameters, so 'audio/mpeg; charset=x' gives 'audio/mpeg'.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        InputStream in;
        HttpURLConnection connection = null;
        if (item.isLocal()) {
            in = getAssets().open(folder + "/" + item.uri);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Any status other than 200 closes the connection and ends the request with false.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    return false;
                }
                String contentType = connection.getContentType();
                if (contentType != null && contentType.startsWith("audio/")) {
                    mimeType = contentType.split(";")[0].trim();
                }
                in = connection.getInputStream();
            } catch (IOException e) {
                // The finally below is not reached yet, so the connection is closed here before
                // rethrowing.
                connection.disconnect();
                throw e;
            }
        }
        // Both streams are closed by the try; a failed copy deletes the partial file and rethrows,
        // and the connection is disconnected either way.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // An empty title falls back to the file name, and the MIME type falls back to audio/mpeg
        // when no guess was made.
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(isType, true);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        // a copy set earlier under the same path is replaced
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // insert returns null when the provider takes no row, and the current default is then left
        // unchanged.
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
