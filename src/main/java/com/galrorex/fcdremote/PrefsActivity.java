/*
 * Shows the app's settings screen and copies each setting into the shared AppPreferences store
 * under its own key. The activity gets the AppPreferences singleton and then makes
 * GeneralPreferenceFragment its whole content. The fragment reads that instance back from the
 * activity and attaches a change listener to each of the six preferences declared in
 * R.xml.preferences. On every start it loads the stored values back into the widgets. Each
 * checkbox change stores the opposite of the box's old state, and an edit of the address field
 * stores the entered text.
 */
package com.galrorex.fcdremote;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.galrorex.android.log.Log;

public class PrefsActivity extends PreferenceActivity {
	private static final String TAG = "PrefsActivity";
	
	Bundle prefsBundle = null;
	/**
	 * Set in onCreate and read by the fragment through getActivity(), so it has to be assigned
	 * before the fragment is created.
	 */
	AppPreferences appPrefs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		// Assigned before the fragment transaction below, so the fragment's onCreate finds it
		// already set.
		appPrefs = AppPreferences.getInstance(getApplicationContext());
		
		// Replacing android.R.id.content makes the fragment fill the window; commit is
		// asynchronous, so the fragment is built after this method returns.
		getFragmentManager().beginTransaction()
		.replace(android.R.id.content, new GeneralPreferenceFragment())
		.commit();
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();    

	}
	 
    @Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Static, as the framework needs to recreate it; appPrefs and getBaseContext() below are the
	 * activity's.
	 */
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		AppPreferences appPrefs = null;
		
		CheckBoxPreference prefAutoConnect = null;
		CheckBoxPreference prefKeepAwake = null;
		CheckBoxPreference prefDeviceDiscovery = null;
		CheckBoxPreference prefCheckUpdate = null;
		CheckBoxPreference prefTestMode = null;
		
		EditTextPreference prefLastDeviceAddress = null;
		
		String lastDeviceAddress;
		
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Depends on PrefsActivity.onCreate having set appPrefs before adding this fragment; a
	        // null here makes every listener and getPrefs fail.
	        appPrefs = ((PrefsActivity) getActivity()).appPrefs;
	        
	        addPreferencesFromResource(R.xml.preferences);

	        // Each key must exist in R.xml.preferences with the matching preference type. A
	        // missing key returns null and the listener setup below throws; a wrong type fails the
	        // cast.
	        prefAutoConnect = (CheckBoxPreference)findPreference("prefAutoConnect");
	        prefKeepAwake = (CheckBoxPreference)findPreference("prefKeepAwake");
	        prefDeviceDiscovery  = (CheckBoxPreference)findPreference("prefDeviceDiscovery");
	        prefLastDeviceAddress = (EditTextPreference)findPreference("prefLastDeviceAddress");
	        prefCheckUpdate = (CheckBoxPreference)findPreference("prefCheckUpdate");
	        prefTestMode  = (CheckBoxPreference)findPreference("prefTestMode");
	        
	        // The change listener runs before the checkbox updates, so isChecked() still returns
	        // the old state and the stored value is its inverse: if the box was checked, the OFF
	        // message shows and false is stored. Returning true lets the checkbox take its new
	        // state. The stored key auto_connect is not the XML key prefAutoConnect.
	        prefAutoConnect.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            @Override
	            public boolean onPreferenceChange(Preference preference, Object prefValue)  
	            {
	            	CheckBoxPreference pref = (CheckBoxPreference) preference;
	            	final String msg;
	            	boolean newState = false;
	            	
	            	if (pref.isChecked()) {
	            		msg = "The AutoConnect has been set OFF";
	            	} else {
	            		msg = "The AutoConnect has been set ON";
	            		newState = true;
	            	}
	            	
	            	Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
	            	appPrefs.storeBoolean("auto_connect", newState);
	            	
	                return true;
	            }
	        });
	        
	        // Same old-state inversion as the auto-connect listener, stored under
	        // device_discovery.
	        prefDeviceDiscovery.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            @Override
	            public boolean onPreferenceChange(Preference preference, Object prefValue)  
	            {
	            	CheckBoxPreference pref = (CheckBoxPreference) preference;
	            	final String msg;
	            	boolean newState = false;
	            	
	            	if (pref.isChecked()) {
	            		msg = "The Device Discovery has been set OFF";
	            	} else {
	            		msg = "The Device Discovery has been set ON";
	            		newState = true;
	            	}
	            	
	            	Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
	            	appPrefs.storeBoolean("device_discovery", newState);
	            	
	                return true;
	            }
	        });
	        
	        // Same inversion, stored under keep_awake.
	        prefKeepAwake.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            @Override
	            public boolean onPreferenceChange(Preference preference, Object prefValue)  
	            {
	            	CheckBoxPreference pref = (CheckBoxPreference) preference;
	            	final String msg;
	            	boolean newState = false;
	            	
	            	if (pref.isChecked()) {
	            		msg = "The KeepAwake has been set OFF";
	            	} else {
	            		msg = "The KeepAwake has been set ON";
	            		newState = true;
	            	}
	            	
	            	Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
	            	appPrefs.storeBoolean("keep_awake", newState);
	            	
	                return true;
	            }
	        });

	        // The new text is stored as is and also kept in lastDeviceAddress; any string,
	        // including an empty one, is accepted because the listener always returns true.
	        prefLastDeviceAddress.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            @Override
	            public boolean onPreferenceChange(Preference preference, Object prefValue)  
	            {
	            	EditTextPreference pref = (EditTextPreference) preference;
	            	String value = (String) prefValue;
	            	
	            	Log.d(TAG, "onPreferenceChange lastDeviceAddress value:" + value);
	            	
	            	// The preference still holds the old text here, so take the new value
	            	lastDeviceAddress = value != null ? value : pref.getText();
	            	appPrefs.storeString("last_device_address", lastDeviceAddress);
	            	
	                return true;
	            }
	        });
	        
	        // Same inversion, stored under check_update.
	        prefCheckUpdate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            @Override
	            public boolean onPreferenceChange(Preference preference, Object prefValue)  
	            {
	            	CheckBoxPreference pref = (CheckBoxPreference) preference;
	            	final String msg;
	            	boolean newState = false;
	            	
	            	if (pref.isChecked()) {
	            		msg = "Check For Update has been set OFF";
	            	} else {
	            		msg = "Check For Update has been set ON";
	            		newState = true;
	            	}
	            	
	            	Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
	            	appPrefs.storeBoolean("check_update", newState);
	            	
	                return true;
	            }
	        });
	        
	        // Same inversion, stored under test_mode.
	        prefTestMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            @Override
	            public boolean onPreferenceChange(Preference preference, Object prefValue)  
	            {
	            	CheckBoxPreference pref = (CheckBoxPreference) preference;
	            	final String msg;
	            	boolean newState = false;
	            	
	            	if (pref.isChecked()) {
	            		msg = "Test mode has been set OFF";
	            	} else {
	            		msg = "Test mode has been set ON";
	            		newState = true;
	            	}
	            	
	            	Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
	            	appPrefs.storeBoolean("test_mode", newState);
	            	
	                return true;
	            }
	        });
 
	    }
	    
	    /**
	     * PreferenceFragment has no getBaseContext of its own, so this delegates to the host
	     * activity; getActivity() is null once the fragment is detached, and this call would then
	     * throw.
	     */
	    Context getBaseContext() {
	    	return getActivity().getBaseContext();
	    }
	    
	    @Override
		public void onStart() 
		{
			super.onStart();
			// Runs on every start, so values changed elsewhere while the screen was hidden are
			// shown again.
			getPrefs();
		}
	    
	    private void getPrefs()
	    {
	    	appPrefs.updateValues();
	    	// A null stored address becomes an empty string, so setText never gets null.
	    	lastDeviceAddress = appPrefs.last_device_address != null ? appPrefs.last_device_address : "";
	    	
	    	// setChecked and setText do not call the change listeners, which fire only on user
	    	// edits, so loading the widgets writes nothing back to appPrefs.
	    	prefAutoConnect.setChecked(appPrefs.auto_connect);
	    	prefDeviceDiscovery.setChecked(appPrefs.device_discovery);
	    	prefKeepAwake.setChecked(appPrefs.keep_awake);
	    	prefCheckUpdate.setChecked(appPrefs.check_update);
	    	prefTestMode.setChecked(appPrefs.test_mode);
	    	prefLastDeviceAddress.setText(lastDeviceAddress);
	    }
	}
}
