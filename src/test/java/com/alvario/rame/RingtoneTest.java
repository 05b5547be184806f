/*
 * Covers the context-menu jobs that act on one track: setting it as the notification, alarm or
 * ringtone sound, refusing the cases that cannot be set, and sharing it. The screen gets real
 * AudioService and AudioCacheService binders. The playlist manager's intents run directly, and
 * SetRingtoneService is run by hand on the intent the screen starts. A stub media provider records
 * the rows inserted, and a local receiver records the service's result broadcasts.
 */
package com.alvario.rame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Actions of the RINGTONE_SET and ERROR broadcasts, in the order they arrive.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;
    private Audio542587 activity;

    @Before
    public void setUp() {
        FreshState.reset();
        app = RuntimeEnvironment.getApplication();
        // The copies go to the public sound folders, which need mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the fresh LocalBroadcastManager that reset() leaves behind.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Robolectric's FakeMediaProvider refuses _data (scoped storage) that this legacy-storage app sets. */
    public static class Media extends ContentProvider {
        /**
         * Each inserted set of values, in order. The list size gives the new row's id.
         */
        final List<ContentValues> rows = new ArrayList<>();
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return "audio/x-wav"; }
        /**
         * The first insert returns the content URI ending in /1, which the notification test
         * expects as the default sound.
         */
        public Uri insert(Uri uri, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(uri, rows.size()); }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private void canWrite(boolean allowed) {
        // Sets the write-settings app op for this app's uid to allowed or errored. The screen
        // checks it before setting a sound.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Runs the playlist manager's started services; returns the next started service of class c. */
    private Intent nextService(Class<?> c) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (name.equals(Audio542587_PlaylistManager.class.getName())) {
                // Each manager intent runs on a new instance, and idling then delivers its
                // broadcasts. Started intents of any other class are discarded.
                Robolectric.buildService(Audio542587_PlaylistManager.class, i).create().get().onHandleIntent(i);
                shadowOf(Looper.getMainLooper()).idle();
            } else if (c != null && name.equals(c.getName())) {
                return i;
            }
        }
        return null;
    }

    private void bind(Intent intent, Class<? extends Service> c) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                Robolectric.setupService(c).onBind(intent));
    }

    private void start() {
        // The binder is registered against the START intent and the service's component.
        bind(new Intent("com.alvario.rame.audio.action.START", null, app, AudioService.class), AudioService.class);
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the screen through create, start and resume. nextService(null) then runs
        // every manager intent so the list is filled.
        activity = Robolectric.buildActivity(Audio542587.class, launch).setup().get();
        nextService(null);
    }

    private void select(int group, int position) {
        // The item id is the track's row and the group id chooses the job. In these tests group 1
        // is ringtone, 2 notification, 3 alarm and 4 share.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioItem track(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return ((TrackListAdapter) list.getAdapter()).getItem(position);
    }

    @Test
    public void setsNotificationSound() throws Exception {
        // Registered under the MediaStore authority, so the service's inserts reach this stub.
        Media media = Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY).get();
        canWrite(false);
        start();
        // Write settings are denied, so confirming asks the user to grant them with request code
        // 50.
        select(2, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        canWrite(true);
        // Result code -1 is RESULT_OK. Now that writing is allowed, the screen asks for storage
        // permission with request code 2.
        shadowOf(activity).receiveResult(settings.intent, -1, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // Granting storage makes the screen start SetRingtoneService, which runs here by hand.
        Intent intent = nextService(SetRingtoneService.class);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast arrived, and it reports success.
        assertEquals(List.of(SetRingtoneService.ACTION_RINGTONE_SET), broadcasts);

        // The copy is named after the track's uri and placed in the public notifications folder.
        // Its bytes must match the asset of the same name under the "Audio542587/" assets folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                track(0).uri);
        byte[] asset = app.getAssets().open("Audio542587/" + track(0).uri).readAllBytes();
        assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
        ContentValues row = media.rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        // The default notification sound is set to the row the stub inserted, id 1.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void keepsARemoteTrackInsideTheSoundFolder() throws Exception {
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the same four bytes for any path.
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 4);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[]{1, 2, 3, 4});
            }
        });
        server.start();
        try {
            // The last path segment carries encoded slashes and ".." parts. The copy must still be
            // written as out.wav directly in the alarms folder.
            AudioItem item = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/a/..%2F..%2Fout.wav",
                    "Out", "", AudioItem.Mode.FILE);
            Intent intent = new Intent(app, SetRingtoneService.class)
                    .putExtra("com.alvario.rame.SetRingtoneService.AUDIO_ITEM", item)
                    .putExtra("com.alvario.rame.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        } finally {
            server.stop(0);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(SetRingtoneService.ACTION_RINGTONE_SET), broadcasts);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(new File(dir, "out.wav").toPath()));
        // Nothing was written two folders up.
        assertFalse(new File(dir, "../../out.wav").exists());
    }

    @Test
    public void refusesLiveStreamAndRingtoneWithoutPhone() {
        canWrite(true);
        shadowOf(app).grantPermissions(STORAGE);
        start();
        // Group 3 on row 2, a live stream: the screen refuses with a toast that names the alarm
        // sound.
        select(3, 2);
        assertTrue(track(2).mode.isLive());
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // With no phone radio, the ringtone group is refused as well.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // Neither refusal started SetRingtoneService.
        assertNull(nextService(SetRingtoneService.class));
    }

    @Test
    public void sharesTrack() {
        start();
        select(4, 2);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        AudioItem radio = track(2);
        // The text is the listening_to string filled with the track's title, a space and its uri.
        assertEquals(app.getString(R.string.listening_to, radio.title + " " + radio.uri),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
