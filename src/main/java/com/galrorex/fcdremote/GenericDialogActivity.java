/*
 * Builds a small dialog from the dialog_data extra and reports the pressed button back to the
 * device. Text up to the first colon is discarded, and the rest yields the message and up to three
 * buttons, each created at run time with its own id. A press enqueues CMD_LIST_ITEM_SELECT with
 * that id through the shared NetServiceManager and closes the activity.
 */
package com.galrorex.fcdremote;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GenericDialogActivity extends Activity {

	private final static String TAG="GenericDialogActivity";
	LinearLayout buttonsLayout;
	TextView textMsg;
	
	NetServiceManager netServiceManager=null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.generic_dialog);	        
        
        buttonsLayout = (LinearLayout)findViewById(R.id.linearLayout1);
        textMsg = (TextView)findViewById(R.id.textMsg);
        
        netServiceManager = NetServiceManager.getInstance(); 
        
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
        	
        	String dialog_data = extras.getString("dialog_data");
        	parseDialogData(dialog_data);
        }   
    }
	
	private void parseDialogData(String data) {
				
				
		// Example: "x:Hello,1:Yes,2:No," loses "x:" and continues with "Hello,1:Yes,2:No,".
		int idx = data.indexOf(":");
		
		String dialogMsg = data;

		if(idx>=0)
		{
			dialogMsg = data.substring(idx+1);
		}
		
    	int str_buttons_count = 0,str_parts_count=0;
    	String str = dialogMsg,str_part=null,str_buttons[] = new String[3];
    	    	
    	// comma separated parts: first is the message, the rest are "id:label" buttons
    	while(true)
    	{
    		// Only parts followed by a comma are taken, so text after the last comma is never
    		// used; the example yields message "Hello" and buttons "1:Yes" and "2:No".
    		idx = str.indexOf(",");
    		if(-1==idx)
    			break;
    		str_part = str.substring(0,idx);
    		
    		if(str_parts_count == 0)
    			dialogMsg = str_part;
    		else if(str_buttons_count < str_buttons.length)
    		{
    			str_buttons[str_buttons_count]=str_part; 
    			str_buttons_count++;
    		}
    		else
    		{
    			// Parts after the third button are logged and skipped.
    			Log.d(TAG,"parseDialogData ignoring extra button specifier string "+str_part);
    		}
    		++str_parts_count;
    		str = str.substring(idx+1,str.length());    		
    	}
    	
    	Log.d(TAG,"parseDialogData  buttons:"+str_buttons_count);
    	
    	Button btn;
    	String btnIdString,btnLabel;
    	
    	for(int i=0;i<str_buttons_count;++i)
    	{
    		btnLabel = btnIdString = null;
    		// The id is the text before the first colon of the part and the label is the rest; a
    		// part with no colon gives no button.
    		idx = str_buttons[i].indexOf(":");
    		
    		if(idx>=0)
    		{
    			btnLabel = str_buttons[i].substring(idx+1);
    			btnIdString = str_buttons[i].substring(0,idx);    			
    		}
    		else 
    		{
    			Log.d(TAG,"parseDialogData invalid button specifier string "+str_buttons[i]);
    		}
    		
    		if(btnLabel!=null)
    		{
    			final String btnIdStr =  btnIdString;
	    		btn = new Button(this);
	    		btn.setText(btnLabel);
	    		btn.setOnClickListener(new View.OnClickListener() {
	    			 public void onClick(View v) {
	    				 netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_LIST_ITEM_SELECT,btnIdStr);
	    		    	 finish();
	    			 }
	    		});
	    		buttonsLayout.addView(btn);
    		}
    	}
    	// With no button parts the dialog still gets a Close button, which sends "-1" as the
    	// selected id.
    	if(str_buttons_count == 0)
    	{
    		btn = new Button(this);
    		btn.setText(R.string.close);
    		btn.setOnClickListener(new View.OnClickListener() {
	   			 public void onClick(View v) {
	   				 netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_LIST_ITEM_SELECT,"-1");
	   		    	 finish();
	   			 }
	   		});	   		
    		buttonsLayout.addView(btn);
    	}
    	
    	textMsg.setText(dialogMsg);
	}

}
