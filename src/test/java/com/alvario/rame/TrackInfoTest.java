/*
 * Robolectric tests for the screen's track-info dialog. Each test calls open() to launch the
 * screen with a one-track playlist, then trackInfo() to pick the menu entry, then idle() so
 * results posted to the main looper reach the dialog, and reads its rows through text(). Local and
 * URL tracks get their tags from ShadowMediaMetadataRetriever. Live streams get a status line from
 * a local HttpServer, which serve() starts and tearDown() stops along with the DataSource reset.
 * Other tests cover failures recorded in lastFailedUri, cancelling, recreation and the status-line
 * parser.
 */
package com.alvario.rame;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Kept so recreationKeepsTheDialog can rebuild the same activity; activity is reassigned to
     * the new instance afterwards.
     */
    private ActivityController<Audio542587> controller;
    private Audio542587 activity;
    private HttpServer server;
    /**
     * Counts requests to /7.html. It is atomic because the handler runs on the HTTP server's
     * thread, not the test thread.
     */
    private final AtomicInteger fetches = new AtomicInteger();

    @After
    public void tearDown() {
        // server is set only by tests that call serve(), so it may be null here.
        if (server != null) server.stop(0);
        // Clears the file-descriptor transform registered in localTrackShowsItsTags so it cannot
        // leak into later tests.
        DataSource.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the screen and hands it a one-track playlist the way the manager does. */
    private void open(String file, String type) {
        // FreshState.reset() runs before anything is built, so no playlist or flags from an
        // earlier test carry over.
        FreshState.reset();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The services are registered before setup() so that the bindService calls made while the
        // activity starts connect at once.
        bind(app, AudioService.class, "com.alvario.rame.audio.action.START");
        bind(app, AudioCacheService.class, null);
        controller = Robolectric.buildActivity(Audio542587.class, launch).setup();
        activity = controller.get();
        Playlist.Builder b = new Playlist.Builder(activity);
        b.id = "Audio542587/playlist_0";
        b.source = Playlist.Builder.Source.RESOURCES;
        b.creationMode = Playlist.CreationMode.AUTOMATIC;
        b.shuffleSetting = Playlist.ShuffleMode.SEQUENTIAL;
        b.repeatSetting = Playlist.RepeatMode.OFF;
        b.ownerClassName = Audio542587.class.getName();
        b.setResources(new String[] {file}, new String[] {"Song"}, new String[] {"About it"},
                new String[] {type});
        Audio542587_PlaylistManager.setCurrentPlaylist(b.build());
        // The playlist is installed first and the loaded broadcast sent after it, so the receiver
        // finds the one-track list when it runs.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
                "com.alvario.rame.Audio542587.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();
        // Installed only after setup, so that from here on each AsyncTask's background work runs
        // inline on execute. Its result is still posted to the main looper, which is why tests
        // call idle() after trackInfo().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Binding the screen's services (as it does) gives their real binders. */
    private static void bind(Context app, Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        // Builds and creates the real service so that onBind returns its genuine binder rather
        // than a mock.
        Service service = Robolectric.buildService(type, intent).create().get();
        shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    /** "Track info" from the first track's context menu. */
    private void trackInfo() {
        // Item id 0 selects the first, and only, track; the call goes through
        // onContextItemSelected just as a real menu tap would.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /** The text of a row of the shown info dialog, null when the row is hidden. */
    private static String text(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Both INVISIBLE and GONE rows give null, so assertNull checks that a row is not visible,
        // not that it is empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Serves /7.html with the given body, to browsers only. */
    private String serve(String body) throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress() when the
        // URI is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] bytes = body.getBytes("UTF-8");
            // Clients whose User-Agent does not start with "Mozilla" get 403. Fetches are counted
            // either way, so a successful test also shows that the screen sends a browser-like
            // agent.
            exchange.sendResponseHeaders(agent != null && agent.startsWith("Mozilla") ? 200 : 403,
                    bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The returned URI points at /stream, but only /7.html is served, so the screen must
        // derive the status page from the stream's host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void localTrackShowsItsTags() {
        // Every file descriptor the retriever opens maps to the "asset" data source, so the
        // metadata added below applies to silence1.wav.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Quiet");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2001");
        open("silence1.wav", "file");
        trackInfo();
        // The progress dialog is checked before idle(), while the task's result is still waiting
        // on the looper.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        idle();
        assertEquals("Song", text(R.id.title_text));
        assertEquals("Ann", text(R.id.artist_text));
        assertEquals("Quiet", text(R.id.album_text));
        assertEquals("2001", text(R.id.year_text));
        assertEquals("About it", text(R.id.description_text));
    }

    @Test
    public void urlTrackShowsItsTagsAndHidesEmptyRows() {
        // Only an artist is registered, so the album, year and shoutcast rows must be hidden.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1/song.mp3", METADATA_KEY_ARTIST, "Bob");
        open("http://127.0.0.1/song.mp3", "file");
        trackInfo();
        idle();
        assertEquals("Song", text(R.id.title_text));
        assertEquals("Bob", text(R.id.artist_text));
        assertNull(text(R.id.album_text));
        assertNull(text(R.id.year_text));
        assertNull(text(R.id.shoutcast_text));
        assertEquals("About it", text(R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheServersSevenHtml() throws Exception {
        // The body is parsed as 12 current listeners, online flag 1, peak 20, maximum 100, 10
        // unique and 128 kbps. Everything after the sixth comma, including the commas in the band
        // name, is the now-playing text.
        open(serve("<html><body>12,1,20,100,10,128,Band, The - Song, Part 2</body></html>"), "live");
        trackInfo();
        idle();
        // The now-playing text is added to the title after a blank line.
        assertEquals("Song\n\nBand, The - Song, Part 2", text(R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (10 unique)\nPeak listeners: 20\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(R.id.shoutcast_text));
        assertNull(activity.lastFailedUri);
    }

    @Test
    public void finalFailureIsRecordedAndNotFetchedAgain() throws Exception {
        // A body with no valid status line is treated as a final failure, not a retryable one.
        String uri = serve("<html><body>not a status line</body></html>");
        open(uri, "live");
        trackInfo();
        idle();
        assertEquals(uri, activity.lastFailedUri);
        assertEquals("Song", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
        trackInfo();
        idle();
        // The second request shows the dialog again without a new fetch, because the URI already
        // matches lastFailedUri.
        assertEquals(1, fetches.get());
        assertTrue(activity.showingTrackInfo);
    }

    @Test
    public void badStreamUriIsFinal() {
        // Nothing listens here; the rtsp scheme alone makes the failure final.
        open("rtsp://127.0.0.1/live", "live");
        trackInfo();
        idle();
        assertEquals("rtsp://127.0.0.1/live", activity.lastFailedUri);
        assertEquals("Song", text(R.id.title_text));
    }

    @Test
    public void assetThatCantBeOpenedShowsInfoWithoutDetails() {
        // No transform or metadata is registered for this asset, so the retriever yields no tags
        // and only the playlist's title and description remain.
        open("missing.wav", "file");
        trackInfo();
        idle();
        assertEquals("Song", text(R.id.title_text));
        assertNull(text(R.id.artist_text));
        assertEquals("About it", text(R.id.description_text));
    }

    @Test
    public void noPendingItemGivesToast() {
        open("silence1.wav", "file");
        // The dialog is requested directly, without a track having been chosen, so there is no
        // pending item to show.
        activity.showDialog(3);
        idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        open("silence1.wav", "file");
        List<Runnable> held = new ArrayList<>();
        // Background runnables are held back, so the task is still unfinished when its progress
        // dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        trackInfo();
        TrackInfoTask task = activity.pendingTask;
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(task.isCancelled());
        assertNull(activity.pendingTask);
        // Running the held work after cancelling checks that a cancelled task never opens the info
        // dialog.
        held.forEach(Runnable::run);
        idle();
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void recreationKeepsTheDialog() throws Exception {
        // The body "1,2" has too few fields, so this stream fails and lastFailedUri is set before
        // recreation.
        String uri = serve("<html><body>1,2</body></html>");
        open(uri, "live");
        trackInfo();
        idle();
        activity = controller.recreate().get();
        idle();
        assertTrue(activity.showingTrackInfo);
        assertEquals(uri, activity.lastFailedUri);
        assertEquals("Song", text(R.id.title_text));
        assertEquals("About it", text(R.id.description_text));
    }

    @Test
    public void sevenHtmlParsing() {
        // Seven fields here, with online 0, still parse; the name field keeps its commas.
        StreamMetadata md = StreamMetadata.parse("<html><body>5,0,7,50,4,64,A, B, C</body></html>");
        assertEquals("A, B, C", md.getNowPlaying());
        assertEquals(5, md.currentListeners);
        assertEquals(0, md.online);
        assertEquals(7, md.peakListeners);
        assertEquals(50, md.maxListeners);
        assertEquals(4, md.uniqueListeners);
        assertEquals(64, md.bitrate);
        // Fewer than seven fields, or a non-numeric counter, yield the shared empty instance
        // rather than a new object.
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html><body>5,1,7</body></html>"));
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html><body>5,x,7,50,4,64,A</body></html>"));
        assertEquals("", StreamMetadata.empty().getNowPlaying());
    }
}
