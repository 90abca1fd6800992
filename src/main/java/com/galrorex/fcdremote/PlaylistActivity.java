/*
 * Shows the playlist held in the DeviceStatus singleton and returns the chosen song to the calling
 * activity. onCreate copies the songs once into an ArrayAdapter backed by a local list, and a
 * custom getView fills each row's title and artist. Tapping a row shows a toast and finishes with
 * RESULT_OK and a Bundle of title, artist and a 1-based song_id.
 */
package com.galrorex.fcdremote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrorex.android.log.Log;

import java.util.ArrayList;

public class PlaylistActivity extends Activity implements AdapterView.OnItemClickListener {
	private static final String TAG = "PlaylistActivity";
	private LayoutInflater layoutInflater;
	ListView songList;
	ArrayList<DeviceStatus.SongInfo> songs;
	ArrayAdapter<DeviceStatus.SongInfo> dataAdapter;
	DeviceStatus device;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_playlist_title);
        setContentView(R.layout.playlist);
        // Get layout inflater
	    layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Get songs list
        device = DeviceStatus.getInstance();

        Log.d(TAG,"onCreate");
        Log.d(TAG,"Songs in playlist "+device.songsCount);
        songList = (ListView) findViewById(R.id.songList);
        songList.setOnItemClickListener(this);
        songs = new ArrayList<DeviceStatus.SongInfo>();
        // custom list view adapter
        dataAdapter = new ArrayAdapter<DeviceStatus.SongInfo>(this,R.layout.playlist_item, songs) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                    // A recycled row is reused and only its texts are reset, which avoids
                    // inflating a new view for every scroll.
                    View row = convertView;

                    if (row == null){
                            row = layoutInflater.inflate(R.layout.playlist_item, null);
                    }
                    
                    DeviceStatus.SongInfo song = getItem(position);

                    TextView tv = (TextView) row.findViewById(R.id.textView1);
                    tv.setText(song.title);

                    tv = (TextView) row.findViewById(R.id.textSongInfo);
                    tv.setText(song.artist);

                    return row;
            }
        };
        
        songList.setAdapter(dataAdapter);
        
        // Only the first songsCount entries of device.songs are copied, so array slots beyond that
        // count never appear. The list is filled once, so later playlist changes are not shown
        // until the activity is created again.
        for (int i=0; i<device.songsCount; i++) {
        	dataAdapter.add(device.songs[i]);
        	Log.d(TAG,"Adding song "+device.songs[i].title);
        }
        dataAdapter.notifyDataSetChanged();
    	
    }

	@Override
    public void onResume(){
    	super.onResume();
    	Log.d(TAG,"onResume");
  
    }
    
	@Override
    public void onStart(){
    	super.onStart();
    	Log.d(TAG,"onStart");
    }
    
	@Override
	public void onStop() {
    	super.onStop();
    	Log.d(TAG,"onStop");
    }

	@Override
    public void onDestroy(){
    	super.onDestroy();
    	Log.d(TAG,"onDestroy");
    }

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
		DeviceStatus.SongInfo song = (DeviceStatus.SongInfo)adapter.getItemAtPosition(index);
		// List positions start at 0 and song_id starts at 1. For example, tapping the third row
		// sends index 3.
		returnSelectedSong(song.title, song.artist, index+1);
	}
	
	private void returnSelectedSong(String title, String artist, int index) {
        Context context = getApplicationContext();
        // A null artist is shown as empty text, but it is still put in the Bundle as null.
        CharSequence text = "Selected \n#"+index+" "+title+"\nby\n"+(artist!=null ? artist : "");
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        
        // The launching intent is reused as the result, so any extras it already carried go back
        // to the caller along with the song fields.
        Intent intent =  getIntent();
		Bundle songInfo = new Bundle();
		songInfo.putString("title", title);
		songInfo.putString("artist", artist);
		songInfo.putInt("song_id", index);
		intent.putExtras(songInfo);
		this.setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
