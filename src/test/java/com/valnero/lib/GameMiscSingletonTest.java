/*
 * Checks GameMiscSingleton through Robolectric. Each test first launches the app as StartApp does,
 * then calls the singleton and reads what it caused to be logged under the MFSdk, AppsFlyerLib,
 * AppEventsLogger, UnityPlayer and game tags. Expected calls are found by substring in the joined
 * log text, so extra logging under a tag does not break a check. The calls name the running
 * UnityPlayerActivity in their log lines, so they depend on the launch before each test.
 */
package com.valnero.lib;

import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.dropbox.mfsdk.MFSdk;
import com.valnero.TestLogs;
import com.valnero.main.UnityPlayerActivity;
import com.valnero.start.StartApp;
import com.valnero.xhzgtw.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameMiscSingletonTest {
    private UnityPlayerActivity game;
    /**
     * Taken from getInstance when the test object is built, which is before startGame runs for
     * that test.
     */
    private final GameMiscSingleton misc = GameMiscSingleton.getInstance();

    @Before
    public void startGame() throws Exception {
        // The launcher hands over to another activity, and the cast fails the test if that
        // activity is not UnityPlayerActivity.
        game = (UnityPlayerActivity) StartApp.startGame().get();
    }

    @Test
    public void publisherCallsReachSdkOnUiThreadWithArguments() throws Exception {
        // Login is called from a thread other than the main one and nothing may reach the SDK log
        // until the main looper runs, so the call must be posted to the UI thread rather than made
        // on the caller's thread.
        Thread gameThread = new Thread(misc::Login);
        gameThread.start();
        gameThread.join();
        assertFalse(TestLogs.of("MFSdk").contains("Login"));
        // Runs the posted Login. The calls below are made on the test thread, which Robolectric
        // treats as the main thread, so their results are logged without idling.
        shadowOf(Looper.getMainLooper()).idle();

        misc.MFInit("key", "channel", null);
        misc.Logout();
        misc.showUserCenter();
        misc.openFeedback();
        misc.OpenPayCenter("gems", "0.99", 2, "ext");
        String sdk = TestLogs.of("MFSdk");
        // Each entry is matched as the SDK logs it, with the activity written by its toString;
        // "unpaid" is the result text logged for the pay call.
        for (String call : new String[]{"Login " + game, "MFInit key channel null", "Logout " + game, "openUserCenter",
                "openFeedback " + game, "OpenPayCenter gems 0.99 2 ext: unpaid"}) {
            assertTrue(call, sdk.contains(call));
        }
    }

    @Test
    public void localPricesFoundGoToUnityAsJson() throws Exception {
        Map<String, String> store = new HashMap<>();
        store.put("id1", "$1");
        store.put("id2", "$2");
        store.put("id3", "$3");
        // Prices exist for three IDs but only two are requested, so a JSON object with exactly two
        // entries shows that only requested IDs are sent.
        MFSdk.getInstance().setSkuPrices(store);
        try {
            // The Java literal holds a backslash followed by t, not a tab, and the two IDs must
            // still be split apart on it.
            misc.initLocalPrice("id1\\tid2");
        } finally {
            // Clears the prices even if the call throws, so later tests start with no prices set,
            // as the failed-query test expects.
            MFSdk.getInstance().setSkuPrices(null);
        }

        // Keeps the text after the UnitySendMessage prefix; index 1 throws if no message was sent
        // at all.
        String sent = TestLogs.of("UnityPlayer").split("UnitySendMessage NativeAndUnityBridge.initLocalPrice ")[1].trim();
        JSONObject prices = new JSONObject(sent);
        assertEquals(2, prices.length());
        assertEquals("$1", prices.getString("id1"));
        assertEquals("$2", prices.getString("id2"));
    }

    @Test
    public void failedPriceQueryIsLoggedAndSendsNothing() {
        // No prices are set here, so the query fails; the log text is matched exactly as written.
        misc.initLocalPrice("id1");
        assertTrue(TestLogs.of("HfDogs Game").contains("getSubscripSkuPriceInfo Faield"));
        assertFalse(TestLogs.of("UnityPlayer").contains("UnitySendMessage"));
    }

    @Test
    public void userInfoReachesSdkAndLoginIsTracked() {
        // The boolean argument appears as the word true in the SDK log line.
        misc.setUserInfo("r1", "g1", "name", true);
        assertTrue(TestLogs.of("MFSdk").contains("updateUserInfo r1 g1 name true"));
        assertTrue(TestLogs.of("AppsFlyerLib").contains("trackEvent af_login"));
        assertTrue(TestLogs.of("AppEventsLogger").contains("logEvent Login"));
    }

    @Test
    public void customEventsSendRegistrationAndTutorialOnlyForTheirArgs() {
        misc.customEvent("createrole", "");
        misc.customEvent("levelup", "3");
        // Of these three calls only the exact lower-case "createrole" counts as a registration, so
        // the event must be logged once; "levelup" with 3 sends no tutorial event.
        misc.customEvent("Createrole", "");
        assertEquals(1, TestLogs.of("AppsFlyerLib").split("trackEvent af_registration_method").length - 1);
        assertTrue(TestLogs.of("AppEventsLogger").contains("logEvent fb_mobile_complete_registration"));
        assertFalse(TestLogs.of("AppsFlyerLib").contains("tutorial"));

        // A level-up with the argument 2 is the case that sends tutorial completion to all three
        // trackers.
        misc.customEvent("levelup", "2");
        assertTrue(TestLogs.of("AppsFlyerLib").contains("trackEvent af_tutorial_completion"));
        assertTrue(TestLogs.of("AppEventsLogger").contains("logEvent fb_mobile_tutorial_completion"));
        assertTrue(TestLogs.of("MFSdk").contains("tutorialCompletionEvent"));
    }

    @Test
    public void deviceIdsAndOneUuidKeptInTheDataPath() throws Exception {
        // Puts a known ANDROID_ID into Robolectric's secure settings, so getAndroidId has
        // something to return.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", misc.getAndroidId());
        assertEquals(Build.SERIAL, misc.getSerial());
        // The ad ID and IMEI come back as empty strings, not null.
        assertEquals("", misc.getAdId());
        assertEquals("", misc.getImei());

        // Gives the game a data path under its cache folder; the uuid file is expected inside that
        // folder rather than under getFilesDir.
        File dataPath = new File(game.getCacheDir(), "unity");
        game.initUnityDataPath(dataPath.getPath());
        String uuid = game.getUUID();
        // Round-tripping through UUID.fromString proves the value is a UUID in its canonical text
        // form.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        // The second call must read the saved value back instead of making a new UUID.
        assertEquals(uuid, game.getUUID());
        BufferedReader kept = new BufferedReader(new FileReader(new File(dataPath, "uuid")));
        assertEquals(uuid, kept.readLine());
        kept.close();
    }

    @Test
    public void resourceIdByNameOrZero() {
        assertEquals(R.string.facebook_app_id, GameMiscSingleton.getCompentID("com.valnero.xhzgtw", "string", "facebook_app_id"));
        // An unknown resource name yields 0 rather than an exception.
        assertEquals(0, GameMiscSingleton.getCompentID("com.valnero.xhzgtw", "string", "no_such_name"));
    }
}
