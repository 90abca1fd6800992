/*
 * Checks the connected remote end to end against an FcdDevice. It covers the session set up from a
 * browser choice or from a stored address, status lines turned into labels, icons and slider
 * positions, and buttons and sliders turned into device commands. It also covers the sources and
 * playlist screens and the dialogs for a lost or missing connection. Most tests call
 * startConnected, then wait on the device's command log through expectCommand or count. One test
 * uses its own server sockets instead, to send exact answers and read each command line by line.
 */
package com.galrorex.fcdremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

/** The session, a lost connection, and the remote control of the main and test screens. */
public class RemoteJobsTest extends RemoteTestBase {


	/**
	 * Compares the resource id that Robolectric recorded when the drawable was created, so a test
	 * can tell icon_play from icon_play_1.
	 */
	static int icon(android.app.Activity a, int id) {
		return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	int count(String command) {
		return Collections.frequency(device.commands(), command);
	}

	void click(int id) {
		main.get().findViewById(id).performClick();
	}

	@Test
	public void aChosenDeviceGetsASessionThatIsRememberedAndPinged() throws Exception {
		device = new stubs.FcdDevice("Test FCD");
		device.start();
		startBehindLicence();
		// The restart leads the main screen to start the device browser for a result, which the
		// test answers with the chosen device's name and address.
		main.pause().stop().restart().resume();
		ShadowActivity.IntentForResult browser = shadowOf(main.get()).getNextStartedActivityForResult();
		Intent chosen = new Intent(browser.intent).putExtra("dev_name", "Test FCD").putExtra("dev_addr", "127.0.0.1");
		shadowOf(main.get()).receiveResult(browser.intent, android.app.Activity.RESULT_OK, chosen);
		expectCommand("rid AndroidV01");
		// Allows more than the default 15 s for the ping to arrive.
		waitUntil(() -> device.commands().contains("ping"), 20000);
		main.pause().stop();
		AppPreferences prefs = AppPreferences.getInstance(app);
		// Rereads the stored values, so the address saved on connect can be checked.
		prefs.updateValues();
		assertEquals("127.0.0.1", prefs.last_device_address);
		// Resumed again so that tearDownApp can pause, stop and destroy the activity.
		main.start().resume();
	}

	@Test
	public void statusLinesDriveTheDisplay() throws Exception {
		final CDP2RemoteMainActivity activity = startConnected();
		for (String line : new String[] {"songtime=1:23", "song_no=2", "playstat=playing", "repeat=2", "shuffle=1", "play_express=2", "vol_master=6", "vol_acc=30"}) {
			device.status(line);
		}
		final SeekBar volume = (SeekBar) activity.findViewById(R.id.sliderVolume);
		final SeekBar accompaniment = (SeekBar) activity.findViewById(R.id.sliderAccompaniment);
		// The expected slider positions are 80 for vol_master 6 and 0 for vol_acc 30.
		waitUntil(() -> text(activity, R.id.lbTime).equals("1:23") && volume.getProgress() == 80 && accompaniment.getProgress() == 0);
		// song_no 2 is shown with the title and artist of row 1 of the device's playlist, as
		// playlistIsListedAndATapSelectsASong also shows.
		assertEquals("#2 Clair de lune", text(activity, R.id.lbSong));
		assertEquals("Debussy", text(activity, R.id.lbArtist));
		// While playing, play has its _1 icon and pause and stop keep their plain ones; repeat 2,
		// shuffle 1 and play_express 2 pick icon_repeat_2, icon_shuffle_1 and the deep button's
		// active colour.
		assertEquals(R.drawable.icon_play_1, icon(activity, R.id.btnPlay));
		assertEquals(R.drawable.icon_pause, icon(activity, R.id.btnPause));
		assertEquals(R.drawable.icon_stop, icon(activity, R.id.btnStop));
		assertEquals(R.drawable.icon_repeat_2, icon(activity, R.id.btnRepeat));
		int active = activity.getResources().getColor(R.color.text_active_color);
		assertEquals(active, ((Button) activity.findViewById(R.id.btnPlayDeep)).getCurrentTextColor());
		assertFalse(active == ((Button) activity.findViewById(R.id.btnPlaySoft)).getCurrentTextColor());
		assertEquals(R.drawable.icon_shuffle_1, icon(activity, R.id.btnShuffle));

		device.status("playstat=stopped");
		// After playstat=stopped, the lit icon moves from play to stop.
		waitUntil(() -> icon(activity, R.id.btnStop) == R.drawable.icon_stop_1);
		assertEquals(R.drawable.icon_play, icon(activity, R.id.btnPlay));
	}

	@Test
	public void statusKeysIgnoreCaseAndABadValueSpoilsOnlyItsLine() throws Exception {
		startConnected();
		// REPEAT in capitals still sets repeatStatus, vol_master=loud leaves volumeMaster at 20,
		// and the unknown key is passed over. shuffle=1, sent after all of them, must still take
		// effect.
		for (String line : new String[] {"REPEAT=1", "vol_master=loud", "no_such_key=5", "shuffle=1"}) {
			device.status(line);
		}
		// shuffle is the last line sent, so once it is applied the earlier lines have been
		// handled.
		waitUntil(() -> DeviceStatus.getInstance().shuffleStatus == 1);
		assertEquals(1, DeviceStatus.getInstance().repeatStatus);
		assertEquals(20, DeviceStatus.getInstance().volumeMaster);
	}

	@Test
	public void transportButtonsReachTheDevice() throws Exception {
		startConnected();
		int[] buttons = {R.id.btnPlay, R.id.btnPause, R.id.btnStop, R.id.btnPrev, R.id.btnNext, R.id.btnRepeat, R.id.btnShuffle};
		for (int id : buttons) click(id);
		// Same order as the buttons above, so repeat is expected to send sks 24 and shuffle sks
		// 23.
		for (String command : new String[] {"doplay", "dopause", "dostop", "dosongprev", "dosongnext", "sks 24", "sks 23"}) {
			expectCommand(command);
		}
	}

	@Test
	public void slidersSendScaledVolumes() throws Exception {
		CDP2RemoteMainActivity activity = startConnected();
		SeekBar volume = (SeekBar) activity.findViewById(R.id.sliderVolume);
		SeekBar accompaniment = (SeekBar) activity.findViewById(R.id.sliderAccompaniment);
		shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 75, true);
		shadowOf(accompaniment).getOnSeekBarChangeListener().onProgressChanged(accompaniment, 40, true);
		// A user move to 75 must send smv 7, and a move to 40 on the accompaniment slider must
		// send sav 18.
		expectCommand("smv 7");
		expectCommand("sav 18");
		// The device's own level on the slider is not sent back.
		shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 10, false);
		// The real sleep gives the network threads time to send anything queued before the log is
		// checked.
		Thread.sleep(100);
		idle();
		assertFalse(device.commands().contains("smv 27"));
	}

	@Test
	public void expressionMovesOneKeyPerStep() throws Exception {
		CDP2RemoteMainActivity activity = startConnected();
		// The device starts at expression 1, the medium button.
		waitUntil(() -> DeviceStatus.getInstance().playbackExpression == 1);
		// Pressing the button that is already lit sends nothing, as the single sks 64 checked at
		// the end shows.
		click(R.id.btnPlayMedium);
		click(R.id.btnPlaySoft);
		expectCommand("sks 64");
		waitUntil(() -> DeviceStatus.getInstance().playbackExpression == 0);
		// Soft to deep is two steps, so sks 63 is sent twice; sks 64 is the one step the other
		// way.
		click(R.id.btnPlayDeep);
		waitUntil(() -> count("sks 63") == 2);
		waitUntil(() -> DeviceStatus.getInstance().playbackExpression == 2);
		assertEquals(1, count("sks 64"));
	}

	@Test
	public void optionsPanelShowsHidesAndSendsItsKeys() throws Exception {
		CDP2RemoteMainActivity activity = startConnected();
		View panel = activity.findViewById(R.id.frameOptions);
		assertEquals(View.GONE, panel.getVisibility());
		click(R.id.btnOptions);
		assertEquals(View.VISIBLE, panel.getVisibility());
		click(R.id.btnRecord);
		click(R.id.btnEject);
		// Choosing an option hides the panel, and so does a tap on the shown panel itself.
		assertEquals(View.GONE, panel.getVisibility());
		click(R.id.btnOptions);
		click(R.id.btnLock);
		assertEquals(View.GONE, panel.getVisibility());
		click(R.id.btnOptions);
		panel.performClick();
		assertEquals(View.GONE, panel.getVisibility());
		expectCommand("sks 50");
		java.util.List<String> keys = new java.util.ArrayList<String>(device.commands());
		// Keeps only the key commands, which must be exactly these four, in this order.
		keys.removeIf(c -> !c.startsWith("sks"));
		assertEquals("[sks 29, sks 11, sks 30, sks 50]", keys.toString());
	}

	@Test
	public void menuButtonOpensTheDeviceMenu() throws Exception {
		startConnected();
		click(R.id.btnMenu);
		expectCommand("sks 5");
		// sks 11 must come directly before sks 5.
		assertEquals("sks 11", device.commands().get(device.commands().indexOf("sks 5") - 1));
	}

	@Test
	public void sourcesAreListedAndATapSelectsOne() throws Exception {
		CDP2RemoteMainActivity activity = startConnected();
		click(R.id.btnSources);
		expectCommand("gcl");
		// The latest dialog right after the click is the one shown while gcl is answered; it must
		// be gone by the time the list screen has started.
		Dialog wait = ShadowDialog.getLatestDialog();
		waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		assertFalse(wait.isShowing());
		SourcesListActivity sources = nextActivity(activity, SourcesListActivity.class);
		ListView list = (ListView) sources.findViewById(R.id.sourcesList);
		// The device's answer gives five sources: item 0 is in the Albums group, item 2 has an
		// empty group and item 4 is the quick-record source.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Albums", ((DeviceStatus.SourceInfo) list.getAdapter().getItem(0)).groupname);
		assertEquals(DeviceStatus.SOURCE_TYPE.SOURCE_TYPE_QUICKRECORD, ((DeviceStatus.SourceInfo) list.getAdapter().getItem(4)).type);
		assertEquals("", ((DeviceStatus.SourceInfo) list.getAdapter().getItem(2)).groupname);
		shadowOf(list).performItemClick(2);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Hands the list's result to the main screen as Android would. Choosing item 2 sends acp
		// CD, then a second gcp, with the one from connecting.
		shadowOf(activity).receiveResult(started.intent, shadowOf(sources).getResultCode(), shadowOf(sources).getResultIntent());
		expectCommand("acp CD");
		waitUntil(() -> count("gcp") == 2);
	}

	@Test
	public void playlistIsListedAndATapSelectsASong() throws Exception {
		CDP2RemoteMainActivity activity = startConnected();
		waitUntil(() -> count("gcp") == 1 && !device.commands().isEmpty());
		click(R.id.btnPlaylist);
		waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		PlaylistActivity playlist = nextActivity(activity, PlaylistActivity.class);
		ListView songs = (ListView) playlist.findViewById(R.id.songList);
		assertEquals(3, songs.getAdapter().getCount());
		// Builds row 1 through the adapter to read its two text views.
		View row = songs.getAdapter().getView(1, null, songs);
		assertEquals("Clair de lune", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
		assertEquals("Debussy", ((TextView) row.findViewById(R.id.textSongInfo)).getText().toString());
		shadowOf(songs).performItemClick(1);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, shadowOf(playlist).getResultCode(), shadowOf(playlist).getResultIntent());
		// Row 1 is song 2, so the selection goes out one-based as acs 2.
		expectCommand("acs 2");
		waitUntil(() -> text(activity, R.id.lbSong).equals("#2 Clair de lune"));
	}

	@Test
	public void aMalformedSourcesAnswerOrALongPlaylistStillOpensItsList() throws Exception {
		// A player of the test's own, which answers what the test writes.
		InetAddress host = InetAddress.getByName("127.0.0.1");
		// Listens on the FcdDevice ports itself, with a backlog of one, before the app connects;
		// no FcdDevice is started in this test.
		ServerSocket cmdServer = new ServerSocket(stubs.FcdDevice.CMD_PORT, 1, host);
		ServerSocket statusServer = new ServerSocket(stubs.FcdDevice.STATUS_PORT, 1, host);
		CDP2RemoteMainActivity activity = startBehindLicence();
		AppPreferences.getInstance(app).storeString("last_device_address", "127.0.0.1");
		// With the address stored, the restart makes the main screen connect, and the two accepts
		// below take that connection.
		main.pause().stop().restart().resume();
		Socket player = cmdServer.accept();
		Socket status = statusServer.accept();
		// Closing the listeners leaves the accepted sockets open.
		cmdServer.close();
		statusServer.close();
		// A readLine that waits more than 5 s fails the test instead of hanging it.
		player.setSoTimeout(5000);
		BufferedReader commands = new BufferedReader(new InputStreamReader(player.getInputStream()));
		OutputStream answers = player.getOutputStream();
		waitUntil(() -> NetServiceManager.getInstance().getSession() != null);
		assertEquals("rid AndroidV01", commands.readLine());

		click(R.id.btnSources);
		assertEquals("gcl", commands.readLine());
		// Lines end in \n\r and the answer ends in 0:OK; despite the group's unquoted DRMID value
		// and the playlist's empty PGRP, one list entry is expected.
		answers.write("type=LIBRARY\n\rGRP=[NA=\"Albums\",DRMID=one,]\n\rPL=[NA=\"Classics\",PGRP=[],SPC=\"CD\"]\n\r0:OK\n\r".getBytes());
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		SourcesListActivity sources = nextActivity(activity, SourcesListActivity.class);
		assertEquals(1, ((ListView) sources.findViewById(R.id.sourcesList)).getAdapter().getCount());

		// Longer than the session's 32767-character buffer.
		click(R.id.btnPlaylist);
		assertEquals("gcp", commands.readLine());
		// Each song line is 125 characters plus its number's digits (792 digits for 1 to 300), so
		// with the 15-character header and the 6-character end the answer is 38313 characters.
		StringBuilder playlist = new StringBuilder("type=PLAYLIST\n\r");
		for (int i = 1; i <= 300; i++) {
			playlist.append("SNG=[TI=\"Song ").append(i).append("\",ATH=\"").append("a".repeat(100)).append("\"]\n\r");
		}
		answers.write((playlist + "0:OK\n\r").getBytes());
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		PlaylistActivity songs = nextActivity(activity, PlaylistActivity.class);
		assertEquals(300, ((ListView) songs.findViewById(R.id.songList)).getAdapter().getCount());
		player.close();
		status.close();
	}

	@Test
	public void lostConnectionOffersAReconnect() throws Exception {
		startConnected();
		device.dropConnections();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.get().getString(R.string.dialog_connection_lost), shadowOf(dialog).getMessage().toString());
		// Waiting for the flag to drop first makes the later isConnected check prove that a new
		// connection was made.
		waitUntil(() -> !DeviceStatus.getInstance().isConnected);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A second rid AndroidV01 marks the new session.
		waitUntil(() -> count("rid AndroidV01") == 2 && DeviceStatus.getInstance().isConnected);
	}

	@Test
	public void noConnectionOffersTheBrowser() throws Exception {
		CDP2RemoteMainActivity activity = startBehindLicence();
		// A pair whose sockets were closed before the session could use them.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Connecting and then closing gives a socket that is already closed; the same socket is
		// passed for both of the session's sockets.
		Socket closed = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		closed.close();
		server.close();
		FcdSessionThread session = new FcdSessionThread(closed, closed);
		// Posts the session's messages to the main looper, where idle and waitUntil run them.
		session.setHandler(new Handler(Looper.getMainLooper()));
		session.start();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dialog_no_connection), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The dialog's positive button must start the device browser for a result.
		assertEquals(DeviceBrowserActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void testScreenIsInTheMenuOnlyInTestModeAndSendsPlayAndStop() throws Exception {
		CDP2RemoteMainActivity activity = startConnected();
		activity.invalidateOptionsMenu();
		Menu menu = shadowOf(activity).getOptionsMenu();
		activity.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.item5).isVisible());
		AppPreferences.getInstance(app).storeBoolean("test_mode", true);
		// The restart makes the activity read the new test_mode value before the menu is prepared
		// again.
		main.pause().stop().restart().resume();
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.item5).isVisible());

		device.status("playstat=playing");
		// The test screen copies the current playback state, so playing is awaited before the
		// screen is opened.
		waitUntil(() -> DeviceStatus.getInstance().playbackStatus == DeviceStatus.PLAYBACK_STATE.PLAYBACK_PLAYING);
		shadowOf(activity).clickMenuItem(R.id.item5);
		TestActivity test = nextActivity(activity, TestActivity.class);
		assertEquals("1 Moonlight Sonata", text(test, R.id.textSongInfo));
		assertEquals(R.drawable.icon_play_1, icon(test, R.id.btnPlay));
		test.findViewById(R.id.btnStop).performClick();
		test.findViewById(R.id.btnPlay).performClick();
		expectCommand("dostop");
		expectCommand("doplay");
	}
}
