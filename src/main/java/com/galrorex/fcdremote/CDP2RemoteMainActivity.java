/*
 * Main remote-control screen for a device reached over the network. It turns button taps and
 * slider drags into commands queued on the shared NetServiceManager. A task repeats every 100 ms
 * and reads the DeviceStatus singleton to redraw the song labels, the play, repeat and shuffle
 * icons, and the sliders. onStart asks for the licence first. It then reconnects to the last known
 * address or opens the device browser once. onStop unregisters the listener and saves that
 * address. Results from the licence, browser, playlist and sources screens arrive in
 * onActivityResult and become connections or commands. The sources and playlist screens open only
 * when their ready event arrives and pendingUserAction shows the user asked for them.
 */
package com.galrorex.fcdremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrorex.android.log.Log;
import com.galrorex.android.update.UpdateManager;
import com.galrorex.android.update.UpdateSettings;

/**
 * Receives network events only between onStart and onStop, because it registers and unregisters
 * itself as the NetServiceManager listener there.
 */
public class CDP2RemoteMainActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, NetServiceManager.OnNetServiceEventListener {
	static private final String TAG = "CDP2RemoteMainActivity";
	/**
	 * Set in onCreate. onDestroy clears it only while it still points to the instance being
	 * destroyed, so a newer instance keeps its reference. onNetServiceEvent starts the sources and
	 * playlist screens through it.
	 */
	static public CDP2RemoteMainActivity _instance = null;
  
	/**
	 * Request codes for startActivityForResult. onActivityResult has branches for the licence,
	 * browser, playlist and sources codes; any other code only reaches its log line.
	 */
	static private final int ACTIVITY_LICENCE_ID = 99;
	static private final int ACTIVITY_DEVICEBROWSER_ID = 11;
	static private final int ACTIVITY_PLAYLIST_ID = 12;
	static private final int ACTIVITY_SOURCES_ID = 13;
	static private final int ACTIVITY_GENERICVALUE_ID = 21;
	static private final int ACTIVITY_GENERICPROGRESS_ID = 22;
	static private final int ACTIVITY_GENERICSTRING_ID = 23;
  
	/**
	 * Ids passed to showDialog by onNetServiceClose and built in onCreateDialog.
	 */
	static private final int DIALOG_NO_CONNECTION_ID = 100;
	static private final int DIALOG_CONNECTION_LOST_ID = 111;
	static private final int DIALOG_CONNECTION_ERROR_ID = 112;

	private String android_id = null;

	protected AppPreferences appPrefs = null;
	/**
	 * Set to true when the user backs out of the device browser and to false when a device is
	 * picked.
	 */
	protected boolean browser_canceled = false;
	/**
	 * Lets onStart open the browser automatically only once per activity instance; onStart clears
	 * it just before launching.
	 */
	protected boolean browser_autostart = true;
	/**
	 * Filled from preferences in onStart only while null, replaced when a session opens, and saved
	 * in onStop. It also goes to the browser as a hint and drives automatic reconnects.
	 */
	protected String last_device_address = null;
	public boolean isConnected = false;
	public boolean deviceFound = false;
	
	/**
	 * Records which list the user asked for while its data is fetched, so the list screen opens
	 * only on a ready event that follows a user request.
	 */
	enum UserAction { ACT_NONE, ACT_SOURCES, ACT_PLAYLIST, ACT_MENU };
	private UserAction pendingUserAction = UserAction.ACT_NONE;
 
	
	private String deviceName;
	private String deviceAddr;
	String controller_ip = null;

	/**
	 * Set in onDestroy so that later showDialog calls get no dialog from onCreateDialog.
	 */
	private boolean terminating = false;
	/**
	 * Counts onStart calls on this instance; the update check runs only when it reaches 1.
	 */
	private int onStartCounter = 0;
 
	/**
	 * Static, so it is shared by every instance; it carries the self-rescheduling UI poll.
	 */
	static private Handler handler = new Handler();
	private ImageButton btnPlay, btnPause, btnStop, btnPrev, btnNext, btnRepeat, btnShuffle;
	private Button btnMenu, btnOptions, btnPlaylist, btnSources, btnEject, btnLock, btnRecord, btnPlaySoft, btnPlayMedium, btnPlayDeep;
	private SeekBar sliderVolume, sliderAccompaniment;
	private TextView lbTime, lbSong, lbArtist;
	private FrameLayout frameOptions;
	
	/**
	 * Built once in onCreate and reused. It is shown on MSG_WAIT_FOR_DATA and dismissed when
	 * sources or album data is ready.
	 */
	private ProgressDialog progressDialog; 
  
	private NetServiceManager netServiceManager;
	/**
	 * DeviceStatus singleton read by the poll task; onDestroy sets it to null after the poll is
	 * removed.
	 */
	DeviceStatus device;
	NetworkStatus netStatus;
  
	private UpdateManager updater;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v(TAG, "onActivityResult requestCode:" + requestCode + " result:" + resultCode);

		// If the licence is declined the activity finishes. Accepting stores licence_agreement,
		// which onStart checks before doing anything else.
		if (requestCode==ACTIVITY_LICENCE_ID) {
			if (resultCode == Activity.RESULT_OK) {
				appPrefs.storeBoolean("licence_agreement", true);
			}
			else this.finish();
		}
		
		if (requestCode == ACTIVITY_DEVICEBROWSER_ID) {
			Log.d(TAG, "Returned from browser activity");
			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, data.getStringExtra("dev_name"));
				deviceFound = true;
				deviceName = data.getStringExtra("dev_name");
				deviceAddr = data.getStringExtra("dev_addr");
				controller_ip = data.getStringExtra("controller_ip");
				browser_canceled = false;
				
				// Connects only when the picked address differs from the current session address,
				// so picking the device already in use leaves its session alone.
				if (netServiceManager.getSessionAddress() != null && netServiceManager.getSessionAddress().equals(deviceAddr)) {
					Log.i(TAG, "Already connected to " + deviceAddr);
				} else netServiceManager.connectFcdDevice(deviceAddr);
			}
			else {
				Log.d(TAG, "cancelled");
				browser_canceled = true;
			}
		}
		if (requestCode == ACTIVITY_PLAYLIST_ID) {
			Log.d(TAG, "Returned from playlist activity");
			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, data.getStringExtra("title"));
				// A missing song_id extra becomes 0; the id is sent as a decimal string.
				int song_id = data.getIntExtra("song_id", 0);
				netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_SELECT_SONG, Integer.toString(song_id));
			}
		}
		if (requestCode == ACTIVITY_SOURCES_ID) {
			Log.d(TAG, "Returned from sources list activity");
			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, data.getStringExtra("source"));
				netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_SELECT_SOURCE, data.getStringExtra("source"));
				// The album refresh is queued after the source select, so the device handles them
				// in that order.
				netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_REFRESH_ALBUM, null);
			}
		}
	}
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_instance = this;
		Log.v(TAG, "onCreate");
		try {
			// The id is used only in the log line below; a failure to read it is logged and
			// ignored.
			android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			Log.d(TAG, "Settings.Secure ANDROID_ID:" + android_id);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		
		appPrefs = AppPreferences.getInstance(getApplicationContext());
		
		netServiceManager = NetServiceManager.getInstance();
		// A failed initialization and a missing network are only logged; the screen still loads.
		if (!netServiceManager.initialize(getApplicationContext())) Log.w(TAG, "NetServiceManager initialization failed.");
		if (!NetServiceManager.isNetworkConnected(getApplicationContext())) Log.w(TAG, "No network connection!");

		// Built here but queried only through checkForUpdate.
		updater = new UpdateManager(
			new UpdateSettings.Builder().autoInit(getApplicationContext())
                .setCheckUrl("http://updates.example/fcd_remote.json")
                .setValidatePackageName(true)
                .setValidateApiVersion(true)
                .build());
	
		setContentView(R.layout.main);
		
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(this);
		btnPause = (ImageButton) findViewById(R.id.btnPause);
		btnPause.setOnClickListener(this);
		btnStop = (ImageButton) findViewById(R.id.btnStop);
		btnStop.setOnClickListener(this);
		btnPrev = (ImageButton) findViewById(R.id.btnPrev);
		btnPrev.setOnClickListener(this);
		btnNext = (ImageButton) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
		btnRepeat = (ImageButton) findViewById(R.id.btnRepeat);
		btnRepeat.setOnClickListener(this);
		btnShuffle = (ImageButton) findViewById(R.id.btnShuffle);
		btnShuffle.setOnClickListener(this);
		btnMenu = (Button) findViewById(R.id.btnMenu);
		btnMenu.setOnClickListener(this);
		btnOptions = (Button) findViewById(R.id.btnOptions);
		btnOptions.setOnClickListener(this);
		btnPlaylist = (Button) findViewById(R.id.btnPlaylist);
		btnPlaylist.setOnClickListener(this);
		btnSources = (Button) findViewById(R.id.btnSources);
		btnSources.setOnClickListener(this);
		frameOptions = (FrameLayout) findViewById(R.id.frameOptions);
		// Hidden at start. btnOptions shows it, a tap on the frame itself hides it, and Lock and
		// Eject hide it too.
		frameOptions.setVisibility(View.GONE);
		frameOptions.setOnClickListener(this);
		btnEject = (Button) findViewById(R.id.btnEject);
		btnEject.setOnClickListener(this);
		btnLock = (Button) findViewById(R.id.btnLock);
		btnLock.setOnClickListener(this);
		btnRecord = (Button) findViewById(R.id.btnRecord);
		btnRecord.setOnClickListener(this);
		btnPlaySoft = (Button) findViewById(R.id.btnPlaySoft);
		btnPlaySoft.setOnClickListener(this);
		btnPlayMedium = (Button) findViewById(R.id.btnPlayMedium);
		btnPlayMedium.setOnClickListener(this);
		btnPlayDeep = (Button) findViewById(R.id.btnPlayDeep);
		btnPlayDeep.setOnClickListener(this);
		lbTime = (TextView) findViewById(R.id.lbTime);
		lbSong = (TextView) findViewById(R.id.lbSong);
		lbArtist = (TextView) findViewById(R.id.lbArtist);
		sliderVolume = (SeekBar) findViewById(R.id.sliderVolume);
		sliderVolume.setOnSeekBarChangeListener(this);
		sliderAccompaniment = (SeekBar) findViewById(R.id.sliderAccompaniment);
		sliderAccompaniment.setOnSeekBarChangeListener(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the wait dialog tells the manager to stop waiting for the data it
				// expected.
				netServiceManager.resetWaitForData();
			}
		});
		progressDialog.setTitle(null);
		progressDialog.setIcon(null);
		progressDialog.setMessage(getString(R.string.dialog_please_wait));
		
		device = DeviceStatus.getInstance();
		
		// Removing first leaves a single pending copy of this instance's task. The first pass runs
		// after 100 ms and schedules the next one itself.
		handler.removeCallbacks(updateUIStatusTask);
		handler.postDelayed(updateUIStatusTask, 100);
	}
  
	public void onRestart() {
		super.onRestart();
		Log.v(TAG, "onRestart");
	}
    
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
	}
  
	public void onPause() {
		super.onPause();
		Log.v(TAG, "onPause");
	}
  
	public void onStart() {
		// Order matters. Preferences are refreshed before the flags below are read, and the
		// listener is registered before any connect so that the open or error events of that
		// connect reach this screen.
		super.onStart();
		onStartCounter++;
		Log.v(TAG, "onStart");
		appPrefs.updateValues();
		netServiceManager.registerListener(this);
		// Filled from preferences only while still null, so an address learned from a session in
		// this instance wins over the stored one.
		if (last_device_address == null) last_device_address = appPrefs.last_device_address;
		if (appPrefs.keep_awake) {
			Log.d(TAG, "Keep screen bright ON.");
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			Log.d(TAG, "Keep screen bright OFF.");
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		// Until the licence is accepted, no update check or connection is attempted from here.
		if (!appPrefs.licence_agreement) {
			startActivityForResult(new Intent(this, LicenceActivity.class), ACTIVITY_LICENCE_ID);
		} else {
			if (appPrefs.created == 0) appPrefs.storeAll();

			// The update check runs only on the first onStart of this instance, and only when
			// check_update is on.
			if (onStartCounter==1) {
				Log.d(TAG, "first start");
				if (appPrefs.check_update) checkForUpdate(false);
			}
			else Log.d(TAG, "onStartCounter:" + onStartCounter);
			
			// Runs only with no session. A saved address is reconnected directly; with none, the
			// browser opens once if device_discovery is on. Example: address null, discovery on,
			// autostart true, so the browser opens and autostart becomes false.
			if (netServiceManager.getSession() == null) {
					if (last_device_address != null) {
						netServiceManager.connectFcdDevice(last_device_address);
					}
					else if (appPrefs.device_discovery && browser_autostart == true) {
						browser_autostart = false;
						browseNetDevices();
					}
			}
		}
	}

	/**
	 * requestCompleted only means a request was issued while a network was connected. With
	 * notifyUserOnFailure set, a failure is only logged.
	 */
	private void checkForUpdate(boolean notifyUserOnFailure) {
		boolean requestCompleted = false;
	    if (NetServiceManager.isNetworkConnected(getApplicationContext())) {
	        Log.d(TAG, "request remote update info");
	        updater.requestRemoteInfo();
	        requestCompleted = true;
	    } else {
	        Log.w(TAG, "No network connected.");
	    }

	    if (notifyUserOnFailure && !requestCompleted)
	    		Log.e(TAG,  "checkForUpdate REQUEST FAILED.");
	}

	public void onStop() {
		// Unregistering keeps events from reaching a stopped screen; the address saved here is
		// read again in onStart.
		super.onStop();
		Log.v(TAG, "onStop");
		netServiceManager.unregisterListener(this);
		if (last_device_address != null) appPrefs.storeString("last_device_address", last_device_address);
	}
  
	public void onDestroy() {
		// The network manager is destroyed and terminating is set, so late dialogs are refused.
		// The poll callback is removed before device is nulled, so the poll never runs against a
		// null device.
		Log.v(TAG, "onDestroy");
		synchronized (_instance) {
			if (_instance == this) _instance = null;
		}
		if (netServiceManager != null) netServiceManager.destroy();
		terminating = true;
		handler.removeCallbacks(updateUIStatusTask);
		device = null;
		super.onDestroy();
		Log.d(TAG, "onDestroy finished");
	}
  
	
	/**
	 * Returns null while terminating. On the lost-connection dialog Reconnect calls reconnect on
	 * the manager; on the no-connection dialog it opens the device browser. Close cancels either
	 * dialog.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Log.v(TAG, "onCreateDialog " + id);
		if (terminating)
            return null;
		switch (id) {
		case DIALOG_CONNECTION_ERROR_ID:
			break;
		case DIALOG_CONNECTION_LOST_ID:
			Log.d(TAG, "DIALOG Connection Lost. START");
			try {
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
				builder1.setMessage(R.string.dialog_connection_lost)
					.setCancelable(false)
					.setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							netServiceManager.reconnect();
						}
					})
					.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				dialog = builder1.create();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			Log.d(TAG, "DIALOG Connection Lost.");
			break;
		case DIALOG_NO_CONNECTION_ID:
			Log.d(TAG, "DIALOG No Connection. START");
			try {
				AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setMessage(R.string.dialog_no_connection)
					.setCancelable(false)
					.setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							browseNetDevices();
						}
					})
					.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				dialog = builder2.create();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			break;
		default: 
			dialog = null;
			break;
		}
		return dialog;
	}
  
	public boolean onCreateOptionsMenu(Menu menu) {
		// If inflating fails the method returns false, and no menu is shown.
		boolean result = super.onCreateOptionsMenu(menu);
		try {
			this.getMenuInflater().inflate(R.menu.main_options, menu);
			result = true;
		} catch (Exception e) {
			Log.e(TAG, "ERROR: " + e.getMessage());
			result = false;
		}
		return result;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.d(TAG, "onPrepareOptionsMenu");
		// The test entry shows only when test_mode is on.
		MenuItem itemTest = menu.findItem(R.id.item5);
		if (appPrefs.test_mode) itemTest.setVisible(true);
		else itemTest.setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Items 1 to 5 open settings, the device browser, about, help and the test screen. Other ids
	 * go to the superclass, and its result is returned.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.item1:
			Log.d(TAG, "Options Menu - Settings");
			try {
				Intent myIntent = new Intent(this, PrefsActivity.class);
				this.startActivity(myIntent);
			} catch (Exception e) {
				Log.e(TAG, "error: " + e.toString());
			}
			break;
		case R.id.item2:
			Log.d(TAG, "Options Menu - Device Browser");
			browseNetDevices();
			break;
		case R.id.item3:
			Log.d(TAG, "Options Menu - About");
			try {
				// The network status is refreshed before the about screen opens.
				netServiceManager.updateNetStatus();
				Intent myIntent = new Intent(this, AboutActivity.class);
				this.startActivity(myIntent);
			} catch (Exception e) {
				Log.d(TAG, "Error: " + e.toString());
			}
			break;
		case R.id.item4:
			Log.d(TAG, "Options Menu - Help");
			try {
				Intent myIntent = new Intent(this, HelpActivity.class);
				this.startActivity(myIntent);
			} catch (Exception e) {
				Log.d(TAG, "error: " + e.toString());
			}
			break;
			case R.id.item5:
				{
					Intent myIntent = new Intent(this, TestActivity.class);
					this.startActivity(myIntent);
				}
				break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
  
  
	/**
	 * Passes the last address as a hint; the chosen device comes back through onActivityResult
	 * under ACTIVITY_DEVICEBROWSER_ID.
	 */
	public void browseNetDevices() {
		Log.d(TAG, "browseNetDevices()");
		Intent deviceBrowserIntent = new Intent(this, DeviceBrowserActivity.class);
		deviceBrowserIntent.putExtra("last_device_address", last_device_address);
		startActivityForResult(deviceBrowserIntent, ACTIVITY_DEVICEBROWSER_ID);
	}

	public void openListDialog(String data) {
		Intent genericListDialogIntent = new Intent(this, GenericListActivity.class);
		genericListDialogIntent.putExtra("list_data", data);
		this.startActivity(genericListDialogIntent);
	} 

	/**
	 * The two flags start the dialog in a separate task each time it is called.
	 */
	public void openDialog(String data){
		Intent intent = new Intent(getApplicationContext(), GenericDialogActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		intent.putExtra("dialog_data", data);
		this.startActivity(intent);
	}
	
	public void openValueDialog(String data) {
		Intent genericValueDialogIntent = new Intent(this, GenericValueActivity.class);
		genericValueDialogIntent.putExtra("value_data", data);
		startActivityForResult(genericValueDialogIntent, ACTIVITY_GENERICVALUE_ID);
	}

	public void openProgressDialog(String data) {
		Intent intent = new Intent(this, GenericProgressActivity.class);
		intent.putExtra("value_data", data);
		startActivityForResult(intent, ACTIVITY_GENERICPROGRESS_ID);
	}

	public void openStringDialog(String data) {
		Intent intent = new Intent(this, GenericStringActivity.class);
		intent.putExtra("value_data", data);
		startActivityForResult(intent, ACTIVITY_GENERICSTRING_ID);
	}

	private Runnable updateUIStatusTask = new Runnable() {
		public void run() {
			// Taken at the start of the pass, so the next pass is scheduled 100 ms after this one
			// began, not after it ended.
			long now = SystemClock.uptimeMillis();

			// Labels are rewritten on every pass while connected; with no connection they show
			// placeholders instead.
			if (device.isConnected) {
				String cur_play_song = "";
				// The number prefix appears only for positive song numbers. Example: 5 and "Title"
				// give "#5 Title"; 0 gives just "Title".
				if (device.currentSongNum > 0)
					cur_play_song =  "#" + device.currentSongNum + " ";
				cur_play_song += device.currentSongTitle;

				lbTime.setText(device.currentSongTime);
				lbSong.setText(cur_play_song);
				lbArtist.setText(device.currentSongArtist);		

				// The flag is cleared before the values are read, so a change that arrives meanwhile
				// sets it again and is shown on the next pass.
				boolean update = device.needUIUpdate;
				if (update) device.needUIUpdate = false;

				// The slider is inverted and scaled to 0–100 with integer division. Example: max
				// 40, volume 10 gives (40−10)*100/40 = 75. Full volume gives 0.
				int volume_slider = (device.volumeMasterMax - device.volumeMaster) * 100 / device.volumeMasterMax;
				int accompaniment_slider = (device.volumeAccompanimentMax - device.volumeAccompaniment) * 100 / device.volumeAccompanimentMax;
			
				// Icons, text colours and sliders are redrawn only on passes where the flag was
				// set, not every 100 ms.
				if (update) {
					if (device.shuffleStatus == 1) {
						btnShuffle.setImageResource(R.drawable.icon_shuffle_1);
					} else  btnShuffle.setImageResource(R.drawable.icon_shuffle);

					// A repeat value outside 0–2 leaves the icon as it was.
					switch (device.repeatStatus) {
					case 0: btnRepeat.setImageResource(R.drawable.icon_repeat); break;
					case 1: btnRepeat.setImageResource(R.drawable.icon_repeat_1); break;
					case 2: btnRepeat.setImageResource(R.drawable.icon_repeat_2); break;
					}

					switch (device.playbackStatus) {
					case PLAYBACK_PLAYING:
						btnPlay.setImageResource(R.drawable.icon_play_1);
						btnPause.setImageResource(R.drawable.icon_pause);
						btnStop.setImageResource(R.drawable.icon_stop);
						break;
					case PLAYBACK_PAUSED:
						btnPlay.setImageResource(R.drawable.icon_play);
						btnPause.setImageResource(R.drawable.icon_pause_1);
						btnStop.setImageResource(R.drawable.icon_stop);
						break;
					case PLAYBACK_STOPPED:
						btnPlay.setImageResource(R.drawable.icon_play);
						btnPause.setImageResource(R.drawable.icon_pause);
						btnStop.setImageResource(R.drawable.icon_stop_1);
						break;
					}

					int normal_color = getResources().getColor(R.color.text_color);
					int active_color = getResources().getColor(R.color.text_active_color);		
					// Expression indexes 0, 1 and 2 match the values setPlaybackExpression gets
					// from the Soft, Medium and Deep buttons.
					switch (device.playbackExpression) {
						case 0:
							btnPlaySoft.setTextColor(active_color);
							btnPlayMedium.setTextColor(normal_color);
							btnPlayDeep.setTextColor(normal_color);
							break;
						case 1:
							btnPlaySoft.setTextColor(normal_color);
							btnPlayMedium.setTextColor(active_color);
							btnPlayDeep.setTextColor(normal_color);
							break;
						case 2:
							btnPlaySoft.setTextColor(normal_color);
							btnPlayMedium.setTextColor(normal_color);
							btnPlayDeep.setTextColor(active_color);
							break;
					}
					
					sliderVolume.setProgress(volume_slider);			// not from user, so onProgressChanged() sends no command
					sliderAccompaniment.setProgress(accompaniment_slider);
				}
			}
			else {
				lbTime.setText("-:--");
				lbSong.setText(R.string.no_connection);
				lbArtist.setText("");
			}
			
			// make sure we check the status again in 100 ms
			handler.postAtTime(this, now + 100);
		}
	};
  
	public void onClick(View v) {
		// Most buttons only queue a command; key codes go as strings in the order queued. Sources
		// and Playlist only request a refresh, and their screens open later from
		// onNetServiceEvent.
		switch (v.getId()) {
		case R.id.btnPlay:
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_PLAY, null);	
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_PLAY, null);
			break;
		case R.id.btnStop:
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_STOP, null);		
			break;

		case R.id.btnSources:
			Log.d(TAG, "Show sources list");
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_REFRESH_SOURCES, null);
			// The sources screen opens when MSG_SOURCES_READY arrives while this is still pending.
			pendingUserAction = UserAction.ACT_SOURCES;
			break;
		case R.id.btnPlaylist:
			Log.d(TAG, "Show playlist");
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_REFRESH_ALBUM, null);
			pendingUserAction = UserAction.ACT_PLAYLIST;

			break;
		case R.id.btnOptions:
			Log.d(TAG, "Show player options");
			frameOptions.setVisibility(View.VISIBLE);
			break;
		case R.id.btnMenu:
			// The exit press is queued before the menu command, so the device gets them in that
			// order.
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_PRESS_EXIT, null);
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_OPEN_MENU, null);
			break;
		case R.id.frameOptions:
			frameOptions.setVisibility(View.GONE);
			break;
		case R.id.btnRecord:
			Log.d(TAG, "Record");
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_KEYPRESS, "29");	
			break;
		case R.id.btnLock:
			Log.d(TAG, "Lock");
			frameOptions.setVisibility(View.GONE);
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_KEYPRESS, "50");	
			break;
		case R.id.btnEject:
			Log.d(TAG, "Eject CD.");
			frameOptions.setVisibility(View.GONE);
			// Eject queues two keypresses, in this order.
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_KEYPRESS, "11");
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_KEYPRESS, "30");
			break;
		case R.id.btnPlayMedium:
			setPlaybackExpression(1);	// Medium
			break;
		case R.id.btnPlaySoft:
			setPlaybackExpression(0);	// Soft
			break;
		case R.id.btnPlayDeep:
			setPlaybackExpression(2);	// Deep
			break;
		case R.id.btnPrev:
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_PREV_SONG, null);		
			break;
		case R.id.btnPause:
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_PAUSE, null);	
			break;
		case R.id.btnNext:
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_NEXT_SONG, null);	
			break;
		case R.id.btnRepeat:
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_KEYPRESS, "24");	
			break;
		case R.id.btnShuffle:
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_KEYPRESS, "23");
			break;
		}
	}
  
	void setPlaybackExpression(int expression) {
		// Difference of current minus target. Positive queues that many "64" presses, negative
		// that many "−63" style "63" presses, zero queues none. Example: current 2, target 0 gives
		// 2, so two "64" presses.
		int exp_difference = device.playbackExpression - expression;  
		
		Log.d(TAG, "Set playback expression from " + device.playbackExpression + " to " + expression);

		// one keypress per step; the cases fall through for two steps
		switch (exp_difference) {
		// No break, so a step of 2 falls into case 1 and queues a second press.
		case 2:
			// Softer
				netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_KEYPRESS, "64");
		case 1:
			// Softer
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_KEYPRESS, "64");
			break;
		// Falls into case −1 in the same way, giving two presses.
		case -2:
			// Deeper
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_KEYPRESS, "63");
		case -1:
			// Deeper
			netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_KEYPRESS, "63");
			break;
		}
	}
  
	@Override
	public void onProgressChanged(SeekBar slider, int pos, boolean fromUser) {
		if (fromUser) {
			if (slider.getId() == R.id.sliderVolume) {
				int volume = (100 - pos) * device.volumeMasterMax / 100;
				Log.d(TAG,  "Volume SeekBar Changed: " + pos + " vol:" + volume);
				netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_SET_VOLUME_MASTER, Integer.toString(volume));
			} 
			if (slider.getId() == R.id.sliderAccompaniment) {
				int volume = (100 - pos) * device.volumeAccompanimentMax / 100;
				Log.d(TAG,  "Accompaniment SeekBar Changed: " + pos + " vol:" + volume);
				netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_SET_VOLUME_ACCOMP, Integer.toString(volume));			
			}
		}
	}

	/**
	 * Left empty, so a command is queued on every progress change during a drag rather than once
	 * on release.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
  
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onNetServiceEvent(NetServiceManager nsm, int event, Object arg) {
		Log.d(TAG, "onNetServiceEvent what:" + event);
		if (event == NetServiceManager.EVENT_SESSION_INIT_ERROR) {
			NetServiceManager.ConnectionInitiatorThread cit = (NetServiceManager.ConnectionInitiatorThread) arg;
			// For a non-test attempt that failed with no session open, the browser opens only when
			// the failed host is the last saved address. So a failed automatic reconnect lets the
			// user pick another device.
			if (cit != null && cit.isTest() == false && netServiceManager.getSession() == null) {
				Log.w(TAG, "EVENT_SESSION_ERROR host:" + cit.getHostAddress().getHostAddress());
				if (last_device_address != null && last_device_address.equals(cit.getHostAddress().getHostAddress())) {
					browseNetDevices();
				}
			}
		}
		if (event == NetServiceManager.EVENT_SESSION_OPENED) {
			Log.i(TAG, "EVENT_SESSION_OPENED");
			// Remembers the address of the opened session; onStop persists it.
			last_device_address = nsm.getSessionAddress();
		}
		if (event == NetServiceManager.EVENT_SESSION_CLOSED) {
			Log.i(TAG, "EVENT_SESSION_CLOSED");
		}
		if (event == NetServiceManager.EVENT_SESSION_STATUS_UI_LIST_OPENED) {
			Log.d(TAG, "EVENT_SESSION_STATUS_UI_LIST_OPENED");
			openListDialog((String) arg);
		}
		if (event == FcdSessionThread.MSG_SOURCES_READY) {
			Log.d(TAG, "Handler handleMessage: MSG_SOURCES_READY");
			// The wait dialog is dismissed whenever sources arrive, whether or not the user asked
			// for them.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (pendingUserAction == UserAction.ACT_SOURCES) {
				Intent sourcesIntent = new Intent(_instance, SourcesListActivity.class);
				_instance.startActivityForResult(sourcesIntent, ACTIVITY_SOURCES_ID);
				// Cleared after launching, so a later refresh does not open the screen again.
				pendingUserAction = UserAction.ACT_NONE;
			}
		}
		if (event == FcdSessionThread.MSG_ALBUM_READY) {
			Log.d(TAG, "Handler handleMessage: MSG_ALBUM_READY");
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (pendingUserAction == UserAction.ACT_PLAYLIST) {
				Intent playlistIntent = new Intent(_instance, PlaylistActivity.class);
				_instance.startActivityForResult(playlistIntent, ACTIVITY_PLAYLIST_ID);
				pendingUserAction = UserAction.ACT_NONE;
			}
		}
		if (event == FcdSessionThread.MSG_WAIT_FOR_DATA) {
			Log.d(TAG, "Handler handleMessage: MSG_WAIT_FOR_DATA");
			if (progressDialog != null) {
				// Shown without a check for whether it is already showing.
				progressDialog.show();
			}
		}
	}
 
	/**
	 * Maps the close reason to a dialog id. Codes other than no-connection and lost-connection use
	 * the connection-error id.
	 */
	public void onNetServiceClose(FcdSessionThread.NetErrorCode errCode) {
		switch (errCode) {
		case DEVICE_NO_CONNECTION:
			showDialog(DIALOG_NO_CONNECTION_ID);
			break;
		case DEVICE_LOST_CONNECTION:
			showDialog(DIALOG_CONNECTION_LOST_ID);
			break;
		default:
			showDialog(DIALOG_CONNECTION_ERROR_ID);
			break;
		}
		// Cleared so a list requested before the session closed does not open on a later ready
		// event.
		pendingUserAction = UserAction.ACT_NONE;
	}

}
