/*
 * The start: does the launching app's part with Robolectric standing in for the device. It builds
 * the Intent from system properties of the same names as the extras (playlistJson, currentIndex,
 * isLive, title, primaryUrl, fallbackUrl), stores -Di18n as the label bundle, starts the activity,
 * presses the remote keys named in -Dkeys one a second, and prints once a second what the screen
 * shows for -Dseconds. Its helpers also serve the tests. The default test run leaves it out.
 */
package com.garravio.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {

    @Test
    public void launch() {
        Intent intent = new Intent();
        for (String name : new String[]{"playlistJson", "title", "primaryUrl", "fallbackUrl"}) {
            if (System.getProperty(name) != null) intent.putExtra(name, System.getProperty(name));
        }
        if (System.getProperty("currentIndex") != null) intent.putExtra("currentIndex", Integer.getInteger("currentIndex"));
        if (System.getProperty("isLive") != null) intent.putExtra("isLive", Boolean.getBoolean("isLive"));
        if (System.getProperty("i18n") != null) setLabels(System.getProperty("i18n"));
        String[] keys = System.getProperty("keys", "").isEmpty() ? new String[0] : System.getProperty("keys").split(",");
        int seconds = Integer.getInteger("seconds", 10);

        ActivityController<NativeExoPlayerActivity> controller = start(intent, created -> {});
        NativeExoPlayerActivity activity = controller.get();
        for (int s = 1; s <= seconds && !activity.isFinishing(); s++) {
            if (s <= keys.length) {
                System.out.println("[" + s + "s] key " + keys[s - 1].trim());
                press(activity, KeyEvent.keyCodeFromString("KEYCODE_" + keys[s - 1].trim()));
            }
            run(1000);
            System.out.println("[" + s + "s] " + describe(activity));
        }
        System.out.println(activity.isFinishing() ? "the player closed" : "pause, stop, destroy");
        controller.pause().stop().destroy();
    }

    /** What the screen shows, on one line. */
    static String describe(NativeExoPlayerActivity activity) {
        TextView time = timeLabel(activity);
        return "title: " + title(activity).getText()
                + (shown(badge(activity)) ? " | badge: " + badge(activity).getText() : "")
                + (time != null ? " | time: " + time.getText() : "")
                + " | controls: " + (shown(overlay(activity)) ? "shown" : "hidden")
                + " | spinner: " + (shown(spinner(activity)) ? "shown" : "hidden");
    }

    /** Stores the label bundle where the launching app does. */
    static void setLabels(String json) {
        RuntimeEnvironment.getApplication().getSharedPreferences("ar_tv_native_i18n", Context.MODE_PRIVATE)
                .edit().putString("bundle_json", json).commit();
    }

    /** Starts the activity as the launching app does; afterCreate sees it before onStart. */
    static ActivityController<NativeExoPlayerActivity> start(Intent intent, Consumer<NativeExoPlayerActivity> afterCreate) {
        intent.setClass(RuntimeEnvironment.getApplication(), NativeExoPlayerActivity.class);
        // A remote's keys take the window out of touch mode; focus is refused in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        ActivityController<NativeExoPlayerActivity> controller = Robolectric.buildActivity(NativeExoPlayerActivity.class, intent).create();
        afterCreate.accept(controller.get());
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        run(100);
        return controller;
    }

    /** Lets ms of the device's time pass, with short real pauses for the player's loader threads. */
    static void run(long ms) {
        for (long t = 0; t < ms; t += 25) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(25, ms - t)));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Presses and releases a key as a remote does, with the window's focus as a device keeps it. */
    static void press(NativeExoPlayerActivity activity, int keyCode) {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
            activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    // The activity's views, where its onCreate places them.
    static ViewGroup root(NativeExoPlayerActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
    static PlayerView playerView(NativeExoPlayerActivity activity) { return (PlayerView) root(activity).getChildAt(0); }
    static Player player(NativeExoPlayerActivity activity) { return playerView(activity).getPlayer(); }
    static ViewGroup overlay(NativeExoPlayerActivity activity) { return (ViewGroup) root(activity).getChildAt(1); }
    static View spinner(NativeExoPlayerActivity activity) { return root(activity).getChildAt(2); }
    static TextView badge(NativeExoPlayerActivity activity) { return (TextView) root(activity).getChildAt(3); }
    static TextView title(NativeExoPlayerActivity activity) {
        return (TextView) overlay(activity).getChildAt(overlay(activity).getChildCount() - 2);
    }
    /** The VOD time label, or null in live mode. */
    static TextView timeLabel(NativeExoPlayerActivity activity) {
        return overlay(activity).getChildCount() < 3 ? null : (TextView) ((ViewGroup) overlay(activity).getChildAt(0)).getChildAt(1);
    }
    /** Control buttons by place: 0 back, 1 rewind, 2 play/pause, 3 forward, 4 aspect, 5 back-channel or subtitles. */
    static TextView button(NativeExoPlayerActivity activity, int place) {
        ViewGroup row = (ViewGroup) overlay(activity).getChildAt(overlay(activity).getChildCount() - 1);
        return (TextView) row.getChildAt(2 * place);
    }
}
