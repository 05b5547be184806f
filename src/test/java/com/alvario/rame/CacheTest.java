/*
 * Exercises AudioCacheService together with the download, load, save and update intent services
 * and, in the last test, the player and the Audio542587 screen. A local HttpServer serves fixed
 * bodies, and a local broadcast receiver logs every cache broadcast into heard, which the tests
 * compare after each step. Robolectric only records started services, so runServices takes each
 * recorded intent and runs it by hand, while settle waits for queued AsyncTasks; results are
 * checked only after one of them. Each test starts from setUp's new service and server, and
 * tearDown destroys the service and stops the server.
 */
package com.alvario.rame;

import static com.alvario.rame.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * X prefixes the intent extra names and A prefixes the AudioCache action and broadcast names.
     */
    private static final String X = "com.alvario.rame.extra.", A = "com.alvario.rame.AudioCache.";
    /**
     * 3000 zero bytes, sent for every 200 answer; downloaded files are compared against it.
     */
    private static final byte[] BODY = new byte[3000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A broadcast carrying a STATUS extra is logged as "=" plus that status, any other by the last
     * dot-separated part of its action, so "...broadcast.SAVED" becomes "SAVED".
     */
    private final List<String> heard = new ArrayList<>(); // AudioCache broadcasts; "=S" a status change to S
    /**
     * Holds the /slow answer after its first part until the test counts it down.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService svc;
    private AudioService player; // the player, in the screen's test

    @Before
    public void setUp() throws Exception {
        FreshState.reset();
        // Port 0 lets the system pick a free port; url reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            int code = p.startsWith("/missing") ? 404 : 200;
            ex.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html; charset=utf-8" : "audio/x-wav");
            // A length of -1 sends no body (the 404 for /missing), 0 sends a chunked body of any
            // length (/slow), and any other answer is exactly the 3000 bytes of BODY.
            ex.sendResponseHeaders(code, code == 404 ? -1 : p.startsWith("/slow") ? 0 : BODY.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (code == 200) out.write(BODY);
                if (p.startsWith("/slow")) {
                    out.flush();
                    // The wait gives up after 5 s, and the second part is written either way.
                    gate.await(5, TimeUnit.SECONDS);
                    out.write(BODY);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        // Only created, with no start command; each test drives it through direct calls or its own
        // intents.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        svc = controller.get();
        // The AudioCacheLoader broadcast is listened for next to the eight AudioCache ones; the
        // default category is added so intents that carry it still match.
        IntentFilter filter = new IntentFilter("com.alvario.rame.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        for (String b : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED LOADED SAVED ERROR".split(" ")) {
            filter.addAction(A + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String s = i.getStringExtra(X + "STATUS");
                heard.add(s != null ? "=" + s : i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // finishes the AsyncTasks started so far and delivers what they post
    private static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in the order they were queued, so the countdown
        // runs only after every task queued before it; idling then delivers what those tasks
        // posted to the main thread.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        idle();
    }

    // runs each service started so far on its intent, delivering the broadcasts between
    private void runServices() {
        idle();
        // Each pass takes the next recorded intent, runs its service's onHandleIntent on this
        // thread and then idles, which delivers broadcasts that may start more services; the loop
        // ends when none are left. The suffix checks are case-sensitive, so "Loader" does not
        // match FileDownloader.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            String c = i.getComponent().getClassName();
            if (c.endsWith("FileDownloader")) Robolectric.buildIntentService(FileDownloader.class, i).create().get().onHandleIntent(i);
            if (c.endsWith("Loader")) Robolectric.buildIntentService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
            if (c.endsWith("Saver")) Robolectric.buildIntentService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
            if (c.endsWith("Updater")) Robolectric.buildIntentService(AudioCacheUpdater.class, i).create().get().onHandleIntent(i);
            // Intents for the player are run only in the screen test, where player is set;
            // elsewhere they are dropped.
            if (c.endsWith("AudioService") && player != null) player.onStartCommand(i, 0, 1);
            if (c.endsWith("PlaylistManager")) Robolectric.buildIntentService(Audio542587_PlaylistManager.class, i).create().get().onHandleIntent(i);
        }
    }

    @Test
    public void downloadFetchesIntoTheCacheOnceAndNeedsANetwork() throws Exception {
        // The cache map is selected first and heard cleared, so only the download's broadcasts are
        // compared.
        svc.selectCacheMap("d.dat", false);
        runServices();
        heard.clear();
        // The space checks that such a URI still downloads and maps to a file.
        String uri = url("/track one.wav");
        assertTrue(svc.downloadItem(uri));
        runServices();
        // The first request moves through QUEUED, DOWNLOADING and DOWNLOADED with a broadcast
        // after each of the last two, then saves the map.
        assertEquals(Arrays.asList("=QUEUED", "=DOWNLOADING", "DOWNLOADING", "=DOWNLOADED", "DOWNLOADED", "SAVED"), heard);
        File f = new File(svc.getItemPath(uri));
        assertEquals(svc.getCacheDirectory(), f.getParent());
        assertArrayEquals(BODY, Files.readAllBytes(f.toPath()));
        assertTrue(svc.isItemCached(uri));
        heard.clear();
        assertTrue(svc.downloadItem(uri));
        runServices();
        // The same URI again is answered from the cache: READY and ALREADY_IN_CACHE, with no
        // fetch.
        assertEquals(Arrays.asList("=READY", "ALREADY_IN_CACHE", "SAVED"), heard);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network downloadItem returns false; the network is restored before the
        // next request.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(svc.downloadItem(url("/b.wav")));
        shadowOf(cm).setActiveNetworkInfo(network);
        heard.clear();
        assertTrue(svc.downloadItem(url("/c.wav")));
        runServices();
        assertTrue(heard.contains("SAVED")); // the refused download ended its count too
        // Once the last download has ended, the service has left the foreground.
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void httpErrorsAndHtmlEndInError() {
        // A 404 and a text/html answer each end with status ERROR, an ERROR broadcast and no file
        // at the generated path.
        for (String uri : new String[]{url("/missing.wav"), url("/page.html")}) {
            heard.clear();
            svc.downloadItem(uri);
            runServices();
            assertEquals(ERROR, svc.cacheMap.getStatus(uri));
            assertTrue(heard.contains("ERROR"));
            assertFalse(new File(svc.cacheMap.generateItemPath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesTheFileEvenOffline() throws Exception {
        String uri = url("/a.wav");
        svc.downloadItem(uri);
        runServices();
        File f = new File(svc.getItemPath(uri));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); // a local file needs no network
        svc.onStartCommand(new Intent(A + "action.DELETE").putExtra(X + "FROM_URI", uri), 0, 1);
        // The delete is awaited with settle rather than runServices.
        settle();
        assertTrue(heard.contains("DELETED"));
        assertFalse(f.exists() || svc.isItemCached(uri));
    }

    @Test
    public void saveAndLoadRoundTrip() {
        svc.selectCacheMap("t.dat", false);
        runServices();
        // t.dat does not exist yet, so selecting it reports FILE_NOT_FOUND.
        assertTrue(heard.contains("FILE_NOT_FOUND"));
        svc.setItemFlag("u", true);
        svc.onStartCommand(new Intent(A + "action.SAVE_CACHE"), 0, 1);
        runServices();
        assertTrue(heard.contains("SAVED"));
        svc.cacheMap = new AudioCacheMap(8, null); // forget it: only the file has "u"
        AudioCacheService.registerCacheMap("t.dat", null);
        // startId 2, as the second start command this test sends.
        svc.onStartCommand(new Intent(A + "action.LOAD_CACHE"), 0, 2);
        runServices();
        assertTrue(heard.contains("LOADED"));
        assertTrue(svc.isItemCached("u"));
    }

    @Test
    public void mergeAndDeleteTakesAnOldFileIn() throws Exception {
        // The first argument is the map's capacity: 8 here, while the eviction test below uses 2.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setItemFlag("v", true);
        old.save(app.getFileStreamPath("old.dat"));
        svc.setItemStatus("u", QUEUED);
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "old.dat")
                .putExtra(X + "MERGE_AND_DELETE", true));
        // After the merge, v comes from the file while u keeps its QUEUED status, the old file is
        // deleted and wasNotFound reports it as missing.
        runServices();
        settle();
        assertTrue(heard.contains("LOADED"));
        assertTrue(svc.isItemCached("v"));
        assertEquals(QUEUED, svc.cacheMap.getStatus("u"));
        assertFalse(app.getFileStreamPath("old.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(app, "old.dat"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsMarkedInThatFile() throws Exception {
        String path = new File(svc.getCacheDirectory(), "x.wav").getPath();
        // Fakes a FileDownloader DOWNLOADED broadcast naming other.dat: the entry goes into that
        // file rather than the current map, and only the file name x.wav is stored.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.alvario.rame.FileDownloader.broadcast.DOWNLOADED")
                .putExtra(X + "FROM_URI", "u").putExtra(X + "TO_PATH", path).putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat"));
        runServices();
        assertTrue(heard.contains("DOWNLOADED"));
        assertFalse(svc.isItemTracked("u"));
        AudioCacheMap other = AudioCacheMap.load(app.getFileStreamPath("other.dat"));
        assertTrue(other.isItemCached("u"));
        assertEquals(DOWNLOADED, other.getStatus("u"));
        assertEquals("x.wav", other.getItemFileName("u"));
    }

    @Test
    public void mapEvictsTheOldestUnpinnedMergesAndSaves() throws Exception {
        List<String> changes = new ArrayList<>();
        // Capacity 2: a is pinned by its flag, b is PLAYING, and adding c evicts b as the oldest
        // unpinned entry. Setting b to PLAYING twice is reported only once.
        AudioCacheMap m = new AudioCacheMap(2, null);
        m.statusListener = (uri, status) -> changes.add(uri + status);
        m.setItemFlag("a", true);
        m.setItemStatus("b", PLAYING);
        m.setItemStatus("b", PLAYING);
        m.setItemStatus("c", ERROR); // drops b: a is pinned
        assertEquals(Arrays.asList("bPLAYING", "cERROR"), changes);
        assertFalse(m.isItemTracked("b"));
        AudioCacheMap n = new AudioCacheMap(8, null);
        n.setItemStatus("a", STOPPED);
        n.setItemFlag("d", true);
        n.setItemStatus("d", READY);
        m.mergeFrom(n); // a stays downloaded, d drops c
        assertTrue(m.isItemCached("a") && m.isItemCached("d") && !m.isItemTracked("c"));
        File f = app.getFileStreamPath("m.dat");
        m.save(f);
        assertEquals(READY, AudioCacheMap.load(f).getStatus("d"));
        // The path is the cache directory, a run of word characters, an underscore and the file
        // name with its space turned into "_" and the query dropped: "x y.mp3?q=1" gives
        // "..._x_y.mp3".
        assertTrue(m.generateItemPath("http://h/x y.mp3?q=1").matches(m.getCacheDirectory() + "/\\w+_x_y\\.mp3"));
        // The shared EMPTY map keeps nothing written to it.
        AudioCacheMap.EMPTY.setItemStatus("a", READY);
        assertFalse(AudioCacheMap.EMPTY.isItemTracked("a"));
    }

    @Test
    public void screenContextMenuDownloadsPlaysCancelsAndDeletes() throws Exception {
        // Three remote tracks served by the local server and one local asset, silence1.wav, at
        // rows 0 to 3.
        String a1 = url("/a.wav"), b = url("/b.wav"), slow = url("/slow.wav");
        Playlist.Builder tracks = new Playlist.Builder(app);
        tracks.id = "Audio542587/playlist_0";
        tracks.setResources(new String[]{a1, b, slow, "silence1.wav"}, new String[]{"A", "B", "Slow", "Local"},
                new String[]{"", "", "", ""}, new String[]{"file", "file", "file", "file"});
        new Playlist.PlaylistFile(tracks.build()).save(app, "Audio542587_playlist.json");
        for (String u : new String[]{a1, b}) { // only the downloaded files can be played
            // 9000 ms long, so these tracks are still playing when checked.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(svc.cacheMap.generateItemPath(u)), new ShadowMediaPlayer.MediaInfo(9000, 0));
        }
        ServiceController<AudioService> playerController = Robolectric.buildService(AudioService.class).create();
        player = playerController.get();
        for (Object s : new Object[]{svc, player}) {
            Intent i = s == svc ? new Intent(app, AudioCacheService.class)
                    : new Intent("com.alvario.rame.audio.action.START", null, app, AudioService.class);
            // Binds from the screen reach the service and player instances built here.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, i.getComponent(), new ServiceBinder<>(s));
        }
        ActivityController<Audio542587> screen = Robolectric.buildActivity(Audio542587.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Audio542587 a = screen.get();
        runServices();
        settle();
        // After the screen starts, the cache service uses audio_cache.dat.
        assertEquals("audio_cache.dat", svc.currentFilename);
        assertFalse(PlayTest.pick(a, 3, R.string.audio_context_menu_download)); // a local asset
        assertTrue(PlayTest.pick(a, 0, R.string.audio_context_menu_download));
        runServices();
        File f = new File(svc.getItemPath(a1));
        assertEquals(svc.getCacheDirectory(), f.getParent());
        assertArrayEquals(BODY, Files.readAllBytes(f.toPath()));
        // Row 0 offers no download once its file is cached.
        assertFalse(PlayTest.pick(a, 0, R.string.audio_context_menu_download));
        RecyclerView list = a.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick(); // a tap plays the downloaded file
        runServices();
        assertTrue(player.isPlaying() && !player.isStreaming());
        // Download-and-play on row 1 caches B and then plays it from the file, not as a stream.
        assertTrue(PlayTest.pick(a, 1, R.string.audio_context_menu_download_and_play));
        runServices();
        assertEquals("B", player.getTrackTitle());
        assertTrue(player.isPlaying() && !player.isStreaming());

        assertTrue(PlayTest.pick(a, 2, R.string.audio_context_menu_download));
        // This start is run on its own thread because onHandleIntent blocks while the server waits
        // on gate.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread t = new Thread(() -> downloader.onHandleIntent(request));
        t.start();
        File part = new File(svc.getItemPath(slow) + ".part");
        // Polls up to 500 times 10 ms, 5 s in all, until the first part has reached the .part
        // file.
        for (int n = 0; n < 500 && part.length() == 0; n++) Thread.sleep(10);
        idle();
        assertEquals(DOWNLOADING, svc.cacheMap.getStatus(slow));
        assertTrue(PlayTest.pick(a, 2, R.string.audio_context_menu_cancel_download));
        // The cancel request goes to the downloader that is still busy, through onStartCommand,
        // before gate lets its thread finish.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        gate.countDown();
        t.join(5000);
        idle();
        assertEquals(CANCELLED, svc.cacheMap.getStatus(slow));
        // A cancelled download leaves neither the .part file nor the final file.
        assertFalse(part.exists() || new File(svc.getItemPath(slow)).exists());

        // Delete on row 0 removes the downloaded file and its cache entry.
        assertTrue(PlayTest.pick(a, 0, R.string.audio_context_menu_delete_download));
        settle();
        assertTrue(heard.contains("DELETED"));
        assertFalse(f.exists() || svc.isItemCached(a1));
        // The screen is torn down before the player; tearDown destroys the cache service.
        screen.pause().stop().destroy();
        playerController.destroy();
    }
}
