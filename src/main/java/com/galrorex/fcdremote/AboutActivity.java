/*
 * Fills one text view in onCreate from the shared NetworkStatus, so the info is a snapshot taken
 * when the screen opens and does not follow later changes. The button hands over to
 * MyApplication.sendACRAReport.
 */
package com.galrorex.fcdremote;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.net.InetAddress;

/**
 * Shows the network info that NetServiceManager.updateNetStatus put into NetworkStatus, and sends
 * a crash report on demand.
 */
public class AboutActivity extends Activity implements View.OnClickListener {

	TextView txtNetworkInfo;
	Button btnACRA;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		txtNetworkInfo = (TextView) findViewById(R.id.txtNetworkInfo);
		btnACRA = (Button) findViewById(R.id.btnACRA);
		btnACRA.setOnClickListener(this);

		NetworkStatus net = NetworkStatus.getInstance();
		// Sent and received each add the command and the status byte counters.
		txtNetworkInfo.setText("Wi-Fi: " + (net.wifi_enabled ? "on" : "off")
				+ "\nSSID: " + net.SSID
				+ "\nThis phone: " + address(net.control_ip)
				+ "\nDevice: " + address(net.device_ip)
				+ "\nSent: " + (net.txCmdBytes + net.txStatusBytes) + " bytes"
				+ "\nReceived: " + (net.rxCmdBytes + net.rxStatusBytes) + " bytes");
	}

	private static String address(InetAddress addr) {
		// A missing address shows as "-" instead of failing on null.
		return addr != null ? addr.getHostAddress() : "-";
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btnACRA) MyApplication.sendACRAReport();
	}
}
