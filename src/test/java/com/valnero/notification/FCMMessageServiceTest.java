/*
 * Feeds push messages to FCMMessageService as RemoteMessages built from key and value pairs, then
 * checks the notifications that Robolectric's NotificationManager records. The checks cover title
 * and text, the channel saved at start, the colour parsed from the style string, grouping with and
 * without a summary, and a picture fetched from a local HTTP server. Native graphics mode makes
 * the PNG bytes decode into a real bitmap, whose width and height the picture test checks. Each
 * test first launches the app, which saves the push channel settings the service reads.
 */
package com.valnero.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.valnero.start.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FCMMessageServiceTest {
    /** A 2 x 3 PNG. */
    private static final byte[] PICTURE = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAADCAIAAAA2iEnWAAAAEElEQVR42mM4IScHRAwoFABEDQYZ/CfO7AAAAABJRU5ErkJggg==");
    private Activity game;
    /**
     * Records every notification posted to the system NotificationManager during the test.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void startGame() throws Exception {
        game = StartApp.startGame().get();
        notifications = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Takes its arguments as key, value, key, value; an odd count throws on the missing value.
     */
    private void receive(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A fresh service is set up for each message, so the service keeps no state of its own
        // from one message to the next.
        Robolectric.setupService(FCMMessageService.class).onMessageReceived(new RemoteMessage("sender", data));
        // Advances Robolectric's clock by 1 ms, so two messages in one test are not received at
        // the same instant.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
    }

    /**
     * A picture message posts its notification only after PictureLoadingTask finishes on a
     * background thread and delivers its result to the main looper. So this idles the looper and
     * sleeps, at most 200 times 50 ms (about 10 s), then takes the first notification.
     */
    private Notification waitForNotification() throws InterruptedException {
        for (int i = 0; i < 200 && notifications.size() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return notifications.getAllNotifications().get(0);
    }

    @Test
    public void pushMessageShowsOnSavedChannelWithStyleColour() {
        // The style "bc:#336699" must give the colour 0xff336699, which is full alpha added to the
        // six hex digits.
        receive("fttbar", "Title", "alert", "Hello", "fttstyle", "bc:#336699");

        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals(1, notifications.size());
        assertEquals("0", shown.getChannelId());
        // The channel's name must match the one saved in preferences under the key "0".
        assertEquals(PreferenceManager.getDefaultSharedPreferences(game).getString("0", null),
                ((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("0").getName().toString());
        assertEquals("Title", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0xff336699, shown.color);
        // Even a lone message is placed in the group.
        assertEquals(FCMManager.DC_NOTIFICATION_GROUP_NAME, shown.getGroup());
    }

    @Test
    public void summaryOnlyWhenOthersShowAndStyleSkipsUnknownKeys() {
        // The parser must pass over "xx:1" and the trailing "junk", which has no colon, and still
        // apply bc. With one message there is no summary yet.
        receive("alert", "first", "fttstyle", "xx:1,tc:#000000,bc:#112233,junk");
        assertNull(notifications.getNotification(FCMManager.DC_NOTIFICATION_GROUP_ID));
        receive("alert", "second");

        Notification summary = notifications.getNotification(FCMManager.DC_NOTIFICATION_GROUP_ID);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        // Two messages plus the group summary make three notifications.
        assertEquals(3, notifications.size());
        int firstColour = 0;
        for (Notification shown : notifications.getAllNotifications()) {
            // Picks out the first message by its text, skipping the summary, to read its colour.
            if (shown != summary && "first".equals(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
                firstColour = shown.color;
            }
        }
        assertEquals(0xff112233, firstColour);
    }

    @Test
    public void oldMiuiGetsNoGroupSummary() throws Exception {
        // Writes a build.prop with version code 8 and points Environment's root folder at it, so
        // GetMIUICode reads this file.
        File root = new File(game.getCacheDir(), "system");
        root.mkdirs();
        FileWriter buildProp = new FileWriter(new File(root, "build.prop"));
        buildProp.write("ro.miui.ui.version.code=8\n");
        buildProp.close();
        File systemRoot = Environment.getRootDirectory();
        // The root is changed through a private static field and restored in finally, so later
        // tests see the real root.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", root);
        // The manufacturer is set so that the version check applies to this device.
        ShadowBuild.setManufacturer("Xiaomi");
        try {
            receive("alert", "first");
            receive("alert", "second");
            assertEquals(8, FCMManager.GetMIUICode());
        } finally {
            ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", systemRoot);
        }
        // With version code 8 no summary is added, and the messages carry no group.
        assertEquals(2, notifications.size());
        assertNull(notifications.getAllNotifications().get(0).getGroup());
    }

    @Test
    public void colourStringsOfOtherLengthsGiveZero() {
        // Only "#" followed by six hex digits parses; eight digits and a form without "#" both
        // give 0.
        assertEquals(0xff336699, FCMManager.ColorStringToInt("#336699"));
        assertEquals(0, FCMManager.ColorStringToInt("#80336699"));
        assertEquals(0, FCMManager.ColorStringToInt("336699"));
    }

    @Test
    public void pushPictureIsLoadedAndShownAsBigPicture() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress for the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the PNG bytes with their exact length as the content length.
        server.createContext("/picture.png", exchange -> {
            exchange.sendResponseHeaders(200, PICTURE.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(PICTURE);
            }
        });
        server.start();
        try {
            receive("fttbar", "Title", "alert", "Look", "fttimagesrc", "http://127.0.0.1:" + server.getAddress().getPort() + "/picture.png");
            Notification shown = waitForNotification();
            Bitmap picture = shown.extras.getParcelable(Notification.EXTRA_PICTURE);
            assertNotNull(picture);
            assertEquals(2, picture.getWidth());
            assertEquals(3, picture.getHeight());
            // When a picture is shown, the alert text goes into the big picture's summary line.
            assertEquals("Look", shown.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pushPictureThatFailsStillShowsMessage() throws Exception {
        // No context is registered, so every request gets a 404, opening the URL throws, and the
        // loading task hands back null.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try {
            receive("alert", "Look", "fttimagesrc", "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.png");
            Notification shown = waitForNotification();
            // With no picture the message still posts, with the alert as its ordinary text.
            assertNull(shown.extras.getParcelable(Notification.EXTRA_PICTURE));
            assertEquals("Look", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void deviceTokenIsEmptyWithoutPlayServices() {
        // Robolectric has no Play Services, so the token comes back as an empty string.
        assertEquals("", FCMManager.RegisterDeviceID(game));
    }
}
