/*
 * Stand-in for the FCD player device (a device, so it is not rebuilt): a plain replacement that
 * lets FCD Remote run on this machine. It listens on 127.0.0.1 only: TCP 9001 for commands, TCP
 * 9002 for status lines, and UDP 9001 on the loopback broadcast address 127.255.255.255 for the
 * device browser's probe. Written from what the app sends and parses; every line it sends ends
 * with "\n\r".
 *
 * Start by hand: java stubs/FcdDevice.java [name]   (prints each command it receives)
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds the command, status and probe sockets in start(), then runs daemon threads that accept
 * connections, answer discovery probes and, while playing, tick the song time once a second. Each
 * command line is recorded and handled by command() under the object lock, which changes the
 * playback or menu state, pushes the matching key=value lines to all status connections, and
 * answers with any listing lines followed by "0:OK". A new status connection is sent the full
 * state at once. Menu keys and list selections step the screen through list, value, string,
 * respond and progress dialogs and back to main.
 */
public class FcdDevice {
	public static final int CMD_PORT = 9001;
	public static final int STATUS_PORT = 9002;
	static final String EOL = "\n\r";
	static final String MENU = "-2:Menu,1:Volume limit,2:Device name,3:Demo mode,4:Firmware update,5:About,";

	/** Sources: name, group id ("" for none), type; then their songs as title and artist. */
	static final String[][] SOURCES = {
		{"Classics", "1", "INT"}, {"Recital", "1", "INT"}, {"CD", "", "CD"}, {"USB stick", "", "USB"}, {"Quick record", "2", "QR"}};
	static final Map<String, String[][]> SONGS = new LinkedHashMap<String, String[][]>();
	static {
		SONGS.put("Classics", new String[][] {{"Moonlight Sonata", "Beethoven"}, {"Clair de lune", "Debussy"}, {"Gymnopedie No.1", "Satie"}});
		SONGS.put("Recital", new String[][] {{"Prelude in C", "Bach"}, {"Nocturne Op.9 No.2", "Chopin"}});
		SONGS.put("CD", new String[][] {{"Track 1", "Unknown"}, {"Track 2", "Unknown"}});
		SONGS.put("USB stick", new String[][] {{"Song from USB", "Various"}});
		SONGS.put("Quick record", new String[][] {{"Recording 1", "Me"}});
	}

	final String name;
	private final List<String> received = new ArrayList<String>();
	private final List<Socket> clients = new ArrayList<Socket>();
	private final List<OutputStream> statusOut = new ArrayList<OutputStream>();
	private ServerSocket cmdServer, statusServer;
	private DatagramSocket probeSocket, answerSocket;
	private volatile boolean closed = false;
	boolean print = false;

	// Device state
	String source = "Classics";
	int song = 1, seconds = 0, volMaster = 20, volAcc = 15, expression = 1, repeat = 0, shuffle = 0;
	String playstat = "stopped";
	/** The device's own screen: main, list, value, string, respond or progress. */
	String screen = "main";
	String selected = null, deviceName = "FCD Player";
	int volumeLimit = 20;

	public FcdDevice(String name) {
		this.name = name;
	}

	public static void main(String[] args) throws Exception {
		FcdDevice device = new FcdDevice(args.length > 0 ? args[0] : "FCD Player");
		device.print = true;
		device.start();
		System.out.println("FCD device stand-in '" + device.name + "' on 127.0.0.1:" + CMD_PORT + "/" + STATUS_PORT);
		Thread.currentThread().join();
	}

	public void start() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		cmdServer = new ServerSocket();
		cmdServer.setReuseAddress(true);
		cmdServer.bind(new InetSocketAddress(loopback, CMD_PORT));
		statusServer = new ServerSocket();
		statusServer.setReuseAddress(true);
		statusServer.bind(new InetSocketAddress(loopback, STATUS_PORT));
		probeSocket = new DatagramSocket(null);
		probeSocket.setReuseAddress(true);
		probeSocket.bind(new InetSocketAddress(InetAddress.getByName("127.255.255.255"), CMD_PORT));
		// A socket bound to the broadcast address cannot send: answers go out from 127.0.0.1.
		answerSocket = new DatagramSocket(new InetSocketAddress(loopback, 0));
		daemon("accept-cmd", new Runnable() { public void run() { accept(cmdServer, true); } });
		daemon("accept-status", new Runnable() { public void run() { accept(statusServer, false); } });
		daemon("probe", new Runnable() { public void run() { answerProbes(); } });
		daemon("clock", new Runnable() { public void run() { clock(); } });
	}

	/** Closes every connection and stops listening: the device is gone. */
	public void close() {
		closed = true;
		try {
			cmdServer.close();
			statusServer.close();
		} catch (IOException e) {
			// closing anyway
		}
		probeSocket.close();
		answerSocket.close();
		dropConnections();
	}

	/** Closes the open connections; new ones are still accepted. */
	public synchronized void dropConnections() {
		for (Socket s : clients) {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
		clients.clear();
		statusOut.clear();
	}

	/** The commands received so far, in order. */
	public synchronized List<String> commands() {
		return new ArrayList<String>(received);
	}

	/** Waits up to ms for a command to arrive; true when it has. */
	public boolean waitFor(String command, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (commands().contains(command)) return true;
			Thread.sleep(20);
		}
		return commands().contains(command);
	}

	/** Sends one "key=value" line on every status connection. */
	public synchronized void status(String line) {
		byte[] bytes = (line + EOL).getBytes(StandardCharsets.UTF_8);
		for (OutputStream out : new ArrayList<OutputStream>(statusOut)) {
			try {
				out.write(bytes);
				out.flush();
			} catch (IOException e) {
				statusOut.remove(out);
			}
		}
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, "FcdDevice-" + name);
		t.setDaemon(true);
		t.start();
	}

	private void accept(ServerSocket server, final boolean commands) {
		while (!closed) {
			try {
				final Socket s = server.accept();
				s.setTcpNoDelay(true);
				synchronized (this) {
					clients.add(s);
					if (!commands) statusOut.add(s.getOutputStream());
				}
				if (!commands) sendAllStatus();
				daemon(commands ? "cmd" : "status", new Runnable() { public void run() { read(s, commands); } });
			} catch (IOException e) {
				// the server was closed
			}
		}
	}

	private void read(Socket s, boolean commands) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = s.getOutputStream();
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim();
				if (line.isEmpty()) continue;
				if (print) System.out.println((commands ? "cmd: " : "status: ") + line);
				if (!commands) {
					if (line.equals("refresh")) sendAllStatus();
					continue;
				}
				String answer;
				synchronized (this) {
					received.add(line);
					answer = command(line);
				}
				out.write((answer + "0:OK" + EOL).getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (IOException e) {
			// the connection was closed
		}
	}

	private void answerProbes() {
		byte[] buf = new byte[512];
		while (!closed) {
			try {
				DatagramPacket probe = new DatagramPacket(buf, buf.length);
				probeSocket.receive(probe);
				if (!probe.getAddress().isLoopbackAddress()) continue;
				if (!new String(buf, 0, probe.getLength(), StandardCharsets.US_ASCII).trim().equals("FCD_DISCOVER")) continue;
				byte[] answer = ("FCD_DEVICE " + CMD_PORT + " " + name).getBytes(StandardCharsets.UTF_8);
				answerSocket.send(new DatagramPacket(answer, answer.length, probe.getSocketAddress()));
			} catch (IOException e) {
				// the socket was closed
			}
		}
	}

	private void clock() {
		while (!closed) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				if (playstat.equals("playing")) {
					seconds++;
					status("songtime=" + time());
				}
			}
		}
	}

	private String time() {
		return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
	}

	private String[][] songs() {
		return SONGS.get(source);
	}

	void sendAllStatus() {
		synchronized (this) {
			status("source=" + source);
			songStatus();
			status("songtime=" + time());
			status("playstat=" + playstat);
			status("vol_master=" + volMaster);
			status("vol_acc=" + volAcc);
			status("play_express=" + expression);
			status("repeat=" + repeat);
			status("shuffle=" + shuffle);
			status("sourcestat=ready");
		}
	}

	private void setSong(int n) {
		song = n;
		seconds = 0;
		songStatus();
		status("songtime=" + time());
	}

	/** Carries out one command; returns the lines that go before "0:OK". */
	String command(String line) {
		String cmd = line.split(" ", 2)[0];
		String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
		StringBuilder answer = new StringBuilder();
		switch (cmd) {
		case "doplay": playstat = "playing"; status("playstat=" + playstat); break;
		case "dopause": playstat = "paused"; status("playstat=" + playstat); break;
		case "dostop": playstat = "stopped"; seconds = 0; status("playstat=" + playstat); status("songtime=" + time()); break;
		case "dosongnext": setSong(song % songs().length + 1); break;
		case "dosongprev": setSong(song == 1 ? songs().length : song - 1); break;
		case "smv": volMaster = Integer.parseInt(arg); status("vol_master=" + volMaster); break;
		case "sav": volAcc = Integer.parseInt(arg); status("vol_acc=" + volAcc); break;
		case "acs":
			int n = Integer.parseInt(arg);
			if (n >= 1 && n <= songs().length) setSong(n);
			break;
		case "acp":
			if (SONGS.containsKey(arg)) {
				source = arg;
				status("source=" + source);
				setSong(1);
			}
			break;
		case "gcl":
			answer.append("type=LIBRARY").append(EOL);
			answer.append("GRP=[NA=\"Albums\",DRMID=1,]").append(EOL);
			answer.append("GRP=[NA=\"Recordings\",DRMID=2,]").append(EOL);
			for (String[] s : SOURCES) {
				answer.append("PL=[NA=\"").append(s[0]).append("\",PGRP=[").append(s[1]).append("],SPC=\"").append(s[2]).append("\"]").append(EOL);
			}
			break;
		case "gcp":
			answer.append("type=PLAYLIST").append(EOL);
			for (String[] s : songs()) {
				answer.append("SNG=[TI=\"").append(s[0]).append("\",ATH=\"").append(s[1]).append("\"]").append(EOL);
			}
			// Once the app has read the playlist, its current song is announced again.
			daemon("announce", new Runnable() { public void run() { announceSong(); } });
			break;
		case "lsl": select(arg); break;
		case "sks": key(arg); break;
		default: break; // rid, ping and the rest are only acknowledged
		}
		return answer.toString();
	}

	private void announceSong() {
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			return;
		}
		synchronized (this) {
			songStatus();
		}
	}

	/** The current song's number and title. */
	private void songStatus() {
		status("song_no=" + song);
		status("songname=" + songs()[song - 1][0]);
	}

	private void key(String key) {
		switch (key) {
		case "24": repeat = (repeat + 1) % 3; status("repeat=" + repeat); break;
		case "23": shuffle = 1 - shuffle; status("shuffle=" + shuffle); break;
		case "64": if (expression > 0) status("play_express=" + --expression); break;
		case "63": if (expression < 2) status("play_express=" + ++expression); break;
		case "5": screen = "list"; selected = null; status("guilist=" + MENU); break;
		case "11": if (!screen.equals("main")) mainScreen(); break;
		case "16": enter(); break;
		default: break; // eject (30), lock (50), record (29): nothing to show
		}
	}

	private void select(String value) {
		switch (screen) {
		case "list": selected = value; break;
		case "value": volumeLimit = Integer.parseInt(value); break;
		case "string": selected = value; break;
		case "respond": mainScreen(); break;
		default: break;
		}
	}

	private void enter() {
		if (screen.equals("string")) {
			if (selected != null) deviceName = selected;
			mainScreen();
			return;
		}
		if (!screen.equals("list") || selected == null) return;
		switch (selected) {
		case "1": screen = "value"; status("guidialvalue=1:Volume limit,0:" + volumeLimit + ",0:0,0:30,"); break;
		case "2": screen = "string"; selected = null; status("guidialstring=2:Device name,0:" + deviceName + ","); break;
		case "3": screen = "respond"; status("guidialrespond=3:Turn the demo mode on?,1:Yes,0:No,"); break;
		case "5": screen = "respond"; status("guidialrespond=5:FCD device stand-in,"); break;
		case "4":
			screen = "progress";
			status("guidialprogress=4:Updating firmware,0:0,");
			daemon("progress", new Runnable() { public void run() { progress(); } });
			break;
		default: break;
		}
	}

	private void progress() {
		for (int p = 25; p <= 100; p += 25) {
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				if (!screen.equals("progress")) return;
				status("guidialprogress=4:Updating firmware,0:" + p + ",");
				if (p == 100) mainScreen();
			}
		}
	}

	private void mainScreen() {
		screen = "main";
		selected = null;
		status("guidialmainscr=");
	}
}
