package com.valnero.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valnero.lib.GameMiscSingleton;

/**
 * The launcher. It hands itself to GameMiscSingleton.init, which calls startUnity to pass on to
 * UnityPlayerActivity.
 */
public class MainActivity extends Activity {

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		GameMiscSingleton.getInstance().init(this);
	}

	public void startUnity()
	{
		startActivity(new Intent(this, UnityPlayerActivity.class));
		finish();
	}
}
