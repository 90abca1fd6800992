/*
 * A test screen whose play and stop buttons queue commands for the device through the
 * NetServiceManager singleton, with playback state read from DeviceStatus. A click enqueues
 * CMD_PLAY or CMD_STOP with a null argument. onStart calls updateUI, which picks the button icons
 * from the current playback status and shows the song number and title.
 */
package com.galrorex.fcdremote;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

public class TestActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "TestActivity";
	
	ImageButton btnPlay;
	ImageButton btnStop;
	TextView textSongInfo;
	
	NetServiceManager netServiceManager = null;
	DeviceStatus deviceStatus = null;
	
	final Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_test);
		
        netServiceManager = NetServiceManager.getInstance();
        deviceStatus = DeviceStatus.getInstance();
        
		btnPlay = (ImageButton)findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(this);
		btnStop = (ImageButton)findViewById(R.id.btnStop);
		btnStop.setOnClickListener(this);
		
		textSongInfo = (TextView)findViewById(R.id.textSongInfo);
	}

	@Override
	protected void onStart() 
	{
		super.onStart();    
		updateUI();
	}
	 
    @Override
	protected void onStop() {
		super.onStop();
	}
    
	@Override
	public void onClick(View v) {
		// Only the two buttons registered in onCreate reach this switch; any other id is ignored.
		switch (v.getId()) {
		case R.id.btnStop:
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_STOP, null);
			break;
		case R.id.btnPlay:
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_PLAY, null);
			break;
		}
	}
	
	private void updateUI()
	{
		// Called only from onStart in this class, so the icons reflect the status read at that
		// moment; a status not listed here leaves the icons as they were.
		switch (deviceStatus.playbackStatus) {
		case PLAYBACK_STOPPED:
			btnPlay.setImageResource(R.drawable.icon_play);
			btnStop.setImageResource(R.drawable.icon_stop_1);
			break;
		case PLAYBACK_PAUSED:
			btnPlay.setImageResource(R.drawable.icon_play);
			btnStop.setImageResource(R.drawable.icon_pause_1);
			break;
		case PLAYBACK_PLAYING:
			btnStop.setImageResource(R.drawable.icon_pause);
			btnPlay.setImageResource(R.drawable.icon_play_1);
			break;
		}
		// Song number 3 with the title Intro is shown as 3 Intro.
		textSongInfo.setText(deviceStatus.currentSongNum + " " + deviceStatus.currentSongTitle);
	}
}
