/*
 * Shows an editable text dialog for a device setting, with the title and starting text parsed from
 * the "value_data" extra in the form "<return>:<title>,<key>:<text>,". Accept queues the edited
 * text as a selection followed by an enter press. Cancel queues an exit and returns
 * RESULT_CANCELED. The live instance is published in the static _instance from onCreate until the
 * object is destroyed or collected.
 */
package com.galrorex.fcdremote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galrorex.android.log.Log;

public class GenericStringActivity extends Activity implements View.OnClickListener
{
	private static final String TAG = "GenericStringActivity";

	/**
	 * Cleared only when it still points at this object, so an older instance being destroyed or
	 * collected cannot clear a newer one.
	 */
	public static GenericStringActivity _instance = null;

	NetServiceManager netServiceManager = null;

	TextView lbTitle;

	EditText txtEdit;

	Button btnAccept;

	Button btnCancel;

	int returnValue = -5;

	String title = null;

	String currentValue = null;

	String newValue = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_string);

		netServiceManager = NetServiceManager.getInstance();

		Intent in = this.getIntent();
		String rawData = in.getExtras().getString("value_data");
		if (rawData == null)
		{
			Log.d(TAG, "NULL valueData !");
		}

		// Fills title and currentValue before the views exist; updateUI copies them in once the
		// views are found.
		parseValueData(rawData);

		lbTitle = (TextView) findViewById(R.id.textLabel);

		txtEdit = (EditText) findViewById(R.id.editText);

		btnAccept = (Button) findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(this);

		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);

		GenericStringActivity._instance = this;

		updateUI();

	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (GenericStringActivity._instance == this)
		{
			GenericStringActivity._instance = null;
		}
	}

	@Override
	public void onClick(View view)
	{

		switch (view.getId())
		{

		case R.id.btnCancel:

			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_PRESS_EXIT, null);
			setResult(RESULT_CANCELED);
			finish();

			break;

		case R.id.btnAccept:

			// The text is sent exactly as typed, queued ahead of the enter command.
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_LIST_ITEM_SELECT, txtEdit.getText().toString());
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_PRESS_ENTER, null);

			finish();

			break;
		}

	}

	private void updateUI()
	{

		lbTitle.setText(title);

		txtEdit.setText(currentValue);

	}

	private void parseValueData(String data)
	{

		Log.d(TAG, "parseValueData:" + data);

		String dialogStr = data;
		int separator = dialogStr.indexOf(",");

		String keyValueStr;

		if (separator != -1)
		{
			keyValueStr = dialogStr.substring(0, separator);

			int key_separator = keyValueStr.indexOf(":");

			if (key_separator != -1)
			{
				String strKey = keyValueStr.substring(0, key_separator);
				String strValue = keyValueStr.substring(key_separator + 1);

				// A non-numeric return key throws NumberFormatException out of this method and out
				// of onCreate.
				returnValue = Integer.parseInt(strKey);
				title = strValue;

			}
			else
			{
				Log.d(TAG, "Bad key / value pair:" + keyValueStr);
			}

		}
		else
		{
			Log.d(TAG, "ERROR: Missing separator ,");
		}

		// With no first comma, separator is -1 and the whole string is kept for the next search.
		dialogStr = dialogStr.substring(separator + 1);
		separator = dialogStr.indexOf(",");

		if (separator != -1)
		{
			keyValueStr = dialogStr.substring(0, separator);

			int key_separator = keyValueStr.indexOf(":");

			if (key_separator != -1)
			{

				String strValue = keyValueStr.substring(key_separator + 1);
				// Kept as a string, so "3:Name,0:Living room," gives the title Name and the text
				// "Living room". The text stops at the next comma, so it cannot contain one.
				// Without the trailing comma, currentValue stays as it was.
				currentValue = strValue;

			}
			else
			{
				Log.d(TAG, "Bad key / value pair:" + keyValueStr);
			}

		}
		else
		{
			Log.d(TAG, "ERROR: Missing separator ,");
		}

		Log.d(TAG, "DONE. TITLE:" + title + " CURRENT:" + currentValue);
	}

	/**
	 * Also clears _instance when the object is collected, with the same guard as onDestroy.
	 */
	@Override
	protected void finalize() throws Throwable
	{

		if (GenericStringActivity._instance == this)
		{
			GenericStringActivity._instance = null;
		}

		super.finalize();
	}

}
