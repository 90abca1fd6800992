/*
 * Lets the user pick a device for the calling activity, either from the shared DeviceBrowser
 * network search or by typing a host name. The list view is backed by the browser's own device
 * list, so browser events only refresh the adapter and switch the progress bar, retry button and
 * info text. Listeners for the browser and the NetServiceManager are registered in onStart and
 * removed in onStop, and a search starts only when the shared list is empty. A typed host goes
 * through asynchronous resolution and a test connection before it is accepted. Every successful
 * path ends in returnFoundDevice, which finishes with RESULT_OK and the device in the intent
 * extras.
 */
package com.galrorex.fcdremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrorex.android.log.Log;
import com.galrorex.android.net.DeviceBrowser;

import java.net.InetAddress;
import java.util.List;

public class DeviceBrowserActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,DeviceBrowser.DeviceBrowserListener,NetServiceManager.OnNetServiceEventListener { 
	
	private static final String TAG = "DeviceBrowserActivity";
	private static final int DIALOG_WIFIDISABLED_ID = 2;
	private static final int DIALOG_WIFIERROR_ID = 3;
	
	/**
	 * Assigned in startDeviceSearch and used later by the enable button of the Wi-Fi disabled
	 * dialog, which is only shown after that assignment.
	 */
	private static WifiManager wifi = null;
	private DeviceBrowser devBrowser = null;
	AppPreferences appPrefs;	
	ListView deviceList;
	ProgressBar progressBar; 
	Dialog hostEntryDialog;
	 
	private LayoutInflater layoutInflater;
	
	TextView txtInfo;
	Button btnCancel,btnRetry,btnManual;
	CheckBox cbAutoConnect;
	/**
	 * Read from the starting intent; it only prefills the manual entry dialog when nothing has
	 * been typed yet.
	 */
	String last_device_address=null;
	/**
	 * The last text typed in the manual dialog; it takes precedence over last_device_address so a
	 * retry dialog shows what the user typed.
	 */
	String last_device_user_entry=null;
	/**
	 * This phone's Wi-Fi address, set by startDeviceSearch and handed back as controller_ip when
	 * it is known.
	 */
	InetAddress my_ip=null;
 
	List<DeviceBrowser.DeviceInfo> devices;
	ArrayAdapter<DeviceBrowser.DeviceInfo> dataAdapter;
	private NetServiceManager netServiceManager;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);          
                        
    	appPrefs = AppPreferences.getInstance(getApplicationContext());
    	layoutInflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);
    	
    	//shared instance of network service
        netServiceManager = NetServiceManager.getInstance();
        
        //shared instance of device browser
        devBrowser = DeviceBrowser.getInstance(getApplicationContext());
              
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	Intent intent = getIntent();
	
        Bundle extras = intent.getExtras();
        
        // getString returns null when the key is absent, which only leaves the manual dialog
        // empty.
        last_device_address = extras.getString("last_device_address");
        Log.d(TAG,"last_device_address:"+last_device_address);
    
        setContentView(R.layout.browser);
        
        //close button
        btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        
        //retry search button
        btnRetry = (Button)findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(this);
        
        btnManual = (Button)findViewById(R.id.btnManual);
        btnManual.setOnClickListener(this);
        
        txtInfo = (TextView)findViewById(R.id.textView1);        
        txtInfo.setText("");
        txtInfo.setVisibility(View.GONE);
        
        cbAutoConnect = (CheckBox)findViewById(R.id.checkBoxAutoConnect);
        cbAutoConnect.setOnClickListener(this);
        
        progressBar = (ProgressBar)findViewById(R.id.progressBar1);  
        progressBar.setVisibility(View.GONE);
        
                         
        deviceList = (ListView)findViewById(R.id.container);
        deviceList.setOnItemClickListener(this);
        
        // A reference to the browser's list, not a copy, so entries the browser adds reach the
        // adapter and notifyDataSetChanged is enough to redraw.
        devices = devBrowser.devices;    
             
        dataAdapter = new ArrayAdapter<DeviceBrowser.DeviceInfo>(this, R.layout.device_item,devices)
				{				
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						
						View row = convertView;
						final DeviceBrowser.DeviceInfo dev = getItem(position);
						
						// A recycled row is reused as is; a new device_item row is inflated only
						// when the list has none to offer.
						if(row==null)
						{
							Log.d(TAG,"infalting device_item layout");
							row = layoutInflater.inflate(R.layout.device_item, null);							
						}
						
						TextView tv = (TextView) row.findViewById(R.id.textView1);
						TextView tv2 = (TextView) row.findViewById(R.id.textSongInfo);
						
						if(dev!=null)
						{
							Log.d(TAG,"adapter getView"+getItem(position).name);
							tv.setText(dev.name);
							// InetAddress.toString() gives the host name, a slash and the literal
							// address; the first character is dropped, which is the slash when no
							// host name is known.
							String addr_str = dev.address.toString().substring(1);
	                    	tv2.setText(addr_str+":"+dev.port);	     
		                }
						else
						{
								tv.setText("Unknown");
								Log.d(TAG,"adapter getView "+position+" = null");
						}								
												
						return row;
					}
				};
				
        deviceList.setAdapter(dataAdapter);
    }
  
    private void startDeviceSearch()
    {
    	 Log.d(TAG,"startDeviceSearch");       		 
		 
		 // Looked up on every search so the enabled check and the connection info are current.
		 wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);       
	     if (!wifi.isWifiEnabled())
	     {
    	 	Log.e(TAG,"Wifi is disabled!");
	        showDialog(DIALOG_WIFIDISABLED_ID);
	     }  
	     else
	     {
	    	 int ip=0;
	    	 try
	    	 {			        
				WifiInfo w_info = wifi.getConnectionInfo();
				ip = w_info.getIpAddress();
				// getIpAddress packs the first octet in the lowest byte, so bytes are taken low to
				// high; e.g. 0x0101A8C0 gives C0, A8, 01, 01, i.e. 192.168.1.1.
				byte [] bytes = new byte[]{(byte) (ip & 0xff),(byte) ((ip >> 8) & 0xff),(byte) ((ip >> 16) & 0xff),(byte) ((ip >> 24 ) & 0xff)};
				my_ip = InetAddress.getByAddress(bytes);
				Log.d(TAG,"Wifi IP: "+my_ip.getHostAddress());
	    	 }
	    	 catch(Exception e)
	    	 {
	    		 Log.e(TAG,e.getMessage());
	    	 }
			
	    	 // Zero means Wi-Fi reports no address, or that getConnectionInfo threw before ip was
	    	 // assigned; either way the error dialog is shown instead of searching.
	    	 if(ip==0)
	    	 {
	    		 Log.e(TAG,"Wifi connection error!");
	    		 showDialog(DIALOG_WIFIERROR_ID);	    		 
	    	 }
	    	 else
	    	 {
	    		 Log.d(TAG,"startDeviceSearch devBrowser starting");
	    		 devBrowser.startDeviceSearch(); 
	    		 // Redraws at once so the list matches the shared device list as the search
	    		 // begins.
	    		 dataAdapter.notifyDataSetChanged();
	    	 }
	     }
   }
    
    @Override
    public void onStart()
    {
    	super.onStart();    	  
    	Log.v(TAG,"onStart");
    	
    	// Reloads stored settings so the checkbox reflects a value saved by another screen.
    	appPrefs.updateValues();
    	
    	if(appPrefs.auto_connect)
    		cbAutoConnect.setChecked(true);
    	
    	netServiceManager.registerListener(this);
    	     	
    	devBrowser.setListener(this);
    	
    	// Results from an earlier search are kept when the screen returns; only the retry button
    	// forces a new search over a non-empty list.
    	if(devBrowser.devices.size()==0)
    	{    		
    		startDeviceSearch();
    	}
    }
    
    @Override
    public void onStop()
    { 
    	super.onStop();
    	Log.v(TAG,"onStop");    
    	devBrowser.unsetListener(this);   
        
    	netServiceManager.unregisterListener(this);
    	
    	// Persists settings whenever the screen leaves view, including through finish.
    	appPrefs.storeAll();
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	Log.v(TAG,"onDestroy");
    	
    	if(devBrowser!=null)
    	{
    		// Shuts down the shared browser and drops the reference, so the null check here skips
    		// it on any later call.
    		devBrowser.destroy();
    		devBrowser=null;
    	}
    }
            
	public void onClick(View src)
	{
		if(src.getId()==R.id.checkBoxAutoConnect)
		{
			// Stored at once: the calling screen's onStart reloads the settings before this
			// screen's onStop runs storeAll.
			if(cbAutoConnect.isChecked())
				appPrefs.auto_connect = true;
			else
				appPrefs.auto_connect = false;
			appPrefs.storeBoolean("auto_connect", appPrefs.auto_connect);
		}		
		// The branches are independent ifs; a view id matches at most one of them.
		if(src.getId()==R.id.btnRetry)
		{
			startDeviceSearch();  
		}
		if(src.getId()==R.id.btnManual)
		{
			showHostEntryDialog(null);
		}
		if(src.getId()==R.id.btnCancel)
		{			
			CharSequence text = "Closing device browser.";
			int duration = Toast.LENGTH_SHORT;
	    	Toast toast = Toast.makeText(getApplicationContext(), text, duration);
	   		toast.setGravity(Gravity.CENTER, 0, 0);
	   		toast.show();		
	   		
			// Tells the caller that no device was chosen; no extras are added.
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	private void showHostEntryDialog(String msg)
	{	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		final EditText input = new EditText(this);
		// Prefill order: last typed entry, then the address passed in, otherwise empty.
		if(last_device_user_entry!=null)
			input.setText(last_device_user_entry);
		else if(last_device_address!=null)
			input.setText(last_device_address);
		
		// A null msg shows the default prompt; the retry paths pass an error text instead.
		builder.setMessage(msg!=null ? msg:getResources().getString(R.string.dialog_host_entry))
	           .setCancelable(false)
	           .setView(input)
	           .setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   Log.d(TAG,"Manual entry:"+input.getText().toString());
	            	   last_device_user_entry = input.getText().toString();
	            	   // Resolution is asynchronous. Progress and the result come back as
	            	   // EVENT_HOST_RESOLUTION_STARTED and EVENT_HOST_RESOLUTION_COMPLETED in
	            	   // onNetServiceEvent.
	            	   netServiceManager.resolveHostAddress(input.getText().toString());
	               }
	           })
	           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
	    hostEntryDialog = builder.create();
	  
	    hostEntryDialog.show();
	}	
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DIALOG_WIFIDISABLED_ID:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_wifi_disabled)
                   .setCancelable(false)
                   .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   Log.d(TAG,"Try to enable wifi");
                    	   try
                    	   {
                    		   // This only asks to turn Wi-Fi on; a new search starts through the
                    		   // retry button, or in the next onStart while the shared list is
                    		   // still empty.
                    		   wifi.setWifiEnabled(true);
                    	   }
                    	   catch(Exception e)
                    	   {
                    		   Log.e(TAG,"ERROR: "+e.getMessage());
                    	   }
                       }
                   })
                   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            dialog = builder.create();
            break;
        case DIALOG_WIFIERROR_ID:
            AlertDialog.Builder builder_wifi_err = new AlertDialog.Builder(this);
            builder_wifi_err.setMessage(R.string.dialog_wifi_error)
                   .setCancelable(false)                  
                   .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            dialog = builder_wifi_err.create();
            break;
        default:
            dialog = null;
        }
        
        return dialog;
    }
	
  // a tapped device is returned to the caller for connecting
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
  {
    Log.d(TAG, "onItemClick "+position+" x:"+id+
    		" item:"+parent.getItemAtPosition(position).toString());
    
    // The adapter holds DeviceInfo objects, so the cast matches what getView renders.
    DeviceBrowser.DeviceInfo dev=(DeviceBrowser.DeviceInfo)parent.getItemAtPosition(position);
    
    returnFoundDevice(dev.name, dev.address, dev.port);  
  }
  
  private void returnFoundDevice(String dev_name,InetAddress dev_addr,int dev_port)
  {
	  CharSequence text = getString(R.string.dialog_connecting_to,dev_name,dev_addr.getHostAddress());
	  int duration = Toast.LENGTH_SHORT;
	  Toast toast = Toast.makeText(getApplicationContext(), text, duration);
	  toast.setGravity(Gravity.CENTER, 0, 0);
	  toast.show();
	  
	  // The starting intent is reused, so the caller gets back its own extras plus dev_name,
	  // dev_addr, dev_port and possibly controller_ip.
	  Intent intent = getIntent();
	  Bundle devInfo = new Bundle();
	  devInfo.putString("dev_name",dev_name);
	  devInfo.putString("dev_addr", dev_addr.getHostAddress());
	  // Left out when startDeviceSearch never resolved this phone's address.
	  if(my_ip!=null)
		  devInfo.putString("controller_ip", my_ip.getHostAddress());
	
	  devInfo.putInt("dev_port", dev_port);
	  intent.putExtras(devInfo);
	  
	  setResult(RESULT_OK,intent);
	  finish();
  }
  
  public void onDeviceBrowserEvent(DeviceBrowser src,int what,Object obj)
  {
	  Log.d(TAG,"onDeviceBrowserEvent what:"+what);
	  
	  // device found
	  if (what==DeviceBrowser.EVENT_DEVICE_FOUND) 
	  {
		  DeviceBrowser.DeviceInfo dev = (DeviceBrowser.DeviceInfo)obj;
				  
		  if(appPrefs.auto_connect) 
		  {
			  if(dev!=null) 
			  {
				  String currentSessionAddr = netServiceManager.getSessionAddress();
				  if (currentSessionAddr!=null &&
						  netServiceManager.getSession().isConnected &&
						  currentSessionAddr.equals(dev.address.getHostAddress())) 
				  {
					  
						  CharSequence text = "Already connected to " + currentSessionAddr;
						  int duration = Toast.LENGTH_SHORT;
						  Toast toast = Toast.makeText(getApplicationContext(), text, duration);
						  toast.setGravity(Gravity.CENTER, 0, 0);
						  toast.show();
				  }
				  else
				  {
					  returnFoundDevice(dev.name,dev.address,dev.port);
				  }
			  }
		  }
		  
		  // The list is redrawn on every found event, whether or not auto-connect has already
		  // returned a device.
		  dataAdapter.notifyDataSetChanged();
	  }
	  
	  // search started
	  if (what==DeviceBrowser.EVENT_SEARCH_STARTED) {
		  
		  progressBar.setVisibility(View.VISIBLE);
		  
		  btnRetry.setEnabled(false);
		  
		  txtInfo.setText("Searching for devices.");
		  txtInfo.setVisibility(View.VISIBLE);
	  }
	  
	  // search finished
	  if (what==DeviceBrowser.EVENT_SEARCH_FINISHED) {
		  
		  progressBar.setVisibility(View.GONE);  
		  
		  btnRetry.setEnabled(true);
		  
		  // With zero devices the info text stays visible and reads "No devices found."; otherwise
		  // it is hidden and only the list shows.
		  if(devices.size()==0)
			  txtInfo.setText("No devices found.");
		  else
			  txtInfo.setVisibility(View.GONE);
		  
	  }
	  
	  // Code 18 shows the same searching state as EVENT_SEARCH_STARTED. Code 19 only hides the
	  // progress bar.
	  if(what == 18)
	  {
		  btnRetry.setEnabled(false);  
		  
		  txtInfo.setText("Searching for devices.");
		  txtInfo.setVisibility(View.VISIBLE);
		  progressBar.setVisibility(View.VISIBLE);
	  }
	  
	  if(what == 19)
	  {
		  progressBar.setVisibility(View.GONE);  
	  }	  	
  }

  public void onNetServiceEvent(NetServiceManager manager,int what,Object obj)
  {
	  // host address resolving started
	  if (what == NetServiceManager.EVENT_HOST_RESOLUTION_STARTED) {
		  
		  btnManual.setEnabled(false);
		  
		  txtInfo.setText("Resolving host address");
		  txtInfo.setVisibility(View.VISIBLE);
		  progressBar.setVisibility(View.VISIBLE);		  
	  }
	  
	  // host address resolving finished
	  if (what == NetServiceManager.EVENT_HOST_RESOLUTION_COMPLETED) {
		  
		  NetServiceManager.HostAddressResolver resolver = (NetServiceManager.HostAddressResolver)obj;
		  
		  // A null resolver or a false result reopens the entry dialog, prefilled with what the
		  // user typed.
		  if(resolver!=null && resolver.result)
		  {
			  // Manual entries are always tried on the command port as a test connection. The
			  // outcome arrives as EVENT_CONNECTION_INIT_COMPLETED.
			  netServiceManager.testConnection(resolver.hostStr, FcdSessionThread.DEVICE_CMD_PORT);	  
		  }
		  else
		  {
			  showHostEntryDialog("Could not resolve device address.\nPlease try again.");
		  }
		  
		  // The manual button, info text and progress bar are restored in both cases.
		  btnManual.setEnabled(true);
		  txtInfo.setVisibility(View.GONE);
		  progressBar.setVisibility(View.GONE);	 
	  }
	  
	  // connection attempt finished
	  if(what == NetServiceManager.EVENT_CONNECTION_INIT_COMPLETED) {
		  
		  NetServiceManager.ConnectionInitiatorThread cit = (NetServiceManager.ConnectionInitiatorThread)obj;
		  
		  // Only test connections are handled here; results of other connection attempts fall
		  // through without action.
		  if(cit.getResult() && cit.isTest()) {		  
			  // A typed host has no known device name, so an empty name is returned together with
			  // the command port that was tested.
			  returnFoundDevice("",cit.getHostAddress(),FcdSessionThread.DEVICE_CMD_PORT);
		  }
		  else if((cit.getResult()==false) && cit.isTest()) {
			  showHostEntryDialog("Failed connecting device.\nPlease try again.");
		  }
		  
	  }
  }
}
