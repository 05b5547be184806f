/*
 * Unit tests for Playlist on its own: saving and loading its JSON file, how a missing or corrupt
 * file fails, staleness as judged by the playlist manager, expanding .pls and .m3u entries into
 * tracks, and how next and previous move under each repeat and shuffle mode. Playlists are built
 * directly through their public fields, and the files go into the app's private storage.
 */
package com.alvario.rame;

import static com.alvario.rame.AudioItem.Mode.FILE;
import static com.alvario.rame.AudioItem.Mode.LIVE;
import static com.alvario.rame.Playlist.Advance.AUTOMATIC;
import static com.alvario.rame.Playlist.Advance.MANUAL;
import static com.alvario.rame.Playlist.RepeatMode.ALL_TRACKS;
import static com.alvario.rame.Playlist.RepeatMode.OFF;
import static com.alvario.rame.Playlist.RepeatMode.ONE_TRACK;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * n FILE tracks with uri "t<i>.wav", title "T<i>" and an empty description, followed by the
     * given repeat mode.
     */
    private static Playlist list(int n, Playlist.RepeatMode repeat) {
        Playlist p = new Playlist();
        for (int i = 0; i < n; i++) p.items.add(new AudioItem("t" + i + ".wav", "T" + i, "", FILE));
        p.repeatMode = repeat;
        return p;
    }

    private void write(String name, String text) throws IOException {
        // Overwrites the named file in the app's private files directory.
        Files.write(app.getFileStreamPath(name).toPath(), text.getBytes());
    }

    @Test
    public void fileRoundTrip() throws Exception {
        Playlist p = list(2, ALL_TRACKS);
        p.id = "p";
        p.repeatSetting = ONE_TRACK;
        p.items.get(1).mode = LIVE;
        p.items.get(1).artist = "A";
        new Playlist.PlaylistFile(p).save(app, "p.json");
        Playlist.PlaylistFile f = new Playlist.PlaylistFile();
        f.load(app, "p.json");
        Playlist q = new Playlist(f, app);
        // save() stamps the file with the current time, so a fresh load reads a timestamp from the
        // last minute.
        assertTrue(System.currentTimeMillis() - f.timestamp < 60000);
        // Compares the tracks with AudioItem equality; the extra check on artist shows that field
        // also survives the round trip.
        assertEquals(p.items, q.items);
        assertEquals("A", q.items.get(1).artist);
        assertEquals(asList(p.id, ALL_TRACKS, ONE_TRACK), asList(q.id, q.repeatMode, q.repeatSetting));
    }

    @Test
    public void missingAndCorruptFile() throws Exception {
        // A file that was never written fails with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistFile().load(app, "none.json"));
        write("bad.json", "{\"items\": [");
        Playlist.PlaylistFile f = new Playlist.PlaylistFile();
        // The truncated JSON must fail with plain IOException, not a subclass; getClass() is
        // compared exactly, and the file then records FAILED.
        assertEquals(IOException.class, assertThrows(IOException.class, () -> f.load(app, "bad.json")).getClass());
        assertEquals(Playlist.PlaylistFile.SyncState.FAILED, f.syncState);
    }

    // The manager's LOAD: a file older than the max age, or from the future, is STALE.
    @Test
    public void staleAge() throws Exception {
        new Playlist.PlaylistFile(list(1, OFF)).save(app, "s.json");
        // Reads the saved JSON back so that only its timestamp changes between rounds.
        JSONObject json = new JSONObject(Playlist.readAll(app.openFileInput("s.json")));
        long day = 86400000L, now = System.currentTimeMillis();
        String got = "";
        // With a max age of one day: two days ago is too old, STALE; one day in the future is
        // STALE; half a day ago is FRESH.
        for (long stamp : new long[]{now - 2 * day, now + day, now - day / 2}) {
            write("s.json", json.put("timestamp", stamp).toString());
            Intent load = Audio542587_PlaylistManager.createLoadIntent(app, "s.json")
                    .putExtra("com.alvario.rame.PlaylistManager.extra.MAX_AGE_MILLISECS", day);
            // A new manager instance runs each LOAD directly, and readStatus then gives the status
            // it stored.
            Robolectric.buildIntentService(Audio542587_PlaylistManager.class, load).create().get().onHandleIntent(load);
            got += Audio542587_PlaylistManager.readStatus(app) + " ";
        }
        assertEquals("STALE STALE FRESH ", got);
    }

    // radio.pls is an asset; the .m3u comes over HTTP; a list that can't be read stays as given.
    @Test
    public void plsAndM3uExpand() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The #EXTINF line titles the URL after it "First". The blank line and "# note" are
        // skipped, and "b.mp3", which has no #EXTINF, takes the list's own title.
        byte[] m3u = "#EXTM3U\n#EXTINF:-1,First\nhttp://h/a.mp3\n\n# note\nb.mp3\n".getBytes();
        server.createContext("/l.m3u", x -> {
            x.sendResponseHeaders(200, m3u.length);
            x.getResponseBody().write(m3u);
            x.close();
        });
        server.start();
        assertTrue(Playlist.isExpandable(app));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/l.m3u";
        Playlist p = new Playlist.PlaylistExpander("id", "n").addTracks(
                new String[]{"radio.pls", url, "gone.m3u"}, new String[]{"Radio", "List", "Gone"},
                new String[]{"d0", "d1", "d2"}, new String[]{"live", "file", "file"}).build();
        // The .pls gives one LIVE track with its own title; the .m3u gives two FILE tracks. Every
        // track keeps its source entry's description, and the unreadable gone.m3u is kept as one
        // track unchanged.
        assertEquals(asList(new AudioItem("http://radio.example.org:8000/stream", "Example Radio", "d0", LIVE),
                new AudioItem("http://h/a.mp3", "First", "d1", FILE), new AudioItem("b.mp3", "List", "d1", FILE),
                new AudioItem("gone.m3u", "Gone", "d2", FILE)), p.items);
        server.stop(0);
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "n");
        cancelled.cancel();
        // Once cancelled, build() returns null instead of a playlist.
        assertNull(cancelled.build());
        // Keys are read whatever their case and entries are ordered by number. Entry 1 is u2
        // titled B, and entry 2, which has no title, takes the parent item's title "t".
        // Description and mode come from the parent item.
        assertEquals(asList(new AudioItem("u2", "B", "d", LIVE), new AudioItem("u1", "t", "d", LIVE)),
                Playlist.PlaylistExpander.parse("[playlist]\nFile2=u1\ntitle1=B\nfile1=u2\nNumberOfEntries=2\n",
                        new AudioItem("x.pls", "t", "d", LIVE)));
    }

    @Test
    public void nextAndPreviousInOrder() {
        Playlist off = list(3, OFF), one = list(3, ONE_TRACK), all = list(3, ALL_TRACKS);
        // OFF on a new list: automatic gives 0 and then 1, manual gives 2, and automatic at the
        // end gives -1 while the current index stays at 2.
        assertEquals(asList(0, 1, 2, -1, 2), asList(off.next(AUTOMATIC), off.next(AUTOMATIC),
                off.next(MANUAL), off.next(AUTOMATIC), off.getCurrentIndex()));
        // previous walks back to 0 and then stays at 0 instead of wrapping.
        assertEquals(asList(1, 0, 0), asList(off.previous(), off.previous(), off.previous()));
        one.setCurrentIndex(2);
        // ONE_TRACK: automatic repeats 2; manual at the end gives -1 rather than wrapping;
        // previous gives 1.
        assertEquals(asList(2, -1, 1), asList(one.next(AUTOMATIC), one.next(MANUAL), one.previous()));
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: 2 goes on to 0, 0 goes back to 2, then manual steps give 0
        // and 1.
        assertEquals(asList(0, 2, 0, 1), asList(all.next(AUTOMATIC), all.previous(),
                all.next(MANUAL), all.next(MANUAL)));
    }

    @Test
    public void nextAndPreviousShuffled() {
        Playlist p = list(4, OFF);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        p.reshuffle();
        // reshuffle builds an order over all four indices and puts the current index, 2, first.
        assertEquals(asList(4, 2), asList(p.shuffledItems.size(), p.shuffledItems.get(0)));
        // A fixed order replaces the random one so the steps can be predicted.
        p.shuffledItems = new ArrayList<>(asList(2, 0, 3, 1));
        // In order 2,0,3,1 under OFF: 0, 3, 1, then -1 past the end; previous from 1 gives 3.
        assertEquals(asList(0, 3, 1, -1, 3), asList(p.next(AUTOMATIC), p.next(MANUAL),
                p.next(AUTOMATIC), p.next(AUTOMATIC), p.previous()));
        p.repeatMode = ONE_TRACK;
        // ONE_TRACK from 3: automatic repeats 3, manual moves to 1, and manual again at the end
        // gives -1.
        assertEquals(asList(3, 1, -1), asList(p.next(AUTOMATIC), p.next(MANUAL), p.next(MANUAL)));
        p.repeatMode = ALL_TRACKS;
        // ALL_TRACKS from 1, the last in the order: automatic wraps to 2, previous wraps back to
        // 1, manual gives 2 again.
        assertEquals(asList(2, 1, 2), asList(p.next(AUTOMATIC), p.previous(), p.next(MANUAL)));
    }
}
