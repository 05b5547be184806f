/*
 * Follows the playlist through the screen's life: the first launch expands it from resources and
 * saves it, later launches load the saved file, and a stale file is expanded again. It also covers
 * the refresh action, the manager's actions, broadcasts and stored status, row marking and menus,
 * and list position and status across restarts. The manager's intents run directly on new
 * instances, and a recorder reduces each manager broadcast to a short tag so whole sequences can
 * be compared.
 */
package com.alvario.rame;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * M prefixes the manager's action and broadcast names, E its extras, and FILE is the saved
     * playlist's name.
     */
    private static final String M = "com.alvario.rame.Audio542587.PlaylistManager.",
            E = "com.alvario.rame.PlaylistManager.extra.", FILE = "Audio542587_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private ActivityController<Audio542587> controller;
    private AudioService service;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            String status = i.getStringExtra(E + "STATUS");
            // The greedy pattern strips everything up to the last dot, plus any PLAYLIST_ prefix.
            // So PLAYLIST_NOT_LOADED with STATUS NOT_FOUND becomes "NOT_LOADED/NOT_FOUND", and
            // ERROR without a status stays "ERROR".
            heard.add(i.getAction().replaceAll(".*\\.(PLAYLIST_)?", "") + (status != null ? "/" + status : ""));
        }
    };

    @Before
    public void setUp() {
        FreshState.reset();
        // The manager's current playlist is static, so it is cleared before every test.
        Audio542587_PlaylistManager.setCurrentPlaylist(null);
        // An hour of media info lets the stream track play when it is tapped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio.example.org:8000/stream"), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        IntentFilter filter = new IntentFilter();
        for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) filter.addAction(M + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    // LocalBroadcastManager outlives a test: leave no receiver behind.
    @After
    public void tearDown() {
        // A screen left open is only paused and stopped, not destroyed.
        if (controller != null) controller.pause().stop();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        service.onDestroy();
    }

    private Intent act(String action) {
        return new Intent(M + "action." + action, null, app, Audio542587_PlaylistManager.class);
    }

    private void write(String text) throws Exception {
        Files.write(app.getFileStreamPath(FILE).toPath(), text.getBytes());
    }

    // Runs the playlist manager on each intent started for it and delivers its local broadcasts.
    private void runManager() {
        // The first idle lets the screen start its requests. The idle after each intent delivers
        // that intent's broadcasts before the next one runs.
        idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            // Intents for other services, such as AudioService, are dropped here.
            if (i.getComponent().getClassName().equals(Audio542587_PlaylistManager.class.getName())) {
                manager(i).onHandleIntent(i);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Audio542587 start() {
        // Clears earlier tags so heard holds only this launch's broadcasts.
        heard.clear();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Audio542587.class, launch).setup();
        runManager();
        return controller.get();
    }

    private void finish() {
        controller.pause().stop().destroy();
        controller = null;
        // Runs whatever the shutdown started, so the next start begins with nothing pending.
        runManager();
    }

    private static List<String> rows(Audio542587 a, int height) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // A forced measure and layout at 480 wide makes the list create its rows. Only rows that
        // fit in the height are returned, and each row is read as a TextView.
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) result.add(((TextView) list.getChildAt(i)).getText().toString());
        return result;
    }

    private static String status(Audio542587 a) {
        return ((TextView) a.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void startExpandsSavesThenLoadsAndReexpandsWhenStale() throws Exception {
        Audio542587 a = start();
        // The first start finds no file, so the manager reports NOT_FOUND, expands the resources
        // and saves.
        assertEquals(a.getString(R.string.no_track), status(a)); // in the music controls
        assertEquals(asList("Silence One", "Silence Two", "Example Radio"), rows(a, 800));
        assertEquals(asList("NOT_LOADED/NOT_FOUND", "EXPANDED", "SAVED"), heard);
        finish();
        // The second start loads the three saved tracks and then saves again.
        assertEquals(3, rows(start(), 800).size());
        assertEquals(asList("LOADED", "SAVED"), heard);
        finish();
        // A timestamp of 1 ms after the epoch is far past any max age, so the next load is STALE
        // and the playlist is expanded again.
        write(new JSONObject(Playlist.readAll(app.openFileInput(FILE))).put("timestamp", 1).toString()); // long ago
        start();
        assertEquals(asList("NOT_LOADED/STALE", "EXPANDED", "SAVED"), heard);
    }

    @Test
    public void refreshShowsProgressUntilExpandedOrErrorAndRestartReloads() {
        Audio542587 a = start();
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(a.onOptionsItemSelected(refresh));
        // The refresh item shows its expanded action view until the manager answers.
        assertTrue(refresh.isActionViewExpanded());
        runManager();
        assertFalse(refresh.isActionViewExpanded());
        a.onOptionsItemSelected(refresh);
        // With no current playlist, the expand fails with ERROR_EXPANDING and the progress view
        // still collapses.
        Audio542587_PlaylistManager.setCurrentPlaylist(null); // the manager then has nothing to expand
        runManager();
        assertEquals("ERROR/ERROR_EXPANDING", heard.get(heard.size() - 1));
        assertFalse(refresh.isActionViewExpanded());
        controller.pause().stop();
        runManager();
        heard.clear();
        // Restarting after a stop loads the saved playlist again, so LOADED is the first
        // broadcast.
        controller.restart();
        runManager();
        assertEquals("LOADED", heard.get(0));
    }

    @Test
    public void managerLoadsExpandsSavesAndCancels() throws Exception {
        Intent load = Audio542587_PlaylistManager.createLoadIntent(app, FILE);
        Intent expand = act("EXPAND").putExtra(E + "FILES_RES_ID", R.array.Audio542587_track_files).putExtra(E + "TITLES_RES_ID", R.array.Audio542587_track_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio542587_track_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio542587_track_types)
                .putExtra(E + "FILENAME", FILE).putExtra(E + "SAVE_AFTER_EXPANDING", true);
        Intent save = act("SAVE").putExtra(E + "FILENAME", "b.json");
        // Two separate build() calls give the manager and the player different playlist objects.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "p";
        Audio542587_PlaylistManager.setCurrentPlaylist(builder.build());
        service.setPlaylist(builder.build()); // the player holds the playlist, not yet expanded
        // The load finds no file; the expand reads the four resource arrays, saves to FILE and
        // hands its result to the player.
        for (Intent i : new Intent[]{load, expand}) manage(manager(i), i);
        assertEquals(3, service.getPlaylist().size()); // the expanded playlist reaches the player
        // Now that FILE exists the load is FRESH, and saving to b.json writes that file.
        for (Intent i : new Intent[]{load, save}) manage(manager(i), i);
        assertEquals(3, Audio542587_PlaylistManager.getCurrentPlaylist().size());
        assertTrue(app.getFileStreamPath("b.json").exists());
        Audio542587_PlaylistManager.setCurrentPlaylist(null);
        // Saving with no current playlist fails with ERROR_SAVING, and the corrupt "{" then makes
        // the load fail with ERROR_LOADING.
        manage(manager(save), save);
        write("{");
        manage(manager(load), load);
        Audio542587_PlaylistManager manager = manager(load);
        // The cancel reaches this same instance before its load is handled, so that load reports
        // CANCELLED_LOADING.
        manager.onStartCommand(act("CANCEL"), 0, 1);
        manage(manager, load);
        assertEquals(asList("NOT_LOADED/NOT_FOUND", "=NOT_FOUND", "EXPANDED", "SAVED", "=SAVED", "LOADED", "=FRESH", "SAVED", "=SAVED",
                "ERROR/ERROR_SAVING", "=ERROR_SAVING", "NOT_LOADED/ERROR_LOADING", "=ERROR_LOADING", "ERROR/CANCELLED_LOADING", "=CANCELLED_LOADING"), heard);
    }

    private static Audio542587_PlaylistManager manager(Intent intent) {
        // A new manager instance, created with the given intent.
        return Robolectric.buildIntentService(Audio542587_PlaylistManager.class, intent).create().get();
    }

    // Runs the intent, then notes the status the manager persisted.
    private void manage(Audio542587_PlaylistManager manager, Intent intent) {
        manager.onHandleIntent(intent);
        idle();
        // The "=" prefix sets stored statuses apart from broadcast tags in the same list.
        heard.add("=" + Audio542587_PlaylistManager.readStatus(app));
    }

    @Test
    public void rowsMarkCurrentTapPlaysLongPressOpensMenu() {
        Audio542587 a = start();
        RecyclerView list = a.findViewById(R.id.recycler);
        rows(a, 800);
        // Tapping row 2 starts AudioService, and the intent is passed to the service by hand.
        list.getChildAt(2).performClick();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle();
        // The playing row is the only one with a marker character before its title.
        assertEquals(asList("Silence One", "Silence Two", "\u25B6 Example Radio"), rows(a, 800));
        assertTrue(list.getChildAt(0).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // A long press opens a dialog whose first entry is the track info item.
        assertEquals(a.getString(R.string.audio_context_menu_track_info), menu.getAdapter().getItem(0).toString());
    }

    /**
     * On a 300dp-tall screen not every row fits, so the list can scroll and its first visible row
     * can be above 0.
     */
    @Test
    @Config(qualifiers = "h300dp") // a short screen: the list scrolls
    public void listPositionSavedOnPauseAndStatusSurvivesRecreation() {
        Audio542587 a = start();
        RecyclerView list = a.findViewById(R.id.recycler);
        list.scrollToPosition(2);
        rows(a, list.getHeight());
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        controller.pause();
        // Pausing stores the first fully visible row under "listIndex" in the screen's
        // preferences.
        assertEquals(first, a.getPreferences(0).getInt("listIndex", -1));
        finish();
        a = start();
        list = a.findViewById(R.id.recycler);
        rows(a, list.getHeight());
        // The next start scrolls back to the same row.
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle();
        assertEquals("Example Radio", status(a));
        // The title shown survives a recreate, and the manager's reply still fills the list with
        // three rows.
        controller.recreate();
        runManager();
        assertEquals("Example Radio", status(controller.get()));
        assertEquals(3, rows(controller.get(), 800).size());
    }
}
