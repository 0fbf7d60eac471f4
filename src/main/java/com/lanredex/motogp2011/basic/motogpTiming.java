package com.lanredex.motogp2011.basic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanredex.common.timing;

/**
 * Launcher of the MotoGP 2011 app: starts the common timing activity as the MotoGP app.
 */
public class motogpTiming extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, timing.class);
		intent.putExtra("DEFAULTTEXT", "MGP");
		intent.putExtra("FLURRYID", "");
		startActivity(intent);
		finish();
	}
}
