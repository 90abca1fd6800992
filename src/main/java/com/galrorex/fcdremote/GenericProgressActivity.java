/*
 * Shows a progress dialog for a device operation, reading "<return>:<title>,<key>:<current>," from
 * the "value_data" extra. While the dialog exists it can be reached through the static _instance.
 * updateProgressData re-parses new data and redraws the title and the bar. Cancel queues an exit
 * command and closes the dialog with RESULT_CANCELED.
 */
package com.galrorex.fcdremote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrorex.android.log.Log;

public class GenericProgressActivity extends Activity implements View.OnClickListener
{

	
	private static final String TAG = "GenericProgressActivity";
	

	/**
	 * Set at the end of onCreate and cleared in onDestroy, so it is null whenever no dialog is
	 * alive.
	 */
	public static GenericProgressActivity _instance = null;
	
	
	NetServiceManager netServiceManager;
	
	ProgressBar progressBar;
	TextView lbTitle;
	Button btnCancel;
	
	int minValue = 0, maxValue = 100;
	int currentValue = 0;
	/**
	 * Kept when no valid first pair is parsed.
	 */
	int returnValue = -5;
	
	String title = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.generic_progress);
        
        netServiceManager = NetServiceManager.getInstance();
        
     	Intent in = this.getIntent();		
     	String rawData = in.getExtras().getString("value_data");
    	if( rawData == null )
    	{
    		Log.d(TAG,"NULL valueData !");
    	}
    	
    	// Parsing runs before the views are looked up, so it fills only fields here; updateUI
    	// below pushes them to the views.
    	parseValueData(rawData);
     	
    	lbTitle = (TextView) findViewById(R.id.lbTitle);
    	
    	
    	btnCancel = (Button) findViewById(R.id.btnCancel);
    	btnCancel.setOnClickListener(this);
 
    	progressBar = (ProgressBar) findViewById(R.id.progressBar);
    	
    	updateUI();
    	
    	GenericProgressActivity._instance = this;
    	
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
    	
    	GenericProgressActivity._instance = null;
    }

	@Override
	public void onClick(View view) 
	{

		switch(view.getId())
		{
		
		case R.id.btnCancel:
			
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_PRESS_EXIT, null);
			setResult(RESULT_CANCELED);
			finish();
			
			break;
		}
		
	}
    
	private void updateUI()
	{
		// Min and max are never parsed in this class, so the range stays 0..100 and progress
		// equals currentValue: 37 gives 37.
		int progress = ((currentValue - minValue) * 100) / (maxValue - minValue);
		
		Log.d(TAG,"updateUI title:" + title + " progress:" + progress);
		
		lbTitle.setText(title);
		progressBar.setProgress(progress);
		
	}
	
	/**
	 * Changes views, so it needs the UI thread. Fields missing from data keep their previous
	 * values.
	 */
	public void updateProgressData(String data)
	{
		parseValueData(data);
		updateUI();
	}
	

	// Expected format: "<return>:<title>,<key>:<current>,..."
	private void parseValueData(String data)
	{

		Log.d(TAG,"parseValueData:" + data);

		
		String dialogStr = data;
		int separator = dialogStr.indexOf(",");
		
		String keyValueStr;
		
		
		if( separator != -1 )
		{
			keyValueStr = dialogStr.substring(0, separator);
			
			int key_separator = keyValueStr.indexOf(":");
			
			if( key_separator != -1 )
			{
				String strKey = keyValueStr.substring(0, key_separator);
				String strValue = keyValueStr.substring(key_separator + 1);
				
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
		
		// If the first comma was missing, separator is -1 and this keeps the whole string, so the
		// next search scans the same text again.
		dialogStr = dialogStr.substring(separator + 1);
		separator = dialogStr.indexOf(",");
		
		// The current value needs a comma after it. "0:Copying,1:37," sets the title Copying and
		// current 37, while "0:Copying,1:37" leaves current unchanged.
		if( separator != -1 )
		{
			keyValueStr = dialogStr.substring(0, separator);
			
			int key_separator = keyValueStr.indexOf(":");
			
			if( key_separator != -1 )
			{

				String strValue = keyValueStr.substring(key_separator + 1);
				// A non-numeric value throws NumberFormatException out of this method, and so does
				// a non-numeric return key above.
				currentValue = Integer.parseInt(strValue);
				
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
					
		
		Log.d(TAG,"DONE. TITLE:" + title + " MIN:" + minValue + " MAX:" + maxValue + " CURRENT:" + currentValue);
	}
	
	
}
