/*
 * Lists the device's current audio sources and returns the one the user taps to the activity that
 * started this one. onCreate takes the DeviceStatus singleton and copies its first sourcesCount
 * entries into an ArrayAdapter whose getView shows each name; the activity is also the list's
 * click listener. A tap passes the name and list position to returnSelectedSource, which shows a
 * toast, puts both into the launch Intent as the result and finishes.
 */
package com.galrorex.fcdremote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SourcesListActivity extends Activity implements AdapterView.OnItemClickListener {

	private static final String LOG_TAG = "PlaylistActivity";
	
	DeviceStatus device;
	ArrayList<DeviceStatus.SourceInfo> sources;
	ArrayAdapter<DeviceStatus.SourceInfo> dataAdapter;
	private LayoutInflater layoutInflater;
	ListView sourcesList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_sources_title);
		setContentView(R.layout.sources_list);
		
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		device = DeviceStatus.getInstance();
		Log.d(LOG_TAG, "Sources count: " + device.sourcesCount);
		sourcesList = (ListView)findViewById(R.id.sourcesList);
		sourcesList.setOnItemClickListener(this);
	
		sources = new ArrayList<DeviceStatus.SourceInfo>();
		// getView is overridden so each row shows source.name rather than the adapter's default
		// text for the item.
		dataAdapter = new ArrayAdapter<DeviceStatus.SourceInfo>(this, R.layout.sources_item, sources) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				DeviceStatus.SourceInfo source;
				
				Log.d(LOG_TAG, "adapter getView " + getItem(position).name);
				
				// Reuses a recycled row when the list offers one and inflates sources_item only
				// when there is none.
				if(row == null)
				{
					Log.d(LOG_TAG, "infalting playlist_item layout");
					row = layoutInflater.inflate(R.layout.sources_item, null);
				}
				
				// Set data for the item

				source = getItem(position);
				TextView tv = (TextView) row.findViewById(R.id.textView1);
				tv.setText(source.name);

				return row;
			}
		}; 
		
		sourcesList.setAdapter(dataAdapter);
		// Entries are copied in array order from index 0, so a list position equals the index into
		// device.sources; sourcesCount must not exceed that array's length.
		for (int s = 0; s < device.sourcesCount; s++)
		{
			dataAdapter.add(device.sources[s]);
			Log.d(LOG_TAG, "Adding source " + device.sources[s].name);
		}
		
		dataAdapter.notifyDataSetChanged();
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int index, long id) 
	{
		DeviceStatus.SourceInfo src = null;
		
		Log.d(LOG_TAG, "onItemClick " + index + " x:" + id + " item:" + adapter.getItemAtPosition(index).toString());
		// The cast holds because the adapter contains only DeviceStatus.SourceInfo items.
		src = (DeviceStatus.SourceInfo) adapter.getItemAtPosition(index);
		
		returnSelectedSource(src.name, index);
	}
	
	private void returnSelectedSource(String src_name, int index) {
	    Context context = getApplicationContext();
	    CharSequence text = "Selected \n#" + index + " " + src_name;
	    int duration = Toast.LENGTH_SHORT;

	    Toast toast = Toast.makeText(context, text, duration);
	    toast.setGravity(Gravity.CENTER, 0, 0);
	    toast.show();
	    
	    // The result reuses the launching Intent, so it carries that Intent's extras plus source
	    // and src_id; tapping the third row, for example, sends src_id 2.
	    Intent intent = getIntent();
	    Bundle sourceInfo = new Bundle();
	    sourceInfo.putString("source", src_name);
	    sourceInfo.putInt("src_id", index);
	    intent.putExtras(sourceInfo);
	        
	    setResult(RESULT_OK, intent);
	    finish();
	}		
	
}
