/*
 * Drives the player screen, the playlist manager and a real AudioService together in one
 * Robolectric thread, with no worker threads or real binding. setUp builds both services, makes
 * bindService to AudioService return the service's own binder and makes AudioCacheService refuse
 * binding. settle() stands in for the system: it hands each started intent to the matching service
 * and flushes local broadcasts, so every user action is followed by settle() before asserting.
 * Every asset track resolves to one fake 65-second media source.
 */
package com.alvario.rame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The playback jobs through the screen and the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * Only the share test gives this address media info; elsewhere the shadow player knows nothing
     * about it, so trying to play it fails.
     */
    private static final String STREAM = "http://radio.example.org:8000/stream";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every screen opened by open(), kept so tearDown can shut each one down.
     */
    private final List<ActivityController<Audio542587>> screens = new ArrayList<>();
    private AudioService service;
    private Audio542587_PlaylistManager manager;

    @Before
    public void setUp() {
        FreshState.reset();
        // Every asset file descriptor maps to the single data source "asset", so all asset tracks
        // share the media info registered on the next line.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // 65000 ms of duration and no prepare delay, which is where the "1:05" total and the 65000
        // seek bar maximum in the tests come from.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(65000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        manager = Robolectric.buildService(Audio542587_PlaylistManager.class).create().get();
        // Without this, the screen's bindService to AudioService would not reach the service built
        // above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        // Destroys every screen first so that none is still bound when the service itself is
        // destroyed.
        for (ActivityController<Audio542587> c : screens) c.pause().stop().destroy();
        service.onDestroy();
    }

    private Audio542587 open(int autoPlayTrack) {
        return open(autoPlayTrack, false);
    }

    // bindFirst: the player binds before the playlist manager runs
    private Audio542587 open(int autoPlayTrack, boolean bindFirst) {
        // AutoPlayTrack is put only for a track index of zero or more; -1 means a plain launch.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (autoPlayTrack >= 0) launch.putExtra("AutoPlayTrack", autoPlayTrack);
        ActivityController<Audio542587> c = Robolectric.buildActivity(Audio542587.class, launch).create().start();
        screens.add(c);
        // Idling here delivers the pending service connection before settle() runs the manager's
        // intents, which reverses the usual order.
        if (bindFirst) shadowOf(Looper.getMainLooper()).idle();
        settle();
        // The second settle() handles whatever resuming started, such as a bind-time request to
        // the service.
        c.resume().visible();
        settle();
        return c.get();
    }

    // Hands started intents to the playlist manager and the service, delivering their broadcasts at once
    // (sending TRACK_CHANGED, which the screen ignores, flushes them), then runs the looper.
    private void settle() {
        Intent flush = new Intent("com.alvario.rame.broadcast.TRACK_CHANGED").addCategory(Intent.CATEGORY_DEFAULT);
        do {
            // Each intent is passed straight to the matching service, with startId 1, instead of
            // going through a worker thread. Intents for other components are dropped.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                String name = i.getComponent().getClassName();
                if (name.endsWith("AudioService")) service.onStartCommand(i, 0, 1);
                if (name.endsWith("PlaylistManager")) manager.onHandleIntent(i);
                LocalBroadcastManager.getInstance(app).sendBroadcastSync(flush);
            }
            // The looper can post work that starts further services, so the loop repeats until no
            // started intent is left.
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    private void elapse(int ms) {
        // Moves the fake clock forward and runs the messages that come due, such as progress ticks
        // and track completion, then lets settle() pass on what they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    private void tap(Audio542587 a, int row) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // The row must already be laid out; otherwise findViewHolderForAdapterPosition returns
        // null and this throws.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        settle();
    }

    private void click(Audio542587 a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    private static String text(Audio542587 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingATrackPlaysIt() {
        // -1 means no AutoPlayTrack extra, so nothing plays until the row is tapped.
        Audio542587 a = open(-1);
        tap(a, 0);
        assertEquals("Silence One", text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals(65000, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
        // 65000 ms is 65 s, which displays as 1:05.
        assertEquals("1:05", text(a, R.id.time_total));
        elapse(3500);
        // After 3500 ms the label shows whole seconds only, so 3.5 s reads as 0:03.
        assertEquals("0:03", text(a, R.id.time_current));
    }

    @Test
    public void buttonsAndStopDriveTheService() {
        Audio542587 a = open(-1);
        click(a, R.id.next); // nothing plays: only the selection moves
        // With nothing playing, Next leaves the playlist index at 0 and the service Stopped.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        click(a, R.id.play);
        elapse(2000);
        click(a, R.id.pause);
        int at = service.getPosition();
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        elapse(600);
        // While paused, the elapsed-time label is hidden once 600 ms have passed.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        click(a, R.id.play);
        assertTrue(service.getPosition() >= at); // resumed, not restarted
        SeekBar bar = a.findViewById(R.id.seekbar);
        // fromUser is true, as it would be for a drag, so the screen asks the service to seek.
        // settle() then delivers that request.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        settle();
        assertEquals(30000, service.getPosition());
        click(a, R.id.next);
        assertEquals("Silence Two", text(a, R.id.track_title));
        click(a, R.id.prev);
        assertEquals("Silence One", text(a, R.id.track_title));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackEndAdvancesAndAnUnplayableTrackShowsTheError() {
        // Tapping the first row starts playback at "Silence One".
        Audio542587 a = open(-1);
        tap(a, 0);
        // Exactly the track's 65000 ms duration, so completion fires and the playlist moves on by
        // itself to row 1.
        elapse(65000);
        assertEquals("Silence Two", text(a, R.id.track_title));
        elapse(65000); // the stream has no media: it can't be played
        // The second completion moves on to the stream, which has no media info in this test;
        // preparing it fails, the title shows the error and the service stops.
        assertEquals("Unable to play Example Radio", text(a, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void shuffleAndRepeatAreKeptAndHandedToTheService() {
        Audio542587 a = open(-1);
        // Each indicator tap flips one mode and confirms it with a toast. The service receives the
        // new modes through settle().
        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(a, R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Choosing repeat-all from the menu replaces the ONE_TRACK mode set by the indicator.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // The modes are stored as enum names in the preferences file named below, and a newly
        // opened screen reads them back.
        SharedPreferences prefs = app.getSharedPreferences("com.alvario.rame.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        Audio542587 next = open(-1);
        // PopupMenu is used only to get a Menu to inflate into; onPrepareOptionsMenu then sets the
        // check marks from the stored modes.
        Menu menu = new PopupMenu(next, null).getMenu();
        next.onCreateOptionsMenu(menu);
        next.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareTellsTheTrackAndItsAddress() {
        // An hour of media info lets the stream at row 2 actually play in this test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        Audio542587 a = open(-1);
        // Before any track plays, the share text names no track.
        assertEquals("Listening to Audio", share(a));
        tap(a, 2);
        assertTrue(service.isStreaming());
        assertEquals("Listening to Example Radio " + STREAM, share(a));
    }

    private static String share(Audio542587 a) {
        a.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // Reads EXTRA_TEXT from whatever activity the share item started.
        return shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void autoPlayTrackPlaysAndTheNotificationOpensTheScreen() {
        // AutoPlayTrack 0 on the first start plays "Silence One" as soon as the playlist arrives.
        open(0, true); // a first start: the idle player binds before the playlist is expanded
        assertTrue(service.isPlaying());
        assertEquals("Silence One", service.getTrackTitle());
        // Stops playback through the service's own stop action, so the next start begins from a
        // stopped player.
        service.onStartCommand(new Intent(service.getStopAction()), 0, 1);
        open(1); // settle() hands the playlist over before the bind completes
        assertTrue(service.isPlaying());
        assertEquals("Silence Two", service.getTrackTitle());
        // The service's last foreground notification carries a PendingIntent; its saved intent
        // must open the screen and be marked as coming from the notification.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio542587.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void contextMenuPlaysPausesRestartsAndStops() {
        Audio542587 a = open(-1);
        context(a, R.string.audio_context_menu_play, 1);
        assertEquals("Silence Two", service.getTrackTitle());
        elapse(5000);
        context(a, R.string.audio_context_menu_pause, 1);
        assertTrue(service.isPaused());
        // While the track is paused, the long-press menu has no Pause entry.
        assertFalse(pick(a, 1, R.string.audio_context_menu_pause)); // offered only while playing
        context(a, R.string.audio_context_menu_restart, 1);
        // Restart takes the paused track back to position 0.
        assertEquals(0, service.getPosition());
        context(a, R.string.audio_context_menu_play, 0);
        assertEquals("Silence One", service.getTrackTitle());
        context(a, R.string.audio_context_menu_stop, 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    private void context(Audio542587 a, int title, int track) {
        // Fails the test when the menu has no item with that title.
        assertTrue(pick(a, track, title));
        settle();
    }

    // Long-presses the row and picks the item with that title from its menu; false when the menu lacks it.
    static boolean pick(Audio542587 a, int row, int title) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // performLongClick must report that the long press was handled, which means the row showed
        // its menu dialog.
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their text against the string resource, so the order of the
            // menu does not matter.
            if (items.getAdapter().getItem(i).toString().equals(a.getString(title))) {
                // Returns true only if the list has an item-click listener that ran.
                return items.performItemClick(null, i, 0);
            }
        }
        // Closes the unused menu before returning.
        menu.dismiss();
        return false;
    }
}
