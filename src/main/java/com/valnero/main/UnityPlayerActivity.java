/*
 * Hosts a UnityPlayer view, covers it with a splash ImageView until HideSplash removes it, and
 * forwards lifecycle, configuration, focus, key, touch and motion events to the player. Lifecycle
 * callbacks and the public notification, event and id methods also call GameMiscSingleton or
 * HFdogsLib, so the singleton sees this activity once onCreate runs.
 */
package com.valnero.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.ImageView;

import com.anthonycr.grant.PermissionsManager;
import com.valnero.lib.GameMiscSingleton;
import com.valnero.lib.HFdogsLib;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity {
	
	private boolean isExit = false;

	protected UnityPlayer mUnityPlayer = null;

	private Activity curActivity;

	private ImageView bgView = null;
	
	@Override protected void onCreate (Bundle savedInstanceState)
	{
		// Called before super.onCreate, so the singleton already holds this activity when anything
		// else in this method runs.
		GameMiscSingleton.getInstance().setActivity(this);

		// requestWindowFeature must run before any content is added, so it comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
		getWindow().setFormat(PixelFormat.RGBX_8888);
		curActivity = this;
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();

		bgView = new ImageView(this);
		// getIdentifier returns 0 when no drawable with that name exists, and
		// setBackgroundResource(0) then leaves the splash view with no background.
		int splash_bg = getResources().getIdentifier("unity_static_splash", "drawable", getPackageName());
		bgView.setBackgroundResource(splash_bg);
		
		// Added as a child of the player, so it covers the Unity content until HideSplash removes
		// it.
		mUnityPlayer.addView(bgView);
	}
	
	
	public void HideSplash()
	{
		Handler mainHandler = new Handler(Looper.getMainLooper());

		// Posted to the main looper so the view change runs on the UI thread from any caller;
		// setting bgView to null makes later calls do nothing.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (bgView != null) {
					mUnityPlayer.removeView(bgView);
					bgView = null;
				}
			}
		});
	}
	
	public int GetScreenTopMargin() {
		DisplayCutout displayCutout = this.isAndroidP(this);
		// Returns the left safe inset of the cutout; on API levels below 28, with no cutout, or
		// before the window has insets, the result is 0.
		if(displayCutout != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P){
			View view = getWindow().getDecorView();
			WindowInsets windowInsets = view.getRootWindowInsets();
			return windowInsets == null ? 0 :windowInsets.getDisplayCutout().getSafeInsetLeft();
		}
		return 0;
	}

	public DisplayCutout isAndroidP(Activity activity) {
    	DisplayCutout result = null;
		View view = activity.getWindow().getDecorView();
		if (view != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			WindowInsets windowInsets = view.getRootWindowInsets();
			// getRootWindowInsets is null while the view is not attached, so the result stays null
			// then.
			result = windowInsets==null ? null : windowInsets.getDisplayCutout();
		}
		return  result;
	}
	
	public void clear_notify(int id){
		GameMiscSingleton.getInstance().clear_notify(id);
	}
	
	public void add_notify(int id, final String context, int time, int type){
		GameMiscSingleton.getInstance().add_notify(id,context,time,type);
	}
	
	public void reset_notify(){
		GameMiscSingleton.getInstance().reset_notify();
	}
	public void RestartApp(){
	    GameMiscSingleton.getInstance().RestartApp();
    }

    public void onCreateRole(){
		GameMiscSingleton.getInstance().onCreateRole();
    }

	public void onJoinGame(){
		GameMiscSingleton.getInstance().onJoinGame();
		request_permission();
	}
	public void onTutorialComplete(){
		GameMiscSingleton.getInstance().onTutorialComplete();
    }
	public void initUnityDataPath(String DataPath){
		HFdogsLib.initUnityDataPath(curActivity,DataPath);
    }

    public void onLevelup(int level)
	{
		GameMiscSingleton.getInstance().onLevelUp(level);
	}

	public void consumeLog(String eventName, String eventParam) {
	}

	public void appsflyer_log(String eventName) {


	}
	
	public String getTOSUrl() {
		return "http://www.gamestudio.example/us/tos.html";
    }
	
	public String getPPUrl() {
		return "http://www.gamestudio.example/us/privacy.html";
    }

	public void firebase_log(String eventName, String eventParam) {

    }
	
	public String getUUID() {
		return HFdogsLib.getUUID(this);
	}

	@Override protected void onStart()
	{
		super.onStart();
		GameMiscSingleton.getInstance().onStart();
	}
	@Override protected void onStop()
   {
		super.onStop();
		GameMiscSingleton.getInstance().onStop();
	}

	@Override protected void onDestroy ()
	{
		// The singleton is notified before the player quits and before super.onDestroy.
		GameMiscSingleton.getInstance().onDestroy();
		if (mUnityPlayer != null) {
			mUnityPlayer.quit();
		}
        super.onDestroy();
	}
	
	
	@Override protected void onPause()
	{
		// Order is super first, then the player, then the singleton; onResume keeps the same
		// order.
		super.onPause();

		if (mUnityPlayer != null) {
			mUnityPlayer.pause();
		}
		GameMiscSingleton.getInstance().onPause();

	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}
	
	// resume unity when activity resume
	@Override protected void onResume()
	{
		super.onResume();
		if (mUnityPlayer != null) {
			mUnityPlayer.resume();
		}
		GameMiscSingleton.getInstance().onResume();

	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
        super.onConfigurationChanged(newConfig);
		if (mUnityPlayer != null) {
			mUnityPlayer.configurationChanged(newConfig);
		}
    }

	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
        super.onWindowFocusChanged(hasFocus);
		if (mUnityPlayer != null) {
			mUnityPlayer.windowFocusChanged(hasFocus);
		}
	}

	// Force event injection of ACTION_MULTIPLE key events by overriding dispatchKeyEvent().
	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only ACTION_MULTIPLE events are sent to the player here; all other key events take
		// normal dispatch and reach onKeyDown and onKeyUp.
		if (mUnityPlayer != null && event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}
	


	
	@Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		GameMiscSingleton.getInstance().onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Whenever the player exists, every key-up is sent to it and its result returned, so
	 * super.onKeyUp is skipped.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (mUnityPlayer != null)
			return mUnityPlayer.injectEvent(event);

		return super.onKeyUp(keyCode, event);
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (mUnityPlayer == null)
		   return super.onKeyDown(keyCode, event);

		return mUnityPlayer.injectEvent(event);
	}

	@Override public boolean onTouchEvent(MotionEvent event)
	{
		if (mUnityPlayer == null)
		   return super.onTouchEvent(event);

		return mUnityPlayer.injectEvent(event);
	}

	@Override public boolean onGenericMotionEvent(MotionEvent event)
	{
		if (mUnityPlayer == null)
		    return super.onGenericMotionEvent(event);

		return mUnityPlayer.injectEvent(event);
	}
	
	public void request_permission() {

	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Forwards the result to PermissionsManager, which settles its pending permission
		// requests.
		PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
	}
	
	
	
	
}
