/*
 * Checks UnityPlayerActivity in Robolectric after the app is launched the way StartApp launches
 * it. One group of tests covers what start-up leaves behind: a UnityPlayer view with the splash as
 * its child, and the push settings in default preferences. Another covers how lifecycle changes,
 * input events and permission results reach UnityPlayer, the publisher SDK, AppEventsLogger and
 * PermissionsManager. The rest cover the splash and screen-margin calls made on the activity.
 * Every check reads either the view tree, the preferences or the log text under a component's tag.
 */
package com.valnero.main;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.valnero.TestLogs;
import com.valnero.notification.FCMManager;
import com.valnero.start.StartApp;
import com.valnero.xhzgtw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    /**
     * The UnityPlayer is the first child of the content frame; the cast fails if something else
     * sits there.
     */
    private static UnityPlayer unityView(Activity game) {
        return (UnityPlayer) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startHandsOverToUnityWithSplashAndSavesPushSettings() throws Exception {
        Activity game = StartApp.startGame().get();

        // Start-up must log the SDK's ActiveApp call with the argument 1100, matched as text.
        assertTrue(TestLogs.of("MFSdk").contains("ActiveApp 1100"));
        assertTrue(game instanceof UnityPlayerActivity);
        assertEquals(1, unityView(game).getChildCount());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(game);
        // Each default is the opposite of the expected value, so a missing key fails the check
        // instead of passing by default.
        assertFalse(prefs.getBoolean(FCMManager.VIBRATION, true));
        assertTrue(prefs.getBoolean(FCMManager.SHOW_WHEN_APP_FOREGROUND, false));
        assertFalse(prefs.getBoolean(FCMManager.REPLACE_OLD_WITH_NEW, true));
        // The default push channel is "0", and preference keys "0" and "1" must each hold a
        // non-empty channel name.
        assertEquals("0", prefs.getString(FCMManager.DC_DEFAULT_PUSH_CHANNEL_NOTIFICATION_ID, ""));
        assertFalse(prefs.getString("0", "").isEmpty());
        assertFalse(prefs.getString("1", "").isEmpty());
    }

    @Test
    public void lifecycleAndInputReachUnityAndPublisherSdk() throws Exception {
        ActivityController<Activity> controller = StartApp.startGame();
        Activity game = controller.get();
        // A copy of the current configuration turned to landscape, so configurationChange has a
        // real change to pass on.
        Configuration turned = new Configuration(game.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.pause().resume().configurationChange(turned);
        controller.windowFocusChanged(true);
        // The key event, the touch and the hover make three inputs, and each must reach
        // UnityPlayer's injectEvent.
        game.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0));
        game.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        game.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0));
        controller.pause().stop().destroy();

        // The same activity object must survive the orientation change, so it handles the change
        // itself instead of being recreated.
        assertEquals(game, controller.get());
        String unity = TestLogs.of("UnityPlayer");
        for (String call : new String[]{"pause", "resume", "configurationChanged", "windowFocusChanged true", "quit"}) {
            assertTrue(call, unity.contains(call));
        }
        // Splitting on the word and subtracting one counts its occurrences, so exactly three
        // events were injected, one for each input.
        assertEquals(3, unity.split("injectEvent").length - 1);
        String sdk = TestLogs.of("MFSdk");
        // The destroy call is matched as the SDK logs it, spelling included.
        assertTrue(sdk.contains("onResume " + game) && sdk.contains("onPause " + game) && sdk.contains("onDestory " + game));
        // The activation event must carry the app id from the string resource.
        assertTrue(TestLogs.of("AppEventsLogger").contains("logEvent fb_mobile_activate_app appId=" + game.getString(R.string.facebook_app_id)));
    }

    @Test
    public void hideSplashRemovesItOnce() throws Exception {
        UnityPlayerActivity game = (UnityPlayerActivity) StartApp.startGame().get();
        UnityPlayer unity = unityView(game);

        // HideSplash takes effect only once the main looper has run, so it is idled before the
        // count is read.
        game.HideSplash();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, unity.getChildCount());
        // A second call on the already empty view must neither throw nor change anything.
        game.HideSplash();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, unity.getChildCount());
    }

    @Test
    public void screenTopMarginIsZeroWithoutCutout() throws Exception {
        UnityPlayerActivity game = (UnityPlayerActivity) StartApp.startGame().get();
        // Robolectric's default display has no cutout, so the margin comes out as 0.
        assertEquals(0, game.GetScreenTopMargin());
    }

    @Test
    public void permissionResultsReachPermissionsManager() throws Exception {
        UnityPlayerActivity game = (UnityPlayerActivity) StartApp.startGame().get();
        // One permission is granted and one denied, and each result must reach PermissionsManager
        // under its short name.
        game.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        String grant = TestLogs.of("PermissionsManager");
        assertTrue(grant.contains("CAMERA granted") && grant.contains("RECORD_AUDIO denied"));
    }
}
