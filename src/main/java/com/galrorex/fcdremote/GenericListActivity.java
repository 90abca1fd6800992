/*
 * Shows a list menu sent by the remote device and passes the user's choices back to it. The list
 * arrives as a comma-separated string in the "list_data" intent extra, and again in later
 * list-opened events. GenericList parses that string into items, and an ArrayAdapter displays them
 * from the same backing ArrayList. Taps and the back key become queued device commands on the
 * shared NetServiceManager. The activity closes itself when the session reports that the main
 * screen has opened, and it receives events only between onStart and onStop.
 */
package com.galrorex.fcdremote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrorex.android.log.Log;

import java.util.ArrayList;
import java.util.List;

public class GenericListActivity extends Activity implements AdapterView.OnItemClickListener, NetServiceManager.OnNetServiceEventListener
{
	private static final String TAG = "GenericListActivity";
	
	
	private LayoutInflater layoutInflater;
	
	NetServiceManager netServiceManager;
	
	/**
	 * Created before the adapter because the adapter is built on list.items. That ArrayList is
	 * cleared and refilled but never replaced, so the adapter keeps seeing the current items.
	 */
	GenericList list;
	
	ListView listView;
	
	ArrayAdapter<GenericListItem> dataAdapter;
	
	TextView lbMenu;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Passing 0 for both animations suppresses the opening transition.
        overridePendingTransition(0, 0);
        
        setContentView(R.layout.generic_list);
        
        
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        netServiceManager = NetServiceManager.getInstance();
        
        list = new GenericList();

     	Intent in = this.getIntent();		
     	String rawData = in.getExtras().getString("list_data");
    	if( rawData == null )
    	{
    		Log.d(TAG,"NULL listData !");
    	}
    	
    	
    	listView=(ListView) findViewById(R.id.itemList);
        
    	
    	listView.setOnItemClickListener(this);
    	
	    
	    lbMenu = (TextView) findViewById(R.id.lbMenu);
	    // Shows the default title until updateList replaces it with the parsed one.
	    lbMenu.setText(list.title);
   
	    dataAdapter = new ArrayAdapter<GenericListItem>(this, R.layout.sources_item, list.items)
	        {
	            @Override
	            public View getView(int position, View convertView, ViewGroup parent) 
	            {
	                View row=convertView;
	                
	                if (row == null) 
	                {
	                  // Inflated only when the ListView has no recycled row to reuse; a reused row
	                  // just gets its label reset below.
	                  row=layoutInflater.inflate(R.layout.sources_item, null);
	                }
	                
	                GenericListItem item = getItem(position);
	                
	                TextView tv = (TextView) row.findViewById(R.id.textView1);
	                tv.setText(item.label);
	                
	                return(row);
	            }
	    };

	    listView.setAdapter(dataAdapter);
        
	    
	    // Must run after setAdapter, because updateList calls notifyDataSetChanged on the adapter.
	    updateList(rawData);
     	
        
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
    	
    	Log.v(TAG,"onStart()");
    	// Paired with the unregister in onStop, so device events are handled only while the
    	// activity is visible.
    	netServiceManager.registerListener(this);
   
    }   

    @Override
    public void onStop() 
    {
    	super.onStop();
    	
    	Log.v(TAG,"onStop()");
    	netServiceManager.unregisterListener(this);    	
    }    

    @Override
    public void onDestroy() 
    {
    	super.onDestroy();
    }


	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int index, long id) 
	{
		Log.d(TAG,"onItemClick " + index + " x:" + id + " item:" + adapter.getItemAtPosition(index).toString());
		
		// The index is valid for list.items because the adapter shows that same list. The device
		// is sent the item's own id, not the row index: "0:Alpha,5:Beta" shows Beta at index 1 and
		// sends "5".
		netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_LIST_ITEM_SELECT, String.valueOf(list.items.get(index).id));
		netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_PRESS_ENTER, null);
	}     
    
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
    	
        switch(keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
        	
        	Log.d(TAG,"Back button pressed.");
        	
        	// Back is consumed instead of finishing the activity. The device is told to exit, and
        	// the activity stays open until a STAT_UI_SCREEN_MAIN_OPENED event reaches
        	// onNetServiceEvent.
        	netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_PRESS_EXIT, null);
        	
        	return true;
        }        
        
        return super.onKeyUp(keyCode, event);
    } 
    
    
    private void updateList(String data)
    {
    	// reset clears items and default_id but not title, so data without a -2 entry keeps the
    	// previous title.
    	list.reset();
    	list.parse(data);
    	lbMenu.setText(list.title);
    	
    	dataAdapter.notifyDataSetChanged();
    	
    }
    
    private void closeActivity()
    {
    	finish();
    }

	@Override
	public void onNetServiceEvent(NetServiceManager mgr, int eventType, Object eventData) 
	{
		// Status event
		if( eventType == NetServiceManager.EVENT_SESSION_STATUS_UPDATE )
		{
			// For a status update the event data is a STATUS_EVENT; only
			// STAT_UI_SCREEN_MAIN_OPENED leads to any action, and that action ends this screen.
			FcdSessionThread.STATUS_EVENT evt = (FcdSessionThread.STATUS_EVENT) eventData;
			
			if( evt == FcdSessionThread.STATUS_EVENT.STAT_UI_SCREEN_MAIN_OPENED )
			{
				Log.d(TAG,"STAT_UI_SCREEN_MAIN_OPENED closing activity");
				closeActivity();
			}
			
		}
		
		
		// List data changed
		if( eventType == NetServiceManager.EVENT_SESSION_STATUS_UI_LIST_OPENED )
		{
			// For a list-opened event the data is the raw list string, which replaces the whole
			// list in place.
			updateList((String) eventData);
		}		
	
	}




    /**
     * Parses the device's list string of comma-separated "id:label" tokens. Id -2 sets the title
     * and ids 0 and up become items. Other negative ids, and tokens with no number before the
     * colon, are dropped.
     */
    private class GenericList
    {
    	static final int MAX_LIST_ITEMS = 512;
    	
    	List<GenericListItem> items = new ArrayList<GenericListItem>();
    	
		String title = "Generic List";
		
		int default_id = -1;
    	
    	public void reset()
    	{
    		default_id = -1;
    		items.clear();
    	}
    	
    	public void parse(String data)
    	{
    		// The limit caps the array at 512 entries, and the last entry then holds the rest of
    		// the string, commas included. That is why reaching exactly 512 is warned about.
    		String[] parts = data.split(",", MAX_LIST_ITEMS);
    		
    		Log.d(TAG,"Parse list tokens: " + parts.length);
    		
    		if( parts.length == MAX_LIST_ITEMS )
    		{
    			Log.w(TAG,"Token limit reached (" + MAX_LIST_ITEMS + "). List might be truncated.");
    			Log.d(TAG,"RAW:" + data);
    		}
    		
    		try
    		{
	    		for( int i = 0 ; i < parts.length ; i++ )
	    		{
	
					String itmId = null;
					int separator_pos = parts[i].indexOf(":"); 
					// A token with no colon (-1) or with a colon in first place (0) gets no id and
					// is skipped below. itmName is still taken, either from the whole token or
					// from after the colon.
					if( separator_pos > 0 )
						itmId = parts[i].substring(0, separator_pos);
									
					String itmName = parts[i].substring(separator_pos + 1);
		
					
					if( itmId != null )
					{
						// A non-numeric id throws here, and the catch below ends the loop, so
						// tokens before the bad one stay parsed and the rest are lost. For
						// example, "-2:Menu,0:Alpha,x:Beta,1:Gamma" gives the title Menu and the
						// single item Alpha.
						int itmIdInt = Integer.parseInt(itmId);
						
						// Check for list title
						if( itmIdInt == -2 )
						{
							// It's title
							title = itmName;
						}
						
						// An item marked [dflt] only sets the default id and is not listed. If several are marked, the last one wins
						if( itmIdInt >= 0 )
						{
							if( itmName.indexOf("[dflt]") != -1 )
							{
								default_id = itmIdInt;
							}
							else
							{
								items.add(new GenericListItem(itmIdInt,itmName));
							}
						}
						
					}
	
	    		}
    		}
    		catch(Exception ex)
    		{
    			Log.e(TAG,ex.getMessage());
    		}
    		
    	}
    	
    }
    
	/**
	 * One list row: the device's id, sent back on selection, and the label. toString returns the
	 * label, so the adapter and the click log both show it.
	 */
	private class GenericListItem
	{
		int id;
		String label;
		
		public GenericListItem(int itemID, String itemName) 
		{
			id = itemID;
			label = itemName;
		}		
		
		@Override
		public String toString()
		{
			return label;
		}
	}
	


}
