/*
 * The app's start in its Android host here, Robolectric: MApplication is made from the manifest, the
 * launcher activity is launched as Android launches it, and the activity it hands over to is started
 * from the intent it sent. Run it with: mvn -q test -Dtest=StartApp
 */
package com.valnero.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Launches the app and returns the activity that runs once the launcher has handed over.
     */
    public static ActivityController<Activity> startGame() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Activity launcher = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
        return launch(shadowOf(launcher).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> launch(Intent intent) throws ClassNotFoundException {
        Class<Activity> activity = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup();
    }

    @Test
    public void run() throws Exception {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg); // what the application logged as it was made
        }
        ShadowLog.stream = System.out;
        Activity game = startGame().get();
        ViewGroup content = game.findViewById(android.R.id.content);
        ViewGroup unityView = (ViewGroup) content.getChildAt(0);
        System.out.println("running: " + game.getClass().getName() + ", content: "
                + unityView.getClass().getName() + " with " + unityView.getChildCount() + " view(s) over it (the splash)");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(game);
        System.out.println("push settings and channels saved: " + prefs.getAll());
    }
}
