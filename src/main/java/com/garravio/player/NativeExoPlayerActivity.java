/*
 * Full-screen video player activity that reads a playlist of stream entries from its launching
 * intent, builds its whole interface in code, and plays the entry at currentIndex through one
 * ExoPlayer. Live and on-demand modes share one overlay, but the rewind, forward and last buttons
 * do different things, chosen once in onCreate from isLive. Channel switches, back-channel and
 * auto-next all update currentIndex and previousIndex and reset usingFallback and
 * reconnectAttempts before calling playCurrentEntry. Playback errors first try the entry's
 * fallback URL, then up to four delayed restarts. One main-thread Handler drives overlay
 * auto-hide, badge timeouts, progress polling and delayed restarts, and onDestroy clears it.
 */
package com.garravio.player;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeExoPlayerActivity extends AppCompatActivity {

    /**
     * Null until initializeExoPlayer runs and again after onDestroy, which is why button handlers
     * and key paths check it before use.
     */
    private ExoPlayer player;
    private PlayerView playerView;
    private TextView titleView, statusBadge, aspectBtn, playPauseBtn;
    private SeekBar vodSeekBar;
    private TextView vodTimeLabel;
    private ProgressBar loadingSpinner;
    private LinearLayout bottomOverlay;

    /**
     * Only entries with a non-empty primaryUrl are ever added, so every element has one;
     * fallbackUrl may still be null or empty when it came from the single-entry intent extras.
     */
    private final List<StreamEntry> playlist = new ArrayList<>();
    /**
     * Kept within [0, size) by the clamp in onCreate and the modular step in switchChannel; on an
     * empty playlist it stays 0 and playCurrentEntry finishes the activity.
     */
    private int currentIndex = 0;
    /**
     * Read once from the intent before the overlay is built; the button set and their actions are
     * fixed from it, so changing it later would not rebuild the controls.
     */
    private boolean isLive = true;
    /**
     * Set when an error moves playback to fallbackUrl. While it is true, the next error goes
     * straight to scheduleReconnect and reconnects reuse the fallback URL. Every change of entry
     * resets it.
     */
    private boolean usingFallback = false;
    /**
     * Number of delayed restarts since the last STATE_READY or entry change; scheduleReconnect
     * stops at 4.
     */
    private int reconnectAttempts = 0;
    /**
     * Index into both resizeModes and resizeLabels, persisted under "resize_mode" so the choice
     * survives across launches.
     */
    private int resizeModeIndex = 0;
    /**
     * -1 means no earlier channel yet; the back-channel button swaps it with currentIndex.
     */
    private int previousIndex = -1;
    private boolean subsDisabled = false;
    /**
     * Mirrors the overlay visibility for toggleControls; onKeyDown reads the view's visibility
     * directly instead.
     */
    private boolean controlsVisible = true;

    /**
     * Bound to the main looper so every posted runnable touches views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Order must match resizeLabels, since both arrays are read with the same resizeModeIndex.
     */
    private final int[] resizeModes = new int[]{AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM};

    // i18n labels (overridden from Native i18n bundle)
    private String[] resizeLabels = new String[]{"Fit", "Fill", "Zoom"};
    private String labelNoPrevChannel = "No previous channel";
    private String labelSubtitlesOff  = "Subtitles: Off";
    private String labelSubtitlesOn   = "Subtitles: On";
    private String labelLiveBadge     = "LIVE";
    private String labelAutoNextEpisode = "Playing next episode automatically...";
    private String labelFallbackRoute   = "Switching to backup route...";
    private String labelStreamUnstable  = "Stream unstable — try next channel";
    /**
     * The {attempt} token is replaced in scheduleReconnect; with the default text the second retry
     * shows "Reconnecting automatically (2/4)...".
     */
    private String labelReconnectingTpl = "Reconnecting automatically ({attempt}/4)...";
    private String labelSeekFwd15       = "+15s";
    private String labelSeekBack15      = "-15s";

    /**
     * Only hides the overlay and does not move focus; scheduleAutoHide posts it 3.5 s after the
     * last interaction.
     */
    private final Runnable hideControlsRunnable = () -> {
        if (bottomOverlay != null) {
            bottomOverlay.setVisibility(View.GONE);
            controlsVisible = false;
        }
    };

    /**
     * Polls position once a second in VOD mode. The guard at the top ends the loop by returning
     * before the repost; STATE_READY removes any pending copy before posting, so only one loop
     * runs at a time.
     */
    private final Runnable vodProgressRunnable = new Runnable() {
        @Override public void run() {
            if (isLive || player == null || vodSeekBar == null || vodTimeLabel == null) return;
            long dur = player.getDuration();
            long pos = player.getCurrentPosition();
            if (dur > 0) {
                // The bar works in whole seconds: a 5,430,000 ms duration gives max 5430, and a
                // position of 61,500 ms gives progress 61.
                vodSeekBar.setMax((int) (dur / 1000));
                vodSeekBar.setProgress((int) (pos / 1000));
                vodTimeLabel.setText(formatTime(pos) + " / " + formatTime(dur));
            }
            // Reposts even while the duration is still unknown (not positive), so the bar fills in
            // once the player reports one.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Negative input is clamped to 0, and hours appear only when nonzero: 3,725,000 ms is 3725 s,
     * giving "1:02:05"; 65,000 ms gives "01:05".
     */
    private String formatTime(long posMs) {
        long totalSec = Math.max(0L, posMs / 1000);
        long h = totalSec / 3600;
        long m = (totalSec % 3600) / 60;
        long s = totalSec % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%02d:%02d", m, s);
    }

    /**
     * Hides the transient status text; showSeekBadge restarts its timer on each call.
     */
    private final Runnable hideBadgeRunnable = () -> {
        if (statusBadge != null) statusBadge.setVisibility(View.GONE);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before anything reads a label, so every later use of the label fields already sees
        // the loaded text.
        loadNativeI18n();

        // Let the video extend into the display cutout area
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Short-edges mode lets the video draw under a notch on the short sides of the screen.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        applyFullscreen();

        // The playlist JSON takes precedence; the single title/primaryUrl/fallbackUrl extras are
        // used only when it yields no playable entry.
        isLive = getIntent().getBooleanExtra("isLive", true);
        String playlistJson = getIntent().getStringExtra("playlistJson");
        currentIndex = getIntent().getIntExtra("currentIndex", 0);

        if (playlistJson != null && !playlistJson.trim().isEmpty()) {
            try {
                JSONArray arr = new JSONArray(playlistJson);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    StreamEntry entry = new StreamEntry();
                    entry.title = o.optString("title", "AR TV");
                    entry.primaryUrl = o.optString("primaryUrl", "");
                    // Defaulting fallbackUrl to primaryUrl makes onPlayerError's equality check
                    // skip the fallback step for entries without a distinct backup.
                    entry.fallbackUrl = o.optString("fallbackUrl", entry.primaryUrl);
                    if (!entry.primaryUrl.isEmpty()) playlist.add(entry);
                }
            } catch (Exception ignored) {}
        }

        if (playlist.isEmpty()) {
            StreamEntry single = new StreamEntry();
            single.title = getIntent().getStringExtra("title");
            if (single.title == null || single.title.isEmpty()) single.title = "AR TV Player";
            single.primaryUrl = getIntent().getStringExtra("primaryUrl");
            single.fallbackUrl = getIntent().getStringExtra("fallbackUrl");
            // Without a primaryUrl extra the playlist stays empty, and playCurrentEntry later
            // finishes the activity.
            if (single.primaryUrl != null && !single.primaryUrl.isEmpty()) playlist.add(single);
            currentIndex = 0;
        }
        // An out-of-range index from the intent falls back to the first entry instead of failing
        // in playlist.get.
        if (currentIndex < 0 || currentIndex >= playlist.size()) currentIndex = 0;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // Video surface
        playerView = new PlayerView(this);
        playerView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        playerView.setBackgroundColor(Color.BLACK);
        // The built-in controller is off; this activity draws its own overlay and handles keys
        // itself.
        playerView.setUseController(false);

        // Disable focus on PlayerView so DPAD events always reach our activity-level onKeyDown
        playerView.setFocusable(false);
        playerView.setFocusableInTouchMode(false);
        playerView.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // Load saved resize mode preference
        resizeModeIndex = getSharedPreferences("ar_tv_prefs", MODE_PRIVATE).getInt("resize_mode", 0);
        if (resizeModeIndex < 0 || resizeModeIndex >= resizeModes.length) resizeModeIndex = 0;
        playerView.setResizeMode(resizeModes[resizeModeIndex]);

        playerView.setKeepScreenOn(true);
        // A tap on the video surface shows or hides the overlay.
        playerView.setOnClickListener(v -> toggleControls());
        root.addView(playerView);

        // ---- Bottom controls overlay ----
        bottomOverlay = new LinearLayout(this);
        bottomOverlay.setOrientation(LinearLayout.VERTICAL);
        bottomOverlay.setPadding(24, 14, 24, 16);
        // Vertical gradient from transparent to dark, so the controls stay readable over bright
        // video.
        GradientDrawable overlayBg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor("#00000000"), Color.parseColor("#CC070914"), Color.parseColor("#EE070914")});
        bottomOverlay.setBackground(overlayBg);

        // VOD: seek slider row appears above info
        if (!isLive) {
            LinearLayout sliderRow = new LinearLayout(this);
            sliderRow.setOrientation(LinearLayout.HORIZONTAL);
            sliderRow.setGravity(Gravity.CENTER_VERTICAL);
            sliderRow.setPadding(8, 0, 8, 8);
            vodSeekBar = new SeekBar(this);
            LinearLayout.LayoutParams seekLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            vodSeekBar.setLayoutParams(seekLp);
            vodSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar sb, int prog, boolean fromUser) {
                    // Only user drags seek; the once-a-second setProgress from vodProgressRunnable
                    // reports fromUser false and so never causes a seek.
                    if (fromUser && player != null) {
                        player.seekTo((long) prog * 1000);
                        scheduleAutoHide();
                    }
                }
                // Auto-hide is cancelled while the thumb is held and rescheduled on release, so
                // the overlay cannot vanish mid-drag.
                @Override public void onStartTrackingTouch(SeekBar sb) { handler.removeCallbacks(hideControlsRunnable); }
                @Override public void onStopTrackingTouch(SeekBar sb) { scheduleAutoHide(); }
            });
            vodTimeLabel = new TextView(this);
            vodTimeLabel.setText("00:00 / 00:00");
            vodTimeLabel.setTextColor(Color.parseColor("#CBD5E1"));
            vodTimeLabel.setTextSize(11);
            vodTimeLabel.setPadding(12, 0, 0, 0);
            sliderRow.addView(vodSeekBar);
            sliderRow.addView(vodTimeLabel);
            bottomOverlay.addView(sliderRow);
        }

        titleView = new TextView(this);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(13.5f);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLp.bottomMargin = 10;
        titleView.setLayoutParams(titleLp);
        bottomOverlay.addView(titleView);

        LinearLayout controlsRow = new LinearLayout(this);
        controlsRow.setOrientation(LinearLayout.HORIZONTAL);
        controlsRow.setGravity(Gravity.CENTER);

        // Back button
        TextView backBtn = makeControlBtn("↩", "#F59E0B", Color.parseColor("#090D16"));
        backBtn.setTextSize(17);
        backBtn.setOnClickListener(v -> finish());

        // LIVE: ⏮ previous channel  |  VOD: ⏪ 15s
        TextView rewindBtn = makeControlBtn(isLive ? "⏮" : "⏪ 15s", "#CC1E293B", Color.WHITE);
        rewindBtn.setTextSize(isLive ? 17 : 13.5f);
        rewindBtn.setOnClickListener(v -> {
            if (isLive) { switchChannel(-1); } else if (player != null) {
                // Rewind is clamped at 0, so 10 s into a video a 15 s rewind goes to the start.
                player.seekTo(Math.max(0, player.getCurrentPosition() - 15000));
                showSeekBadge(labelSeekBack15);
            }
            scheduleAutoHide();
        });

        playPauseBtn = makeControlBtn("⏸", "#EA580C", Color.WHITE);
        playPauseBtn.setTextSize(18f);
        // The label shows the state after the toggle; STATE_READY also resyncs it from isPlaying.
        playPauseBtn.setOnClickListener(v -> {
            if (player != null) {
                if (player.isPlaying()) { player.pause(); playPauseBtn.setText("▶"); }
                else { player.play(); playPauseBtn.setText("⏸"); }
            }
            scheduleAutoHide();
        });

        // LIVE: ⏭ next channel  |  VOD: 15s ⏩
        TextView forwardBtn = makeControlBtn(isLive ? "⏭" : "15s ⏩", "#CC1E293B", Color.WHITE);
        forwardBtn.setTextSize(isLive ? 17 : 13.5f);
        forwardBtn.setOnClickListener(v -> {
            if (isLive) { switchChannel(1); } else if (player != null) {
                player.seekTo(player.getCurrentPosition() + 15000);
                showSeekBadge(labelSeekFwd15);
            }
            scheduleAutoHide();
        });

        aspectBtn = makeControlBtn("⛶", "#CC1E293B", Color.WHITE);
        aspectBtn.setTextSize(16);
        aspectBtn.setOnClickListener(v -> {
            // Cycles 0, 1, 2, 0, and the new index is persisted asynchronously through apply.
            resizeModeIndex = (resizeModeIndex + 1) % resizeModes.length;
            playerView.setResizeMode(resizeModes[resizeModeIndex]);
            getSharedPreferences("ar_tv_prefs", MODE_PRIVATE).edit().putInt("resize_mode", resizeModeIndex).apply();
            aspectBtn.setText("⛶ " + resizeLabels[resizeModeIndex]);
            scheduleAutoHide();
        });

        // LIVE: Back Channel (⇄)  |  VOD: Subtitles toggle (💬)
        TextView subsBtn = makeControlBtn(isLive ? "⇄" : "💬", "#CC1E293B", Color.WHITE);
        subsBtn.setTextSize(16);
        subsBtn.setOnClickListener(v -> {
            if (isLive) {
                // Back-channel needs a valid previousIndex that differs from the current one. The
                // swap lets a second press return: current 3 and previous 7 become current 7 and
                // previous 3.
                if (previousIndex < 0 || previousIndex >= playlist.size() || previousIndex == currentIndex) {
                    showSeekBadge(labelNoPrevChannel);
                } else {
                    int cur = currentIndex;
                    currentIndex = previousIndex;
                    previousIndex = cur;
                    usingFallback = false;
                    reconnectAttempts = 0;
                    playCurrentEntry();
                }
            } else if (player != null) {
                // Disabling the whole text track type turns subtitles off; enabling it again lets
                // the player pick text tracks as before.
                subsDisabled = !subsDisabled;
                player.setTrackSelectionParameters(
                        player.getTrackSelectionParameters()
                                .buildUpon()
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, subsDisabled)
                                .build());
                subsBtn.setText(subsDisabled ? "💬✕" : "💬");
                showSeekBadge(subsDisabled ? labelSubtitlesOff : labelSubtitlesOn);
            }
            scheduleAutoHide();
        });

        // Fixed-width blank views separate the buttons; order here is the D-pad focus order from
        // left to right.
        controlsRow.addView(backBtn);      controlsRow.addView(makeSpacer(12));
        controlsRow.addView(rewindBtn);    controlsRow.addView(makeSpacer(12));
        controlsRow.addView(playPauseBtn); controlsRow.addView(makeSpacer(12));
        controlsRow.addView(forwardBtn);   controlsRow.addView(makeSpacer(12));
        controlsRow.addView(aspectBtn);    controlsRow.addView(makeSpacer(12));
        controlsRow.addView(subsBtn);
        bottomOverlay.addView(controlsRow);

        FrameLayout.LayoutParams overlayLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        root.addView(bottomOverlay, overlayLp);

        // Loading spinner
        loadingSpinner = new ProgressBar(this);
        FrameLayout.LayoutParams spinnerLp = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(loadingSpinner, spinnerLp);

        // Status badge at bottom center (above controls)
        statusBadge = new TextView(this);
        statusBadge.setTextColor(Color.parseColor("#FDE68A"));
        statusBadge.setBackground(pillBg("#CC000000", 12));
        statusBadge.setPadding(24, 10, 24, 10);
        statusBadge.setTextSize(12);
        statusBadge.setVisibility(View.GONE);
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The margin lifts the badge above the bottom overlay so the two do not overlap.
        badgeLp.bottomMargin = 140;
        root.addView(statusBadge, badgeLp);

        setContentView(root);
        // Must follow setContentView and the creation of titleView, loadingSpinner and
        // statusBadge, since it ends by calling playCurrentEntry, which uses them.
        initializeExoPlayer();

        // Move focus to play/pause on open so DPAD works immediately
        if (playPauseBtn != null) playPauseBtn.post(() -> playPauseBtn.requestFocus());

        scheduleAutoHide();
    }

    /**
     * Builds a focusable pill button with separate normal and focused backgrounds swapped by the
     * focus listener. Gaining focus also reschedules auto-hide, so moving between buttons with the
     * D-pad keeps the overlay up.
     */
    private TextView makeControlBtn(String label, String bgColor, int textColor) {
        TextView btn = new TextView(this);
        btn.setText(label);
        btn.setTextColor(textColor);
        btn.setTextSize(12.5f);
        GradientDrawable normalBg = pillBg(bgColor, 12);
        GradientDrawable focusBg  = pillBg("#F59E0B", 12);

        focusBg.setStroke(6, Color.WHITE);
        btn.setBackground(normalBg);
        btn.setPadding(26, 14, 26, 14);
        btn.setFocusable(true);
        btn.setClickable(true);

        // Highlight the focused button for D-pad navigation
        btn.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                btn.setBackground(focusBg);
                btn.setTextColor(Color.parseColor("#090D16"));
                scheduleAutoHide();
            } else {
                btn.setBackground(normalBg);
                btn.setTextColor(textColor);
            }
        });

        return btn;
    }

    /**
     * A blank view of the given width and 1 high, used as a horizontal gap between control
     * buttons.
     */
    private View makeSpacer(int widthPx) {
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(widthPx, 1));
        return v;
    }

    /**
     * Hiding also cancels any pending auto-hide; showing goes through showControls, which moves
     * focus and restarts the timer.
     */
    private void toggleControls() {
        if (controlsVisible) {
            bottomOverlay.setVisibility(View.GONE);
            controlsVisible = false;
            handler.removeCallbacks(hideControlsRunnable);
        } else {
            showControls();
        }
    }

    private void showControls() {
        // Visibility is read before it is changed, so wasHidden reflects the state before this
        // call.
        boolean wasHidden = bottomOverlay == null || bottomOverlay.getVisibility() != View.VISIBLE;
        if (bottomOverlay != null) { bottomOverlay.setVisibility(View.VISIBLE); controlsVisible = true; }
        // Only move focus when the controls were hidden or nothing has focus; posted so it runs after key dispatch
        if (wasHidden || getCurrentFocus() == null) {
            if (playPauseBtn != null) playPauseBtn.post(() -> playPauseBtn.requestFocus());
        }
        scheduleAutoHide();
    }

    /**
     * Each call restarts the 1.2 s timer, so repeated seeks keep the badge up. Messages set
     * directly elsewhere are cleared by STATE_READY or by the next timer that fires.
     */
    private void showSeekBadge(String msg) {
        if (statusBadge == null) return;
        statusBadge.setText(msg);
        statusBadge.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideBadgeRunnable);
        handler.postDelayed(hideBadgeRunnable, 1200);
    }

    private void scheduleAutoHide() {
        // Removing first keeps at most one pending hide, so each interaction restarts the full 3.5
        // s delay.
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, 3500);
    }

    private GradientDrawable pillBg(String color, int radiusDp) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(color));
        // The radius is scaled by screen density: 12 at density 2.0 gives a 24-pixel corner.
        bg.setCornerRadius(radiusDp * getResources().getDisplayMetrics().density);
        return bg;
    }

    private void switchChannel(int delta) {
        // Does nothing with zero or one entry. Adding size before the modulo keeps the result
        // non-negative: size 5, current 0, delta -1 gives (0 - 1 + 5) % 5 = 4.
        if (playlist.size() <= 1) return;
        previousIndex = currentIndex;
        currentIndex = (currentIndex + delta + playlist.size()) % playlist.size();
        usingFallback = false;
        reconnectAttempts = 0;
        playCurrentEntry();
    }

    // ---- ExoPlayer ----
    private void initializeExoPlayer() {
        // Tighter buffer for faster start and recovery
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15_000, 50_000, 2_000, 4_000)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        // Cross-protocol redirects let a URL move between http and https; connect and read time
        // out after 12 s and 15 s.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("AR-TV-Player/4.1 (Android ExoPlayer)")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(12_000)
                .setReadTimeoutMs(15_000);

        // Media playback audio attributes with audio focus handling
        AudioAttributes audioAttrs = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build();

        // Extension decoders are preferred over platform ones when present, and decoder fallback
        // tries another decoder when the first fails to initialize.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                .setEnableDecoderFallback(true);

        // The true flag on setAudioAttributes lets the player manage audio focus; the noisy
        // handling pauses when audio output becomes noisy, as when headphones are unplugged.
        player = new ExoPlayer.Builder(this, renderersFactory)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(httpFactory))
                .setAudioAttributes(audioAttrs, true)
                .setHandleAudioBecomingNoisy(true)
                .build();
        playerView.setPlayer(player);

        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_BUFFERING) {
                    loadingSpinner.setVisibility(View.VISIBLE);
                } else if (state == Player.STATE_READY) {
                    loadingSpinner.setVisibility(View.GONE);
                    statusBadge.setVisibility(View.GONE);
                    // A stream that recovers gets a fresh set of four retries for its next drop.
                    reconnectAttempts = 0;
                    playPauseBtn.setText(player.isPlaying() ? "⏸" : "▶");

                    // show video resolution in title
                    int videoHeight = player.getVideoSize().height;
                    if (videoHeight > 0 && !playlist.isEmpty()) {
                        String res = videoHeight >= 2000 ? "4K" : videoHeight >= 1000 ? "1080p" : videoHeight >= 700 ? "720p" : videoHeight + "p";
                        StreamEntry cur = playlist.get(currentIndex);
                        titleView.setText(cur.title + (isLive ? "  •  " + labelLiveBadge + "  •  " : "  •  ") + res);
                    }

                    // Start VOD progress tracker
                    if (!isLive) {
                        handler.removeCallbacks(vodProgressRunnable);
                        handler.post(vodProgressRunnable);
                    }
                } else if (state == Player.STATE_ENDED) {
                    // A live stream reaching its end is treated like a drop and restarted through
                    // the retry path.
                    if (isLive) {
                        scheduleReconnect();
                    } else {
                        // VOD — auto play next episode if available
                        if (currentIndex + 1 < playlist.size()) {
                            statusBadge.setText(labelAutoNextEpisode);
                            statusBadge.setVisibility(View.VISIBLE);
                            final int endedIndex = currentIndex;
                            handler.postDelayed(() -> {
                                // Rechecked after the 2.5 s delay because the user may have
                                // switched entries or left in the meantime.
                                if (!isFinishing() && currentIndex == endedIndex
                                        && currentIndex + 1 < playlist.size()) {
                                    previousIndex = currentIndex;
                                    currentIndex++;
                                    usingFallback = false;
                                    reconnectAttempts = 0;
                                    playCurrentEntry();
                                }
                            }, 2500);
                        }
                    }
                }
            }

            @Override public void onPlayerError(PlaybackException error) {
                // The first error on an entry tries its distinct, non-empty fallback URL; since
                // usingFallback stays true until the entry changes, the fallback is tried at most
                // once per entry and later errors become retries.
                if (playlist.isEmpty()) return;
                StreamEntry current = playlist.get(currentIndex);
                if (!usingFallback && current.fallbackUrl != null && !current.fallbackUrl.isEmpty()
                        && !current.fallbackUrl.equals(current.primaryUrl)) {
                    usingFallback = true;
                    statusBadge.setText(labelFallbackRoute);
                    statusBadge.setVisibility(View.VISIBLE);
                    // VOD goes on from where it failed; live rejoins at its default position.
                    long resumeMs = player.getCurrentPosition();
                    startStream(current.fallbackUrl);
                    if (!isLive) player.seekTo(resumeMs);
                } else {
                    scheduleReconnect();
                }
            }
        });
        playCurrentEntry();
    }

    /**
     * Finishes the activity when nothing is playable. The title is set without resolution here;
     * STATE_READY appends it once the video size is known.
     */
    private void playCurrentEntry() {
        if (playlist.isEmpty()) { finish(); return; }
        StreamEntry entry = playlist.get(currentIndex);
        titleView.setText(entry.title + (isLive ? "  •  " + labelLiveBadge : ""));
        startStream(entry.primaryUrl);
        // Showing the controls makes the new title visible after every switch.
        showControls();
    }

    /**
     * Replaces whatever item is loaded and starts playback once ready; null or empty URLs are
     * ignored.
     */
    private void startStream(String url) {
        if (player == null || url == null || url.isEmpty()) return;
        loadingSpinner.setVisibility(View.VISIBLE);
        player.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private void scheduleReconnect() {
        // After four attempts it stops and leaves the "unstable" message up; only STATE_READY or
        // an entry change resets the counter.
        if (reconnectAttempts >= 4 || playlist.isEmpty()) {
            loadingSpinner.setVisibility(View.GONE);
            statusBadge.setText(labelStreamUnstable);
            statusBadge.setVisibility(View.VISIBLE);
            return;
        }
        reconnectAttempts++;
        statusBadge.setText(labelReconnectingTpl.replace("{attempt}", String.valueOf(reconnectAttempts)));
        statusBadge.setVisibility(View.VISIBLE);
        StreamEntry entry = playlist.get(currentIndex);
        // The URL is chosen when the retry is scheduled, so a retry posted before a fallback
        // switch still uses the earlier URL.
        final String url = usingFallback && entry.fallbackUrl != null && !entry.fallbackUrl.isEmpty()
                ? entry.fallbackUrl : entry.primaryUrl;
        final long resumeMs = player.getCurrentPosition();
        handler.postDelayed(() -> {
            // The 1.8 s delay spaces retries; the checks skip the restart if the activity is
            // finishing or the player is gone. VOD resumes where it failed.
            if (!isFinishing() && player != null && url != null) {
                startStream(url);
                if (!isLive) player.seekTo(resumeMs);
            }
        }, 1800);
    }

    // ---- Immersive fullscreen ----
    private void applyFullscreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyFullscreen();
    }

    /**
     * Order matters: back, channel and media keys act first; D-pad keys then act directly when the
     * overlay is hidden or click the focused button when it is shown; anything else shows the
     * controls and goes to default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK / TV remote back — always exit player
        if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            finish();
            return true;
        }

        // Channel/episode navigation
        if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) { switchChannel(1); return true; }
        if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) { switchChannel(-1); return true; }

        // VOD +15s via media fast-forward key
        if (!isLive && player != null
                && keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            player.seekTo(player.getCurrentPosition() + 15000);
            showSeekBadge(labelSeekFwd15);
            showControls();
            return true;
        }
        // VOD -15s via media rewind key
        if (!isLive && player != null
                && keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            player.seekTo(Math.max(0, player.getCurrentPosition() - 15000));
            showSeekBadge(labelSeekBack15);
            showControls();
            return true;
        }

        // Standalone play/pause remote keys
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (player != null) {
                if (player.isPlaying()) { player.pause(); playPauseBtn.setText("▶"); }
                else { player.play(); playPauseBtn.setText("⏸"); }
            }
            showControls();
            return true;
        }

        // Read from the view itself rather than controlsVisible.
        boolean overlayVisible = bottomOverlay != null && bottomOverlay.getVisibility() == View.VISIBLE;

        // Controls are hidden: D-pad keys act directly or bring the controls up.
        if (!overlayVisible) {
            // With controls hidden, center or enter only reveals them and focuses play/pause
            // instead of clicking anything.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER) {
                showControls();
                if (playPauseBtn != null) playPauseBtn.requestFocus();
                return true;
            }
            // LIVE: DPAD up/right = channel up; DPAD down/left = channel down
            if (isLive && (keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                switchChannel(1); return true;
            }
            if (isLive && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
                switchChannel(-1); return true;
            }
            // VOD: DPAD right = +15s forward; DPAD left = -15s rewind
            if (!isLive && player != null && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                player.seekTo(player.getCurrentPosition() + 15000);
                showSeekBadge(labelSeekFwd15);
                showControls();
                return true;
            }
            if (!isLive && player != null && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                player.seekTo(Math.max(0, player.getCurrentPosition() - 15000));
                showSeekBadge(labelSeekBack15);
                showControls();
                return true;
            }
        }

        // Controls are visible: DPAD_CENTER fires whichever button has focus
        if (overlayVisible
                && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER)) {
            View focused = getCurrentFocus();
            if (focused != null) {
                focused.performClick();
                scheduleAutoHide();
                return true;
            }
        }

        // Any other key: show controls and let default handling continue
        showControls();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyFullscreen();
        if (player != null) {
            if (isLive) {
                try {
                    // Live playback jumps to the default position on return, and re-prepares when
                    // onStop stopped it or the stream had ended.
                    player.seekToDefaultPosition();
                    if (player.getPlaybackState() == Player.STATE_IDLE
                            || player.getPlaybackState() == Player.STATE_ENDED) {
                        player.prepare();
                    }
                    player.setPlayWhenReady(true);
                    if (playPauseBtn != null) playPauseBtn.setText("⏸");
                } catch (Exception ignored) {}
            } else {
                // VOD resumes from where it was paused.
                player.setPlayWhenReady(true);
                if (playPauseBtn != null) playPauseBtn.setText("⏸");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Always pause when the activity goes to the background
        if (player != null) { player.setPlayWhenReady(false); player.pause(); }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            player.setPlayWhenReady(false);
            player.pause();
            // Live playback is fully stopped so onResume prepares it again at the default
            // position; VOD is only paused, keeping its position.
            if (isLive) {
                player.stop();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing all callbacks keeps delayed restarts, auto-next and progress polling from
        // running against a released player.
        handler.removeCallbacksAndMessages(null);
        if (player != null) { player.release(); player = null; }
    }

    /**
     * Missing keys keep their defaults, and an empty or unparsable bundle leaves all defaults; an
     * exception partway keeps the fields assigned before it.
     */
    private void loadNativeI18n() {
        try {
            android.content.SharedPreferences sp = getSharedPreferences("ar_tv_native_i18n", MODE_PRIVATE);
            String json = sp.getString("bundle_json", "");
            if (json == null || json.isEmpty()) return;
            JSONObject o = new JSONObject(json);
            resizeLabels = new String[]{
                    o.optString("aspectFit",  "Fit"),
                    o.optString("aspectFill", "Fill"),
                    o.optString("aspectZoom", "Zoom")
            };
            labelNoPrevChannel   = o.optString("noPrevChannel",   labelNoPrevChannel);
            labelSubtitlesOff    = o.optString("subtitlesOff",    labelSubtitlesOff);
            labelSubtitlesOn     = o.optString("subtitlesOn",     labelSubtitlesOn);
            labelLiveBadge       = o.optString("liveBadge",       labelLiveBadge);
            labelAutoNextEpisode = o.optString("autoNextEpisode", labelAutoNextEpisode);
            labelFallbackRoute   = o.optString("fallbackRoute",   labelFallbackRoute);
            labelStreamUnstable  = o.optString("streamUnstable",  labelStreamUnstable);
            labelReconnectingTpl = o.optString("reconnectingTpl", labelReconnectingTpl);
            labelSeekFwd15       = o.optString("seekFwd15",       labelSeekFwd15);
            labelSeekBack15      = o.optString("seekBack15",      labelSeekBack15);
        } catch (Exception ignored) {}
    }

    /**
     * Plain holder for one playlist entry; only onCreate fills it.
     */
    private static class StreamEntry {
        String title;
        String primaryUrl;
        String fallbackUrl;
    }
}
