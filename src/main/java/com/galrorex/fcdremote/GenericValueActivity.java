/*
 * Lets the user set a numeric device value with a slider. The "value_data" extra gives the title,
 * current value, minimum and maximum, and the slider shows the current value as a percentage of
 * that range. Each user move of the slider is mapped back into the range, sent at once as a
 * selection command and redrawn. Cancel queues an exit and returns RESULT_CANCELED. updateUI sets
 * the slider itself, and those changes are not marked as user actions, so they send nothing.
 */
package com.galrorex.fcdremote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrorex.android.log.Log;

public class GenericValueActivity extends Activity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener
{

	
	private static final String TAG = "GenericValueActivity";
	
	

	SeekBar valueSlider;

	TextView lbTitle, lbValue;
	Button btnCancel;
	
	/**
	 * Defaults used when the data lacks the min or max field.
	 */
	int minValue = 0, maxValue = 100;
	int currentValue = 0;
	int returnValue = -5;
	
	String title = null;
	
	NetServiceManager netServiceManager = null;
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_value);
        
        
        netServiceManager = NetServiceManager.getInstance();
        
        
     	Intent in = this.getIntent();		
     	String rawData = in.getExtras().getString("value_data");
    	if( rawData == null )
    	{
    		Log.d(TAG,"NULL valueData !");
    	}
    	
    	// Fills the fields before the views exist; updateUI below pushes them into the views.
    	parseValueData(rawData);
     	
    	lbTitle = (TextView) findViewById(R.id.lbTitle);
    	lbValue = (TextView) findViewById(R.id.lbValue);
    	
    	btnCancel = (Button) findViewById(R.id.btnCancel);
    	btnCancel.setOnClickListener(this);
 
    	valueSlider = (SeekBar) findViewById(R.id.valueSlider);
    	valueSlider.setOnSeekBarChangeListener(this);

    	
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
    }

    @Override
    public void onProgressChanged(SeekBar slider, int sliderValue, boolean userAction) 
    {
    	// Skips changes made by setProgress, including the one in the updateUI call below, so a
    	// redraw never queues a command.
    	if( userAction == true )
    	{
	    	// Map slider percent onto the min..max range
	    	currentValue = minValue + ((maxValue - minValue) * sliderValue / 100);

	    	// Each step of a drag queues its own command. With a range of 10..30, a slider at 50
	    	// yields 10 + 20*50/100 = 20 and sends "20".
	    	netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_LIST_ITEM_SELECT, Integer.toString(currentValue));
	    	
	    	updateUI();
    	}
	}

	/**
	 * Required by the listener interface; values are sent on every change, so the start and end of
	 * a touch need no action.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
	
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
        
    }
	
	@Override
	public void onClick(View view) 
	{

		switch(view.getId())
		{
		
		case R.id.btnCancel:
			
			Log.d(TAG,"btnCancel pressed");

			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_PRESS_EXIT, null);
			setResult(RESULT_CANCELED);
			finish();
			
			break;

		case R.id.btnAccept:

			Log.d(TAG,"btnAccept pressed");

			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_PRESS_ENTER, null);
			setResult(RESULT_OK);
			finish();
			
			break;
		}
		
	}
    
	private void updateUI()
	{
		// Inverse of the slider mapping, so current 20 in 10..30 gives 50. Integer division can
		// make the round trip land one step off. A range of one value puts the slider at 0.
		int progress = (maxValue == minValue) ? 0 : ((currentValue - minValue) * 100) / (maxValue - minValue);
		
				
		lbTitle.setText(title);
		lbValue.setText(Integer.toString(currentValue));
		
    	valueSlider.setProgress(progress);
		
	}
	
	
	// Expected format: "<return>:<title>,<key>:<current>,<key>:<min>,<key>:<max>,..."
	private void parseValueData(String data)
	{

		// Fields are read strictly in order, and from the second field on only the part after the
		// colon is used. "1:Volume,0:20,0:10,0:30," gives return 1, title Volume, current 20, min
		// 10 and max 30.
		Log.d(TAG,"Generic Value Dialog Parse data:" + data);
		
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
		
		// If a comma was missing, separator is -1 and substring keeps the whole string, so the
		// next field is read from the same text.
		dialogStr = dialogStr.substring(separator + 1);
		separator = dialogStr.indexOf(",");
		
		if( separator != -1 )
		{
			keyValueStr = dialogStr.substring(0, separator);
			
			int key_separator = keyValueStr.indexOf(":");
			
			if( key_separator != -1 )
			{

				String strValue = keyValueStr.substring(key_separator + 1);
				// Non-numeric values throw NumberFormatException out of this method and out of
				// onCreate.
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
					
		
		dialogStr = dialogStr.substring(separator + 1);
		separator = dialogStr.indexOf(",");
		
		if( separator != -1 )
		{
			keyValueStr = dialogStr.substring(0, separator);
			
			int key_separator = keyValueStr.indexOf(":");
			
			if( key_separator != -1 )
			{

				String strValue = keyValueStr.substring(key_separator + 1);
				minValue = Integer.parseInt(strValue);
				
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
					
		
		dialogStr = dialogStr.substring(separator + 1);
		separator = dialogStr.indexOf(",");
		
		// The maximum needs a trailing comma; without one, maxValue stays at its previous value,
		// 100 on first parse.
		if( separator != -1 )
		{
			keyValueStr = dialogStr.substring(0, separator);
			
			int key_separator = keyValueStr.indexOf(":");
			
			if( key_separator != -1 )
			{

				String strValue = keyValueStr.substring(key_separator + 1);
				maxValue = Integer.parseInt(strValue);
				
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
