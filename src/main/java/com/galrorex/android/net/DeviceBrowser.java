/*
 * Searches the Wi-Fi network for FCD devices: startDeviceSearch works out the broadcast address
 * from the DHCP info and starts a SearchThread, which sends one probe, collects answers for three
 * seconds and hands each device to the main thread. Every listener event and every change to
 * devices runs on the main thread. A search that has been stopped or replaced delivers nothing
 * more, because each posted task first checks that its thread is still the current search.
 */
package com.galrorex.android.net;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.galrorex.android.log.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds FCD devices on the Wi-Fi network: one UDP probe to the network's broadcast address, then
 * the answers of a few seconds. A device answers "FCD_DEVICE port name". Events and changes of
 * devices happen on the main thread.
 */
public class DeviceBrowser {
	private static final String TAG = "DeviceBrowser";
	public static final int EVENT_DEVICE_FOUND = 2;
	public static final int EVENT_SEARCH_STARTED = 16;
	public static final int EVENT_SEARCH_FINISHED = 17;
	/** The UDP port a device listens on for the probe. */
	public static final int DISCOVERY_PORT = 9001;
	public static final String PROBE = "FCD_DISCOVER";
	public static final String ANSWER = "FCD_DEVICE";
	private static final int SEARCH_TIME_MS = 3000;

	private static DeviceBrowser _instance = null;

	/**
	 * Changed only on the main thread; startDeviceSearch clears it at once, so it is empty as soon
	 * as a new search begins. Each valid answer adds an entry, with no check for a device that
	 * answers twice.
	 */
	public final List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
	private final WifiManager wifiManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private DeviceBrowserListener listener = null;
	/**
	 * The running search, or null; it is set to null before the old thread ends, which is what
	 * makes that thread's later posts do nothing.
	 */
	private SearchThread search = null;

	public interface DeviceBrowserListener {
		void onDeviceBrowserEvent(DeviceBrowser src, int what, Object obj);
	}

	public static class DeviceInfo {
		public final String name;
		public final InetAddress address;
		public final int port;

		DeviceInfo(String name, InetAddress address, int port) {
			this.name = name;
			this.address = address;
			this.port = port;
		}

		@Override
		public String toString() {
			return name + " " + address.getHostAddress() + ":" + port;
		}
	}

	private DeviceBrowser(Context c) {
		wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * The shared browser. After destroy() the next call makes a new one.
	 */
	public static synchronized DeviceBrowser getInstance(Context c) {
		// Only the application context is kept, so the shared browser does not hold on to an
		// activity.
		if (_instance == null) _instance = new DeviceBrowser(c.getApplicationContext());
		return _instance;
	}

	public void setListener(DeviceBrowserListener l) {
		listener = l;
	}

	public void unsetListener(DeviceBrowserListener l) {
		// Clears only a matching listener, so a screen that leaves after another has registered
		// does not remove the newer one.
		if (listener == l) listener = null;
	}

	/**
	 * Clears the list and starts a new search, ending one that is still running. Call it on the
	 * main thread.
	 */
	public void startDeviceSearch() {
		stopSearch();
		devices.clear();
		InetAddress broadcast = null;
		DhcpInfo dhcp = wifiManager.getDhcpInfo();
		if (dhcp != null && dhcp.ipAddress != 0) {
			int bc = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
			// The first octet comes from the low byte; each shift is masked with 0xff, so the sign
			// extension of >> never reaches a byte.
			byte[] bytes = {(byte) (bc & 0xff), (byte) (bc >> 8 & 0xff), (byte) (bc >> 16 & 0xff), (byte) (bc >> 24 & 0xff)};
			try {
				broadcast = InetAddress.getByAddress(bytes);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		if (broadcast == null) {
			Log.w(TAG, "No Wi-Fi address, nothing to search.");
			// Without an address the listener still sees a complete, empty search, started and
			// finished at once.
			notifyListener(EVENT_SEARCH_STARTED, null);
			notifyListener(EVENT_SEARCH_FINISHED, null);
			return;
		}
		try {
			search = new SearchThread(broadcast);
			search.start();
		} catch (IOException e) {
			Log.e(TAG, "Failed creating socket: " + e.getMessage());
		}
	}

	/**
	 * Ends a running search and frees its socket; the next getInstance gives a new browser.
	 */
	public void destroy() {
		stopSearch();
		listener = null;
		synchronized (DeviceBrowser.class) {
			if (_instance == this) _instance = null;
		}
	}

	private void stopSearch() {
		if (search != null) {
			// Closing the socket makes the thread's blocking receive throw, which ends its loop
			// early.
			search.socket.close();
			search = null;
		}
	}

	private void notifyListener(int what, Object obj) {
		if (listener != null) listener.onDeviceBrowserEvent(this, what, obj);
	}

	private class SearchThread extends Thread {
		final InetAddress broadcast;
		final DatagramSocket socket;

		SearchThread(InetAddress broadcast) throws IOException {
			this.broadcast = broadcast;
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			// A receive waits at most 250 ms, so the loop checks its end time at least that often.
			socket.setSoTimeout(250);
			setName("DeviceBrowserSearch");
			setDaemon(true);
		}

		/** Runs r on the main thread while this is still the browser's search. */
		private void post(final Runnable r) {
			handler.post(new Runnable() {
				public void run() {
					if (search == SearchThread.this) r.run();
				}
			});
		}

		@Override
		public void run() {
			post(new Runnable() { public void run() { notifyListener(EVENT_SEARCH_STARTED, null); } });
			try {
				byte[] probe = PROBE.getBytes(StandardCharsets.US_ASCII);
				socket.send(new DatagramPacket(probe, probe.length, broadcast, DISCOVERY_PORT));
				Log.d(TAG, "Probe sent to " + broadcast.getHostAddress());
				long end = System.currentTimeMillis() + SEARCH_TIME_MS;
				byte[] buf = new byte[512];
				while (System.currentTimeMillis() < end) {
					DatagramPacket answer = new DatagramPacket(buf, buf.length);
					try {
						socket.receive(answer);
					} catch (SocketTimeoutException e) {
						continue;
					}
					// Splitting into at most three parts lets the name keep its spaces:
					// "FCD_DEVICE 9001 Living room" gives port 9001 and name "Living room". The
					// text is copied out of the shared buffer before the next receive overwrites
					// it.
					String[] parts = new String(buf, 0, answer.getLength(), StandardCharsets.UTF_8).trim().split(" ", 3);
					// Allowing one to five digits keeps parseInt below int overflow.
					if (parts.length < 3 || !parts[0].equals(ANSWER) || !parts[1].matches("\\d{1,5}")) {
						Log.w(TAG, "Not an FCD device answer from " + answer.getAddress());
						continue;
					}
					final DeviceInfo dev = new DeviceInfo(parts[2], answer.getAddress(), Integer.parseInt(parts[1]));
					Log.i(TAG, "Found " + dev);
					post(new Runnable() {
						public void run() {
							devices.add(dev);
							notifyListener(EVENT_DEVICE_FOUND, dev);
						}
					});
				}
			} catch (Exception e) {
				Log.w(TAG, "Search ended: " + e.getMessage());
			}
			socket.close();
			post(new Runnable() { public void run() { notifyListener(EVENT_SEARCH_FINISHED, null); } });
		}
	}
}
