/*
 * Only shows the help layout; it reads no state and handles no input.
 */
package com.galrorex.fcdremote;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the help text.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
