/*
 * Runs the screens the device itself opens on the phone against an FcdDevice. Each test connects,
 * has the device send a status line (guilist, guidialrespond, guidialstring, guidialvalue or
 * guidialprogress), then checks the screen the main activity starts and the commands its buttons,
 * taps and slider send back. opened sends a status line and waits for the resulting start, so a
 * test must call startConnected before it. Command order is checked by looking at the neighbouring
 * entry in the device's command log.
 */
package com.galrorex.fcdremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.Test;

/** The lists and dialogs that the device opens on the phone. */
public class DeviceDialogJobsTest extends RemoteTestBase {


	/** The screen that the main screen opens for the device's status line. */
	<T extends Activity> T opened(String statusLine, Class<T> type) throws Exception {
		// Taken once so that the polling lambda and nextActivity use the same activity; a null
		// status line only waits for a start that something else has already caused, as the menu
		// button does in the list test.
		final CDP2RemoteMainActivity activity = main.get();
		if (statusLine != null) device.status(statusLine);
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return nextActivity(activity, type);
	}

	@Test
	public void deviceListSelectsGoesBackRefreshesAndCloses() throws Exception {
		startConnected();
		main.get().findViewById(R.id.btnMenu).performClick();
		GenericListActivity list = opened(null, GenericListActivity.class);
		main.pause().stop();
		ListView items = (ListView) list.findViewById(R.id.itemList);
		assertEquals("Menu", text(list, R.id.lbMenu));
		assertEquals(5, items.getAdapter().getCount());
		assertEquals("Volume limit", items.getAdapter().getItem(0).toString());

		// A new guilist line updates the list that is already open, through the same list object:
		// the title becomes Sound and two items remain.
		device.status("guilist=-2:Sound,7:Bass,8:Treble [dflt],9:Balance,");
		waitUntil(() -> text(list, R.id.lbMenu).equals("Sound"));
		assertEquals(2, items.getAdapter().getCount());
		shadowOf(items).performItemClick(1);
		expectCommand("lsl 9");
		// The tap must log lsl 9 followed directly by sks 16.
		assertEquals("sks 16", device.commands().get(device.commands().indexOf("lsl 9") + 1));

		list.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(list.isFinishing());
		// The back key does not finish the list at once, so the test waits for it to close.
		waitUntil(() -> list.isFinishing());
		// There are two sks 11 in total: the menu button sends one just before sks 5, as
		// menuButtonOpensTheDeviceMenu checks, and the back key sends the other.
		assertEquals(2, java.util.Collections.frequency(device.commands(), "sks 11"));
	}

	@Test
	public void deviceQuestionSendsTheChosenButton() throws Exception {
		startConnected();
		GenericDialogActivity question = opened("guidialrespond=3:Turn the demo mode on?,1:Yes,0:No,", GenericDialogActivity.class);
		assertEquals("Turn the demo mode on?", text(question, R.id.textMsg));
		LinearLayout buttons = (LinearLayout) question.findViewById(R.id.linearLayout1);
		assertEquals(2, buttons.getChildCount());
		assertEquals("No", ((Button) buttons.getChildAt(1)).getText().toString());
		// Button 0 is Yes, which carries the code 1 in the line, so lsl 1 is expected.
		buttons.getChildAt(0).performClick();
		assertTrue(question.isFinishing());
		expectCommand("lsl 1");

		GenericDialogActivity message = opened("guidialrespond=5:Firmware is up to date,", GenericDialogActivity.class);
		buttons = (LinearLayout) message.findViewById(R.id.linearLayout1);
		assertEquals(1, buttons.getChildCount());
		// A line that holds only a message gets a single Close button from the app, and that
		// button answers lsl -1.
		assertEquals(message.getString(R.string.close), ((Button) buttons.getChildAt(0)).getText().toString());
		buttons.getChildAt(0).performClick();
		expectCommand("lsl -1");
	}

	@Test
	public void deviceTextEntryAcceptsOrCancels() throws Exception {
		startConnected();
		GenericStringActivity entry = opened("guidialstring=2:Device name,0:FCD Player,", GenericStringActivity.class);
		assertEquals("Device name", text(entry, R.id.textLabel));
		EditText edit = (EditText) entry.findViewById(R.id.editText);
		assertEquals("FCD Player", edit.getText().toString());
		edit.setText("Piano room");
		entry.findViewById(R.id.btnAccept).performClick();
		expectCommand("sks 16");
		// The accepted text goes out as lsl plus the typed words, directly before sks 16.
		assertEquals("lsl Piano room", device.commands().get(device.commands().indexOf("sks 16") - 1));

		entry = opened("guidialstring=2:Device name,0:Piano room,", GenericStringActivity.class);
		entry.findViewById(R.id.btnCancel).performClick();
		assertTrue(entry.isFinishing());
		expectCommand("sks 11");
	}

	@Test
	public void deviceValueFollowsTheSliderOrCancels() throws Exception {
		startConnected();
		GenericValueActivity value = opened("guidialvalue=1:Volume limit,0:20,0:0,0:30,", GenericValueActivity.class);
		assertEquals("Volume limit", text(value, R.id.lbTitle));
		assertEquals("20", text(value, R.id.lbValue));
		SeekBar slider = (SeekBar) value.findViewById(R.id.valueSlider);
		// With value 20 and the later fields 0 and 30, the slider is expected at 66, which is 20
		// of 30 as a whole percentage; moving it to 50 as the user is expected to send and show
		// 15, half of 30.
		assertEquals(66, slider.getProgress());
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 50, true);
		expectCommand("lsl 15");
		assertEquals("15", text(value, R.id.lbValue));
		value.findViewById(R.id.btnCancel).performClick();
		assertTrue(value.isFinishing());
		expectCommand("sks 11");
	}

	@Test
	public void deviceProgressOpensUpdatesCancelsAndCloses() throws Exception {
		startConnected();
		final GenericProgressActivity progress = opened("guidialprogress=4:Updating firmware,0:0,", GenericProgressActivity.class);
		assertEquals("Updating firmware", text(progress, R.id.lbTitle));
		final ProgressBar bar = (ProgressBar) progress.findViewById(R.id.progressBar);
		device.status("guidialprogress=4:Updating firmware,0:50,");
		waitUntil(() -> bar.getProgress() == 50);
		progress.findViewById(R.id.btnCancel).performClick();
		assertTrue(progress.isFinishing());
		expectCommand("sks 11");
		// Clearing the static _instance means the next progress line starts with no progress
		// screen open, as in a fresh process.
		GenericProgressActivity._instance = null;

		final GenericProgressActivity again = opened("guidialprogress=4:Updating firmware,0:0,", GenericProgressActivity.class);
		// guidialmainscr closes the progress screen that is still open.
		device.status("guidialmainscr=");
		waitUntil(() -> again.isFinishing());
	}
}
