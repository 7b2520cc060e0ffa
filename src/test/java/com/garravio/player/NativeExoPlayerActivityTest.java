/*
 * Robolectric tests that start the player activity from an Intent and check what it shows and
 * fetches. A local HTTP server is started once for the class, and its handler logs each request in
 * a shared list that is cleared before every test. Each test launches activities through the
 * launcher's start helper and drives them with clicks, key presses and run(), which moves the
 * paused main looper's clock forward. Assertions then read titles, badges, buttons and player
 * state through the launcher's view lookups. After each test, every activity the test launched and
 * did not already destroy is torn down, and the decoder cache is cleared.
 */
package com.garravio.player;

import static com.garravio.player.PlayerLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Starts the activity from an Intent as the launching app does and plays media served from
 * 127.0.0.1: a PCM WAV (*.wav) that Robolectric's AudioTrack plays to its end at once, the clips in
 * media/ (*.mp4) whose video no decoder takes, so the player runs on its own clock, and anything
 * else as bytes that no extractor reads, which fails playback. A query of "drop" makes the WAV 10 s
 * long and breaks its connection 6 s in.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeExoPlayerActivityTest {
    /**
     * Bound once in serve() to a port the OS picks, so url() must read the real port from it.
     */
    private static HttpServer server;
    /**
     * Synchronized because the server's handler threads append to it while the test thread reads
     * it. Each entry is the path plus any query, such as "/bad?fallback", so tests can compare
     * exact request sequences.
     */
    private static final List<String> fetched = Collections.synchronizedList(new ArrayList<>());
    /**
     * Every controller this test instance starts, in launch order; finish() tears them down and
     * the lifecycle test fetches them by index.
     */
    private final List<ActivityController<NativeExoPlayerActivity>> started = new ArrayList<>();
    /**
     * Filled by the recordErrors listener; each error at index i pairs with the load start at
     * index i in startTimes.
     */
    private final List<String> errorBadges = new ArrayList<>();
    /**
     * Values are SystemClock.uptimeMillis(), which moves only as run() idles the main looper, so
     * time gaps can be compared to the millisecond.
     */
    private final List<Long> errorTimes = new ArrayList<>();
    private final List<Long> startTimes = new ArrayList<>();

    /**
     * Builds a silent mono 16-bit PCM WAV at 8000 Hz: 2 bytes per sample gives 16000 bytes a
     * second after the 44-byte header. For example, wav(1) is 16044 bytes, with a RIFF size of
     * 16036 and a data size of 16000.
     */
    private static byte[] wav(int seconds) {
        ByteBuffer wav = ByteBuffer.allocate(44 + 16000 * seconds).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 16000 * seconds).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(16000 * seconds);
        return wav.array();
    }

    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 lets the OS choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The query is kept, so that the same clip asked for as "?a" and "?b" shows up as two
            // different requests.
            fetched.add(exchange.getRequestURI().toString());
            boolean drop = "drop".equals(exchange.getRequestURI().getQuery());
            // getPath() leaves out the query, so "/long40.mp4?news" reads the resource
            // media/long40.mp4. A "drop" request asks for a 10 s WAV, but only its first 6 s are
            // sent.
            byte[] body = path.endsWith(".wav") ? wav(drop ? 10 : 1)
                    : path.endsWith(".mp4") ? NativeExoPlayerActivityTest.class.getResourceAsStream("/media" + path).readAllBytes()
                    : "not media".getBytes();
            if (drop) {
                // The connection breaks 6 s into the stream, on every request.
                exchange.sendResponseHeaders(200, 0);
                // Writes the 44-byte header plus 6 s of samples (96000 bytes), out of the 160000
                // bytes of data the header declares.
                exchange.getResponseBody().write(body, 0, 44 + 16000 * 6);
                exchange.getResponseBody().flush();
                // Ends the handler by throwing instead of closing the exchange, so the response of
                // unknown length is never finished and the client's read fails after the bytes
                // already sent.
                throw new java.io.IOException("dropped");
            }
            // Declares the full length, so the client knows where the body ends once close()
            // completes it.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /**
     * Requests from an earlier test must not count toward this test's exact fetch lists.
     */
    @Before
    public void clearLog() { fetched.clear(); }

    @After
    public void finish() {
        // The lifecycle test destroys its own activities, and destroying one again would fail, so
        // those are skipped. Activities that are only finishing are still destroyed, so their
        // players stop fetching.
        for (ActivityController<NativeExoPlayerActivity> c : started) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        // MediaCodecUtil keeps decoder lookups across tests. Clearing them means the AVC decoder
        // added in one test is not reused from the cache by later tests.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    private static String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    /**
     * No escaping is done, so titles and paths must not contain quotes or backslashes.
     */
    private static String entry(String title, String path) {
        return "{\"title\":\"" + title + "\",\"primaryUrl\":\"" + url(path) + "\"}";
    }

    /**
     * Joins the entries into a JSON array for playlistJson and starts the activity without an
     * afterCreate hook.
     */
    private NativeExoPlayerActivity launch(boolean live, int index, String... entries) {
        return launch(new Intent().putExtra("isLive", live).putExtra("currentIndex", index)
                .putExtra("playlistJson", "[" + String.join(",", entries) + "]"), created -> {});
    }

    /**
     * The controller is recorded before anything else can fail, so finish() still tears it down.
     */
    private NativeExoPlayerActivity launch(Intent intent, Consumer<NativeExoPlayerActivity> afterCreate) {
        started.add(start(intent, afterCreate));
        return started.get(started.size() - 1).get();
    }

    /**
     * Idling without advancing time runs the work the click posts, such as a channel switch,
     * before the caller asserts.
     */
    private static void click(NativeExoPlayerActivity a, int place) {
        button(a, place).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Per the overlay test, the controls hide between 3300 and 3500 ms after the last interaction,
     * so 3600 ms is enough. A key pressed after this reaches the activity with no control holding
     * focus.
     */
    private static void hideControls(NativeExoPlayerActivity a) {
        run(3600);
        assertFalse(shown(overlay(a)));
    }

    private static String text(android.widget.TextView view) { return view.getText().toString(); }

    /**
     * Includes the query, so it matches the exact url(...) of the chosen entry.
     */
    private static String playing(NativeExoPlayerActivity a) {
        return player(a).getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** Records the badge as it stands after the activity has handled each playback error, and when loads start. */
    private void recordErrors(NativeExoPlayerActivity a) {
        player(a).addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) {
                // Read inside the callback, so this records the badge text while the error is
                // being handled, before later posted retries change it.
                errorBadges.add(text(badge(a)));
                errorTimes.add(SystemClock.uptimeMillis());
            }
            @Override public void onPlaybackStateChanged(int state) {
                // Each entry into BUFFERING is taken as the start of a load, whether the first
                // one, the fallback or a retry.
                if (state == Player.STATE_BUFFERING) startTimes.add(SystemClock.uptimeMillis());
            }
        });
    }

    @Test
    public void playsTheEntryAtCurrentIndex() {
        NativeExoPlayerActivity a = launch(false, 1, entry("One", "/one.wav"), entry("Two", "/two.wav"));
        // Only /two.wav is fetched, so the entry before currentIndex is never loaded.
        run(500);
        assertEquals("Two", text(title(a)));
        assertEquals(List.of("/two.wav"), fetched);
    }

    @Test
    public void playlistSkipsEntriesWithoutUrlClampsTheIndexAndBadgesLive() {
        // Index 7 is past the end of the two playable entries, yet playback starts at News; the
        // entry without a URL is dropped.
        NativeExoPlayerActivity a = launch(true, 7, "{\"title\":\"No URL\"}", entry("News", "/long40.mp4?news"),
                entry("Sport", "/long40.mp4?sport"));
        assertEquals("News  •  LIVE", text(title(a)));
        assertEquals(url("/long40.mp4?news"), playing(a));
        // With two channels, two steps up wrap around to the start.
        press(a, KeyEvent.KEYCODE_CHANNEL_UP);
        press(a, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("News  •  LIVE", text(title(a)));
    }

    @Test
    public void singleEntryExtrasPlayWhenThePlaylistHasNothingPlayable() {
        // An array whose entries all lack a URL and an array that does not parse both fall back to
        // the title and primaryUrl extras. With no isLive extra, the title is still badged live.
        for (String json : new String[]{"[{\"title\":\"No URL\"}]", "[{broken"}) {
            NativeExoPlayerActivity a = launch(new Intent().putExtra("playlistJson", json).putExtra("title", "Solo")
                    .putExtra("primaryUrl", url("/solo.wav")), created -> {});
            assertEquals("Solo  •  LIVE", text(title(a)));
            assertEquals(url("/solo.wav"), playing(a));
        }
        // With no title, a built-in default title is shown.
        assertEquals("AR TV Player  •  LIVE", text(title(launch(new Intent().putExtra("primaryUrl", url("/solo.wav")), created -> {}))));
        // With no URL anywhere, the activity finishes at once.
        assertTrue(launch(new Intent().putExtra("title", "Nothing"), created -> {}).isFinishing());
    }

    @Test
    public void liveChannelsStepAndWrapAroundBothEnds() {
        NativeExoPlayerActivity a = launch(true, 0, entry("A", "/long40.mp4?a"), entry("B", "/long40.mp4?b"),
                entry("C", "/long40.mp4?c"));
        // In live mode the rewind place steps to the previous channel, and from the first channel
        // it wraps to the last, C. The forward place then wraps from C back to A.
        click(a, 1);
        assertEquals("C  •  LIVE", text(title(a)));
        assertEquals(url("/long40.mp4?c"), playing(a));
        click(a, 3);
        assertEquals("A  •  LIVE", text(title(a)));
        press(a, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("B  •  LIVE", text(title(a)));
        press(a, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("A  •  LIVE", text(title(a)));
        // From A with the controls hidden: up gives B, right gives C, down goes back to B, and
        // left goes back to A.
        String[] after = {"B", "C", "B", "A"};
        int[] keys = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT};
        for (int i = 0; i < keys.length; i++) {
            hideControls(a);
            press(a, keys[i]);
            assertEquals(after[i] + "  •  LIVE", text(title(a)));
        }

        NativeExoPlayerActivity alone = launch(true, 0, entry("Solo", "/long40.mp4?solo"));
        hideControls(alone);
        // A lone channel steps to itself, so there must be no new request and the controls must
        // stay hidden.
        int requests = fetched.size();
        press(alone, KeyEvent.KEYCODE_CHANNEL_UP);
        run(500);
        assertFalse(shown(overlay(alone)));
        assertEquals(requests, fetched.size());
    }

    @Test
    public void backChannelReturnsToThePreviousChannelAndBackAgain() {
        NativeExoPlayerActivity a = launch(true, 0, entry("A", "/long40.mp4?a"), entry("B", "/long40.mp4?b"),
                entry("C", "/long40.mp4?c"));
        // Place 5 is the back-channel button in live mode. After CHANNEL_DOWN from A lands on C,
        // back goes to A, and back again to C.
        click(a, 5);
        assertEquals("No previous channel", text(badge(a)));
        assertTrue(shown(badge(a)));
        press(a, KeyEvent.KEYCODE_CHANNEL_DOWN);
        click(a, 5);
        assertEquals("A  •  LIVE", text(title(a)));
        click(a, 5);
        assertEquals("C  •  LIVE", text(title(a)));
        assertEquals(url("/long40.mp4?c"), playing(a));
    }

    /**
     * The position after the action must be the position before it plus by, within 100 ms, and the
     * badge must name the step.
     */
    private static void seeks(NativeExoPlayerActivity a, Runnable action, long by, String badgeText) {
        long before = player(a).getCurrentPosition();
        action.run();
        assertEquals(before + by, player(a).getCurrentPosition(), 100);
        assertEquals(badgeText, text(badge(a)));
    }

    @Test
    public void vodSeeksBy15SecondsAndRewindStopsAtZero() {
        // The clip is 40 s long. At about 1 s the steps go to 16, 31, 16 and 1 s. Hiding the
        // controls lets it play about 3.6 s more before each arrow key, so the last left press
        // lands near 5 s. The final rewind then stops at 0 instead of going negative.
        NativeExoPlayerActivity a = launch(false, 0, entry("Film", "/long40.mp4"));
        run(1000);
        seeks(a, () -> click(a, 3), 15000, "+15s");
        seeks(a, () -> press(a, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD), 15000, "+15s");
        seeks(a, () -> press(a, KeyEvent.KEYCODE_MEDIA_REWIND), -15000, "-15s");
        seeks(a, () -> click(a, 1), -15000, "-15s");
        hideControls(a);
        seeks(a, () -> press(a, KeyEvent.KEYCODE_DPAD_RIGHT), 15000, "+15s");
        // An arrow-key seek also brings the controls back.
        assertTrue(shown(overlay(a)));
        hideControls(a);
        seeks(a, () -> press(a, KeyEvent.KEYCODE_DPAD_LEFT), -15000, "-15s");
        assertTrue(player(a).getCurrentPosition() > 0);
        click(a, 1);
        assertEquals(0, player(a).getCurrentPosition(), 100);
    }

    @Test
    public void vodProgressFollowsPlaybackAndDraggingTheBarSeeks() {
        NativeExoPlayerActivity a = launch(false, 0, entry("Film", "/long40.mp4"));
        run(1500);
        String early = text(timeLabel(a));
        run(2000);
        assertNotEquals(early, text(timeLabel(a)));
        assertTrue(text(timeLabel(a)).endsWith(" / 00:40"));
        // The overlay's first child is the progress row: the seek bar at place 0 and the time
        // label at place 1. The bar counts whole seconds, so its maximum is 40.
        SeekBar bar = (SeekBar) ((ViewGroup) overlay(a).getChildAt(0)).getChildAt(0);
        assertEquals(40, bar.getMax());
        // A user change to 25 seeks straight to 25 × 1000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 25, true);
        assertEquals(25000, player(a).getCurrentPosition());
        run(100);
        click(a, 2);
        // While paused, the periodic update leaves both the bar and the label at 25 s.
        run(1100);
        assertEquals(25, bar.getProgress());
        assertEquals("00:25 / 00:40", text(timeLabel(a)));
    }

    @Test
    public void playPauseButtonAndKeysToggleWithTheLabel() {
        NativeExoPlayerActivity a = launch(false, 0, entry("Film", "/long40.mp4"));
        run(1000);
        assertTrue(player(a).isPlaying());
        click(a, 2);
        assertFalse(player(a).isPlaying());
        // The button shows the action a press will take: ▶ while paused and ⏸ while playing.
        assertEquals("▶", text(button(a, 2)));
        click(a, 2);
        assertTrue(player(a).isPlaying());
        assertEquals("⏸", text(button(a, 2)));
        // With the controls hidden no button takes the keys first.
        hideControls(a);
        press(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player(a).isPlaying());
        hideControls(a);
        press(a, KeyEvent.KEYCODE_SPACE);
        assertTrue(player(a).isPlaying());
    }

    @Test
    public void aspectCyclesFitFillZoomAndTheNextLaunchKeepsIt() {
        NativeExoPlayerActivity a = launch(true, 0, entry("A", "/long40.mp4"));
        // The cycle runs Fit, Fill, Zoom, so four clicks from the start end on Fill.
        String[] labels = {"⛶ Fill", "⛶ Zoom", "⛶ Fit", "⛶ Fill"};
        int[] modes = {AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
                AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL};
        for (int i = 0; i < labels.length; i++) {
            click(a, 4);
            assertEquals(labels[i], text(button(a, 4)));
            assertEquals(modes[i], playerView(a).getResizeMode());
        }
        // The stored preference is 1 after ending on Fill, and the next launch reads it back into
        // FILL mode.
        assertEquals(1, a.getSharedPreferences("ar_tv_prefs", Context.MODE_PRIVATE).getInt("resize_mode", -1));
        NativeExoPlayerActivity next = launch(true, 0, entry("A", "/long40.mp4"));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView(next).getResizeMode());
    }

    @Test
    public void subtitlesButtonTurnsTheTextTrackTypeOffAndOn() {
        NativeExoPlayerActivity a = launch(false, 0, entry("Film", "/long40.mp4"));
        // In VOD mode place 5 is subtitles, which toggles whether the text track type is disabled
        // in the track selection parameters.
        click(a, 5);
        assertEquals("💬✕", text(button(a, 5)));
        assertEquals("Subtitles: Off", text(badge(a)));
        assertTrue(player(a).getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        click(a, 5);
        assertEquals("💬", text(button(a, 5)));
        assertEquals("Subtitles: On", text(badge(a)));
        assertFalse(player(a).getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
    }

    @Test
    public void overlayHidesByItselfAndAnswersTapsAndTheRemote() {
        NativeExoPlayerActivity a = launch(true, 0, entry("A", "/long40.mp4?a"), entry("B", "/long40.mp4?b"));
        // The launch itself has already run 100 ms, so the controls are still up at 3300 ms and
        // hidden by 3500 ms.
        run(3300);
        assertTrue(shown(overlay(a)));
        run(200);
        assertFalse(shown(overlay(a)));
        playerView(a).performClick();
        assertTrue(shown(overlay(a)));
        playerView(a).performClick();
        assertFalse(shown(overlay(a)));

        // With the controls hidden, CENTER only shows them and focuses play/pause without changing
        // the channel. Once the controls are up, CENTER presses whichever button is focused.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shown(overlay(a)));
        assertTrue(button(a, 2).isFocused());
        assertEquals("A  •  LIVE", text(title(a)));
        button(a, 3).requestFocus();
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("B  •  LIVE", text(title(a)));

        // BACK, ESCAPE with the controls hidden, and the back button at place 0 each close the
        // player.
        press(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
        NativeExoPlayerActivity escaped = launch(true, 0, entry("A", "/long40.mp4"));
        hideControls(escaped);
        press(escaped, KeyEvent.KEYCODE_ESCAPE);
        assertTrue(escaped.isFinishing());
        NativeExoPlayerActivity clicked = launch(true, 0, entry("A", "/long40.mp4"));
        click(clicked, 0);
        assertTrue(clicked.isFinishing());
    }

    @Test
    public void readyHidesTheSpinnerSyncsPlayPauseAndShowsTheResolution() {
        // Registers an AVC decoder, so the clip's video track gets a decoder and reaches READY
        // with a video size.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // Input and output buffers of 1 << 16 bytes; the codec copies each input buffer to its
        // output.
        ShadowMediaCodec.addDecoder("test.avc.decoder", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
        NativeExoPlayerActivity a = launch(new Intent().putExtra("isLive", false).putExtra("title", "HD")
                .putExtra("primaryUrl", url("/v720.mp4")), created -> {
            // Robolectric's SurfaceView holds no Surface: hand the player one, as a device's would.
            SurfaceView surfaceView = (SurfaceView) playerView(created).getVideoSurfaceView();
            SurfaceHolder fake = shadowOf(surfaceView).getFakeSurfaceHolder();
            Surface surface = new Surface(new SurfaceTexture(0));
            // Answers getSurface with a real Surface and passes every other call to the fake
            // holder.
            SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                    new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) ->
                            method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
            // Sends the surface callbacks PlayerView registered during onCreate, before onStart,
            // as a device would on laying out a 1280 × 720 view.
            for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 0, 1280, 720);
            }
        });
        run(1000);
        // Paused from outside the overlay: only READY brings the label in line.
        player(a).pause();
        // A rewind seek puts the player back into BUFFERING, which shows the spinner until the
        // next READY.
        button(a, 1).performClick();
        assertEquals(Player.STATE_BUFFERING, player(a).getPlaybackState());
        assertTrue(shown(spinner(a)));
        run(1000);
        assertEquals(Player.STATE_READY, player(a).getPlaybackState());
        assertFalse(shown(spinner(a)));
        assertEquals("▶", text(button(a, 2)));
        // Once READY, the title carries the video's resolution in place of the live badge.
        assertEquals("HD  •  720p", text(title(a)));
    }

    @Test
    public void errorsTryTheFallbackOnceThenRetryFourTimesThenGiveUp() {
        // The primary fails once, the fallback takes over at once, and then the fallback fails and
        // is retried four times before the player gives up. That makes six errors within 12 s.
        NativeExoPlayerActivity a = launch(new Intent().putExtra("primaryUrl", url("/bad?primary"))
                .putExtra("fallbackUrl", url("/bad?fallback")), this::recordErrors);
        run(12000);
        assertEquals(List.of("Switching to backup route...", "Reconnecting automatically (1/4)...",
                "Reconnecting automatically (2/4)...", "Reconnecting automatically (3/4)...",
                "Reconnecting automatically (4/4)...", "Stream unstable — try next channel"), errorBadges);
        // The fallback starts at once; each retry starts 1.8 s after the error before it.
        assertEquals(errorTimes.get(0), startTimes.get(0));
        // The gaps are exact because time advances only through run().
        for (int i = 1; i <= 4; i++) assertEquals(errorTimes.get(i) + 1800, (long) startTimes.get(i));
        assertEquals("/bad?primary", fetched.get(0));
        // The switch plus four retries make five requests for the fallback.
        assertEquals(Collections.nCopies(5, "/bad?fallback"), fetched.subList(1, fetched.size()));
        // After giving up, no load is pending, so the spinner is hidden.
        assertFalse(shown(spinner(a)));

        // A VOD that breaks partway goes on from there on its fallback, and each retry starts there too.
        NativeExoPlayerActivity vod = launch(new Intent().putExtra("isLive", false).putExtra("primaryUrl", url("/ep.wav?drop"))
                .putExtra("fallbackUrl", url("/long40.mp4?backup")), created -> {});
        run(4000);
        // The fallback clip keeps playing from past the 6 s break, not from 0.
        assertTrue(player(vod).getCurrentPosition() > 6000);
        errorBadges.clear();
        launch(new Intent().putExtra("isLive", false).putExtra("primaryUrl", url("/ep.wav?drop")), this::recordErrors);
        // 27 s leaves room for all four delayed retries of the breaking WAV and the final give-up.
        run(27000);
        assertEquals(List.of("Reconnecting automatically (1/4)...", "Reconnecting automatically (2/4)...",
                "Reconnecting automatically (3/4)...", "Reconnecting automatically (4/4)...",
                "Stream unstable — try next channel"), errorBadges);

        // Without a fallbackUrl the entry's fallback is its primary URL, which is retried at once.
        errorBadges.clear();
        launch(new Intent().putExtra("playlistJson", "[" + entry("X", "/bad?only") + "]"), this::recordErrors);
        run(500);
        // Within 500 ms the first error already shows retry 1 instead of a switch to a backup
        // route.
        assertEquals(List.of("Reconnecting automatically (1/4)..."), errorBadges);
    }

    @Test
    public void vodEndPlaysTheNextEpisodeAfterAPauseAndStopsAtTheLast() {
        NativeExoPlayerActivity a = launch(false, 0, entry("Ep1", "/ep1.wav"), entry("Ep2", "/ep2.wav"));
        // The 1 s WAV ends almost at once under Robolectric, so the next-episode badge is already
        // shown.
        run(500);
        assertEquals("Playing next episode automatically...", text(badge(a)));
        // Ep1's title stays up at 2.3 s and Ep2 is playing by 3 s, so the pause before the next
        // episode ends between those times.
        run(1800);
        assertEquals("Ep1", text(title(a)));
        run(700);
        assertEquals("Ep2", text(title(a)));
        run(3000);
        // The last episode's end fetches nothing more.
        assertEquals(List.of("/ep1.wav", "/ep2.wav"), fetched);
        assertEquals("Ep2", text(title(a)));
    }

    @Test
    public void liveEndReconnectsAndReadyResetsTheRetryCount() {
        NativeExoPlayerActivity a = launch(true, 0, entry("Ch", "/ch.wav"));
        run(6000);
        // A live stream that ends is reloaded, and at least three fetches happen in 6 s.
        assertTrue(fetched.size() >= 3);
        // The count stays at 1 because each READY resets it before the next end.
        assertEquals("Reconnecting automatically (1/4)...", text(badge(a)));
    }

    @Test
    public void labelBundleReplacesTheLabelsItNamesAndKeepsTheRest() {
        // Names only three labels, so every other label keeps its default. {attempt} in the
        // template is replaced with the attempt number.
        setLabels("{\"liveBadge\":\"EN DIRECT\",\"aspectFill\":\"Remplir\",\"reconnectingTpl\":\"Essai {attempt}\"}");
        NativeExoPlayerActivity a = launch(true, 0, entry("Ch", "/ch.wav"));
        assertEquals("Ch  •  EN DIRECT", text(title(a)));
        run(500);
        assertEquals("Essai 1", text(badge(a)));
        click(a, 4);
        assertEquals("⛶ Remplir", text(button(a, 4)));
        click(a, 4);
        // Zoom is not named in the bundle, so its default label stays.
        assertEquals("⛶ Zoom", text(button(a, 4)));
        click(a, 5);
        assertEquals("No previous channel", text(badge(a)));
        // An empty or unparseable bundle leaves every label at its default.
        for (String bundle : new String[]{"", "{broken"}) {
            setLabels(bundle);
            assertEquals("Ch  •  LIVE", text(title(launch(true, 0, entry("Ch", "/ch.wav")))));
        }
    }

    @Test
    public void lifecyclePausesStopsResumesAndReleases() {
        NativeExoPlayerActivity live = launch(true, 0, entry("Live", "/long40.mp4?live"));
        // The first controller started in this test.
        ActivityController<NativeExoPlayerActivity> controller = started.get(0);
        run(3000);
        long before = player(live).getCurrentPosition();
        controller.pause();
        // Pausing the activity clears playWhenReady, and stopping it drops the player to IDLE.
        assertFalse(player(live).getPlayWhenReady());
        controller.stop();
        assertEquals(Player.STATE_IDLE, player(live).getPlaybackState());
        controller.restart().resume();
        assertNotEquals(Player.STATE_IDLE, player(live).getPlaybackState());
        assertTrue(player(live).getPlayWhenReady());
        // A live channel restarts with a fresh load, so its position is behind the one before
        // pausing.
        assertTrue(player(live).getCurrentPosition() < before);
        controller.pause().stop().destroy();

        NativeExoPlayerActivity vod = launch(false, 0, entry("Film", "/long40.mp4?vod"));
        controller = started.get(1);
        run(3000);
        controller.pause().stop();
        before = player(vod).getCurrentPosition();
        controller.restart().resume();
        run(100);
        // A VOD resumes from the saved position or later, instead of restarting.
        assertTrue(player(vod).getCurrentPosition() >= before);
        assertTrue(player(vod).isPlaying());

        // Kept before the destroy, so the released player can still be checked afterwards.
        ExoPlayer player = (ExoPlayer) player(vod);
        controller.pause().stop().destroy();
        assertTrue(player.isReleased());
        shadowOf(Looper.getMainLooper()).idle();
        // ZERO here means nothing is left scheduled on the main looper after the release.
        assertEquals(java.time.Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
