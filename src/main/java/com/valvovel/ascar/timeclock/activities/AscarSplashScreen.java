/*
 * Shows the splash layout, then after a two-second delay closes itself and opens
 * TimeclockActivity, unless the user pressed back first.
 */
package com.valvovel.ascar.timeclock.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.valvovel.ascar.timeclock.R;

public class AscarSplashScreen extends Activity {
	
	// CUANDO VENCE REDIRECCIONA A TimeclockActivity
	private static final int SPLASH_DURATION = 2000;
	private Handler myHandler;
	/**
	 * Set in onBackPressed and read by the delayed runnable, which stays queued even after back
	 * closes this screen.
	 */
	private boolean backButtonWasPressed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ascar_splash_screen);
		
		Runnable runnable = new Runnable(){
			public void run(){
				// Finishing first keeps the splash off the back stack, so back from
				// TimeclockActivity does not return here.
				finish();	
				if(!backButtonWasPressed){
					Intent menu = new Intent(AscarSplashScreen.this, TimeclockActivity.class);
					startActivity(menu);
				}
			}
		};
		
		myHandler = new Handler();
		// Delay is in milliseconds, so 2000 gives two seconds.
		myHandler.postDelayed(runnable, SPLASH_DURATION);
		
	}
	

	@Override
	public void onBackPressed() {
	    backButtonWasPressed = true;
	    super.onBackPressed();
	}
	
	
}
