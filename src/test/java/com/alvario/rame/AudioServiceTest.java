/*
 * Drives a real AudioService under Robolectric with a shadowed MediaPlayer: the tests send start
 * commands and then move the main looper's clock forward to see which track plays next. Every
 * track is given a length of 1000 ms, so after(1000) lets exactly one track reach its end. Each
 * case builds a fresh three-track playlist through start, and after reports the current index, or
 * -1 once playback has stopped.
 */
package com.alvario.rame;

import static com.alvario.rame.Playlist.RepeatMode.ALL_TRACKS;
import static com.alvario.rame.Playlist.RepeatMode.OFF;
import static com.alvario.rame.Playlist.RepeatMode.ONE_TRACK;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/** The player's rules: what follows a track's end, previous and next at the list's ends, seeking. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private AudioService s;
    private Playlist list;

    @Before
    public void setUp() {
        FreshState.reset();
        // Every file descriptor maps to the one name "asset", so all tracks share the MediaInfo
        // registered next: 1000 ms long, with no preparation delay.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        s = Robolectric.buildService(AudioService.class).create().get();
    }

    @After
    public void tearDown() {
        s.onDestroy();
    }

    // Plays track `index` of a fresh three-track list with that repeat mode.
    private void start(Playlist.RepeatMode repeat, int index) {
        list = new Playlist();
        list.folderPath = "Audio542587";
        // silence1.wav appears twice, so tracks are told apart only by index.
        for (String f : new String[]{"silence1.wav", "silence2.wav", "silence1.wav"})
            list.items.add(new AudioItem(f, f, "", AudioItem.Mode.FILE));
        s.setPlaylist(list);
        s.setRepeatMode(repeat);
        command(s.getPlayAction(), index);
    }

    private void command(String action, int index) {
        // Commands that pick no track pass an index of -1; idling runs what the command posted to
        // the main looper.
        s.onStartCommand(new Intent(action).putExtra("com.alvario.rame.extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The track playing after `ms`, or -1 when stopped.
    private int after(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return s.isPlaying() ? list.getCurrentIndex() : -1;
    }

    @Test
    public void trackEndAdvancesByTheRepeatMode() {
        start(OFF, 1);
        assertEquals(2, after(1000));
        assertEquals(-1, after(1000));
        start(ONE_TRACK, 2);
        assertEquals(2, after(1000));
        start(ALL_TRACKS, 2);
        assertEquals(0, after(1000));
    }

    @Test
    public void shuffleFollowsTheShuffledOrder() {
        start(OFF, 2);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The play order is 2, 0, 1. From 2 the track ends lead to 0 and then 1, and with OFF the
        // end of 1, last in that order, stops playback.
        list.shuffledItems = new java.util.ArrayList<>(Arrays.asList(2, 0, 1));
        assertEquals(0, after(1000));
        assertEquals(1, after(1000));
        assertEquals(-1, after(1000));
    }

    @Test
    public void previousAndNextAtTheEnds() {
        start(OFF, 0);
        // With OFF, previous on the first track stays there and next on the last stops; with
        // ALL_TRACKS both wrap around.
        command(s.getPrevAction(), -1);
        assertEquals(0, after(0));
        start(OFF, 2);
        command(s.getNextAction(), -1);
        assertEquals(-1, after(0));
        start(ALL_TRACKS, 2);
        command(s.getNextAction(), -1);
        assertEquals(0, after(0));
        command(s.getPrevAction(), -1);
        assertEquals(2, after(0));
    }

    @Test
    public void seekingMovesThePositionWhileATrackIsLoaded() {
        start(OFF, 0);
        command(s.getPauseAction(), -1);
        s.seekTo(600);
        after(0);
        assertEquals(600, s.getPosition());
        command(s.getPlayAction(), 0);
        // The seek to 600 while paused leaves 400 of the 1000 ms, so 400 ms of play ends track 0
        // and moves on to 1.
        assertEquals(1, after(400));
        command(s.getStopAction(), -1);
        s.seekTo(300);
        // Once stopped, the position reads -1 and the seek does not change it.
        assertEquals(-1, s.getPosition());
    }
}
