/*
 * Runs one remote-control session with a player device over two already-open TCP sockets, one
 * carrying commands and their answers and one carrying status events. init wraps the sockets'
 * output streams and starts two SocketReader daemon threads, which move each complete received
 * line into cmdBuffer or statusBuffer. The run loop wakes every 10 ms, parses finished command
 * answers into song, group and source lists, turns status key=value lines into DeviceStatus
 * updates and UI messages, pings the device and drains a queue of pending commands. A gcp or gcl
 * request sets waitForData, which holds back the queue until its answer has been parsed. The
 * session ends when a socket or reader fails or requestClose is called, after which close releases
 * the readers and sockets.
 */
package com.galrorex.fcdremote;

import android.os.Handler;
import android.os.Message;

import com.galrorex.android.log.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class FcdSessionThread extends Thread {
	private static final String TAG = "FcdSessionThread";
	/**
	 * Taken from the static counter at construction; it only labels the thread name, log lines and
	 * reader names.
	 */
	private final int instanceId;
	private static int _instanceCounter = 0;
	
	// *** GLOBALS ***	
	static final int DEVICE_CMD_PORT = 9001;
	static final int DEVICE_STATUS_PORT = 9002;
	
	/**
	 * Index i of this table maps to the STATUS_EVENT whose code is i+1, so "song_no" at index 0
	 * becomes code 1, STAT_SONGNUMBER_CHANGED, and "guilist_accepted" at index 24 becomes code 25,
	 * STAT_UI_DIALOG_UPDATED; the order here and in STATUS_EVENT must stay aligned.
	 */
	static final String[] STATUS_KEYWORDS = {
		"song_no", 		"songtime", 	"songtotaltime", 	"songname", 	"playlist", 
		"source", 		"playstat", 	"sourcestat",		"vol_master", 	"vol_acc", 
		"muted", 		"play_express", "power_is_off",		"repeat", 		"shuffle",
		"guilist", 		"guidialrespond", "guidialstring",	"guidialdate",  "guidialtime", 
		"guidialvalue", "guidialmainscr", "guidialhelp",	"guidialprogress", "guilist_accepted"
	};
	/**
	 * Bound of the keyword search loop; it must equal STATUS_KEYWORDS.length, since a larger value
	 * would index past the array and a smaller one would leave the last keywords unmatched.
	 */
	static final int MAX_STATUS_KEYWORDS = 25;
    static final String COMMAND_RX_SOURCES = "type=LIBRARY";
	static final String COMMAND_RX_ALBUM = "type=PLAYLIST";
    static final String COMMAND_RX_FEATURE = "FeatureEnabled:";
    /**
     * Marker that closes one command answer; processCmdBuffer parses only the text before its
     * first occurrence and leaves the buffer alone while none has arrived.
     */
    static final String COMMAND_RX_ENDSTRING = "0:OK";
    /**
     * The group and source markers below are found with String.indexOf in a gcl answer by
     * parseSources; the two name markers are the same text and are searched from the position of
     * the group or source marker just found.
     */
    static final String GROUP_IDENTIFIER = "GRP=[NA=";
    static final String GROUP_NAME_IDENTIFIER = "NA=\"";
    static final String GROUP_ID_IDENTIFIER = "DRMID=";
    static final String SOURCE_IDENTIFIER = "PL=[NA=";
    static final String SOURCE_NAME_IDENTIFIER = "NA=\"";
    static final String SOURCE_GROUP_IDENTIFIER = "PGRP=[";
    static final String SOURCE_TYPE_IDENTIFIER = "SPC=\"";
    
    final int EOL = '\n';

	//TODO: singletons may be dangerous here...
	DeviceStatus device = null;
	/**
	 * netStatus receives the device address in init; device is the DeviceStatus singleton that the
	 * parsers and status handlers of this class write into.
	 */
	NetworkStatus netStatus = null;
	
	// Variables
	private Handler handler;
	String deviceHostString;
	String deviceName;
	private Socket clientCmdSocket = null;
	private Socket clientStatusSocket = null;
	SocketReader cmdSocketReader = null;
	SocketReader statusSocketReader = null;

	private DataOutputStream cmdOS = null;
	private DataOutputStream statusOS = null;
	
	/**
	 * Each SocketReader appends whole lines ending in '\n' to one of these, and the run loop
	 * consumes them from the front; statusBuffer is read and trimmed under statusBufMutex.
	 */
	StringBuffer cmdBuffer = null;		
	StringBuffer statusBuffer = null;	

    private static int MAX_CMDREQUEST_QUEUE_SIZE = 20;
    /**
     * The 20 is only the initial ArrayList capacity; add grows it, so the queue has no fixed
     * limit. Being static, one queue is shared by every session instance and keeps its entries
     * after a session ends.
     */
    private static ArrayList<CommandRequest> commandRequestQueue = new ArrayList<CommandRequest>(MAX_CMDREQUEST_QUEUE_SIZE);
	
	/**
	 * Fair semaphores with one permit, used as locks: a reader holds one while appending a line,
	 * and processStatusBuffer holds statusBufMutex while taking and trimming its snapshot.
	 */
	protected final Semaphore cmdBufMutex = new Semaphore(1, true);
	protected final Semaphore statusBufMutex = new Semaphore(1, true);
	
    /**
     * Codes posted to the UI handler: WAIT_FOR_DATA after a gcp or gcl is sent, ALBUM_READY and
     * SOURCES_READY once the matching answer is parsed.
     */
    protected static final int MSG_WAIT_FOR_DATA = 101;
    protected static final int MSG_SOURCES_READY = 102;
    protected static final int MSG_ALBUM_READY = 103;    
	/**
	 * True from a successful gcp or gcl send until its answer is parsed, close runs or
	 * resetWaitForData is called. While true the run loop sends no queued commands, and both
	 * SocketReaders skip their overflow reset, since they share this check.
	 */
	private boolean waitForData = false;
	/**
	 * Records whether CMD_REFRESH_ALBUM or CMD_REFRESH_SOURCES set waitForData, so that only the
	 * matching answer clears it.
	 */
	private DeviceCommand lastDeviceCommand;
	
	/**
	 * Set by other threads through requestClose, or by sendCommandRequest when a write fails; the
	 * run loop checks it on each pass.
	 */
	volatile boolean terminate = false;
	/**
	 * True when the close was asked for, in which case close does not report errorCode to the main
	 * activity.
	 */
	volatile boolean requested_terminate = false;
	
	/**
	 * Set only at the end of a successful init, so run's retry loop stops after the first complete
	 * one.
	 */
	boolean isConnected = false;
	
	/**
	 * Characters written plus one per appended newline; writeBytes sends one byte per char, so
	 * these equal the bytes sent.
	 */
	long txCmdBytes = 0;
	long txStatusBytes = 0;
	/**
	 * Last failure reason, handed to the main activity by close when the session ends without a
	 * request.
	 */
	NetErrorCode errorCode = NetErrorCode.NO_ERROR;
	final InetAddress deviceHost;

    enum status_parse_mode {
        STATUS_PARSE_ID, STATUS_PARSE_VALUE
    }

    /**
     * One queued command with its argument text, waiting for the run loop to pass both to
     * sendCommandRequest.
     */
    private class CommandRequest {
        DeviceCommand cmd;
        String value;

        CommandRequest(DeviceCommand newCmd, String newValue){
            cmd = newCmd;
            value = newValue;
        }
    }

	
	// ********************************************************************************************
	public FcdSessionThread(Socket cmdSocket, Socket statSocket) {
		synchronized(this) {
			// Each instance takes the next counter value, which together with the host address
			// forms the thread name.
			instanceId = _instanceCounter++;
		}
		clientCmdSocket = cmdSocket;
		clientStatusSocket = statSocket;
		// Only the command socket's address is recorded; the status socket's is not read.
		deviceHost = clientCmdSocket.getInetAddress();
		
		device = DeviceStatus.getInstance();
		netStatus = NetworkStatus.getInstance();
		
		// Socket.getInetAddress returns null for an unconnected socket, in which case the thread
		// keeps its default name.
		if (deviceHost!=null) {
			this.setName("FcdSessionThread_"+instanceId+"_"+deviceHost.getHostAddress());
		}
	}
	
	void setHandler(Handler h) {
		this.handler = h;
	}
	
	void setHost(String host) {
		this.deviceHostString = host;
	}
	void setDeviceName(String devName) {
		this.deviceName = devName;
	}
	/**
	 * Abandons a pending gcp or gcl wait so the run loop's queue drain resumes; a late answer is
	 * still parsed, but no READY message follows since lastDeviceCommand no longer matches.
	 */
	void resetWaitForData() {
		Log.d(TAG, "setWaitForData  current state: "+ waitForData + " lastDeviceCommand: "+lastDeviceCommand);
		waitForData = false;
		lastDeviceCommand = null;
	}
	
	/**
	 * Character counts from the readers; 0 before init and after close, which nulls the readers.
	 */
	long getCmdRxBytes() {
		if (cmdSocketReader != null) {
			return cmdSocketReader.rxBytes;
		}
		return 0;
	}
	
	long getStatusRxBytes() {
		if (statusSocketReader != null) {
			return statusSocketReader.rxBytes;
		}
		return 0;
	}
	// Device Communication Commands
	enum DeviceCommand {
		CMD_KEYPRESS,
		CMD_KEY_DOWN,
		CMD_KEY_UP,
		CMD_SET_VOLUME_MASTER,
		CMD_SET_VOLUME_ACCOMP,
		CMD_SELECT_SOURCE,
		CMD_SELECT_SONG,
		CMD_LIST_ITEM_SELECT,
		CMD_LIST_ITEM_OPTIONS,
		CMD_REFRESH_STATUS,
		CMD_REFRESH_ALBUM,
		CMD_REFRESH_SOURCES,
		
		CMD_PLAY,
		CMD_PAUSE,
		CMD_STOP,
		CMD_RECORD,
		CMD_NEXT_SONG,
		CMD_PREV_SONG,
		CMD_GET_FEATURE_STAT_RADIO,
		CMD_GET_FEATURE_STAT_TCP_REMOTE,
		
		CMD_SET_FEATURE_CODE_RADIO,
		CMD_SET_FEATURE_CODE_TCP_REMOTE,
		CMD_SET_REMOTE_ID,
		
		CMD_OPEN_MENU,
		CMD_PRESS_EXIT,
		CMD_PRESS_ENTER,
		
		CMD_PING,
		CMD_OPEN_INET_RADIO,
	}

	enum NetErrorCode {
		NO_ERROR,
		DEVICE_BAD_ADDRESS,
		DEVICE_NO_CONNECTION,
		DEVICE_LOST_CONNECTION
	}
	
	/**
	 * Called by run, up to three times until it succeeds. Output streams and both buffers are
	 * created before the readers start, because each reader appends into the buffer it is given
	 * from its first line on; isConnected is set only after both readers are running.
	 */
	public void init() throws Exception {
		Log.d(TAG, "Init #"+instanceId+" "+deviceHost.getHostAddress());
		terminate = false;
		cmdOS = new DataOutputStream(clientCmdSocket.getOutputStream());
		statusOS = new DataOutputStream(clientStatusSocket.getOutputStream());
		
		cmdBuffer = new StringBuffer();
		statusBuffer = new StringBuffer();
		
		cmdSocketReader = new SocketReader(clientCmdSocket, cmdBuffer, cmdBufMutex);
		cmdSocketReader.setName("cmdSocketReader");
		// Daemon readers do not keep the JVM alive if this session thread ends without closing
		// them.
		cmdSocketReader.setDaemon(true);
		cmdSocketReader.instanceName="cmdSocketReader_"+instanceId;
		cmdSocketReader.start();
		
		statusSocketReader = new SocketReader(clientStatusSocket, statusBuffer, statusBufMutex);
		statusSocketReader.setName("statusSocketReader");
		statusSocketReader.instanceName="statusSocketReader_"+instanceId;
		statusSocketReader.setDaemon(true);
		statusSocketReader.start();
		isConnected = true;
		// Publishes the device address in the shared NetworkStatus singleton.
		netStatus.device_ip = deviceHost;
	}
	
	/**
	 * Reads one socket character by character, collects a line in tmpBuff and, at each '\n',
	 * appends it to the shared buffer under its semaphore. terminate here is the reader's own
	 * flag, which the session's run loop polls to detect a lost connection.
	 */
	private class SocketReader extends Thread {
		static final int EOL = 10;
		/**
		 * 32767 bounds both logBuff and the shared buffer; 4096 bounds a single line in tmpBuff.
		 */
		static final int MAX_BUFFER_SIZE = 32767;
		static final int MAX_TMP_BUFFER_SIZE = 4096;
		String instanceName = "SocketReader";
		StringBuffer buff = null;
		StringBuffer tmpBuff = null;
		StringBuffer logBuff = null;
		Socket socket = null;
		InputStreamReader isr = null;
		/**
		 * Counts decoded characters, which equals bytes only for a single-byte charset; the
		 * InputStreamReader below uses the platform default charset.
		 */
		long rxBytes = 0;
		volatile boolean terminate = false;
		Semaphore mutex = null;
		
		SocketReader(Socket clientSocket, StringBuffer buffer, Semaphore sem) {
			socket = clientSocket;
			buff = buffer;
			tmpBuff = new StringBuffer();
			logBuff = new StringBuffer();
			mutex = sem;
		}
		
		@Override
		public void run() {
			int chr;
			rxBytes = 0;
			
			try {
				if (!socket.isConnected()) {
					Log.w(TAG, instanceName+": Socket not connected.");
				}
				isr = new InputStreamReader(socket.getInputStream());
				// Keep-alive lets the system probe an idle connection; the option is set only when
				// it is not already on.
				if (socket.getKeepAlive() == false) {
					Log.d(TAG, "Try to setKeepAlive on socket");
					socket.setKeepAlive(true);
				}
				// read blocks until a character or end of stream, so the inner loop leaves only at
				// -1 and the check below then ends the outer loop too; an exception from a closed
				// socket or an interrupted sleep leaves both through the catch.
				while(socket.isConnected() && !terminate) {
					while ((chr = isr.read()) != -1) {
						tmpBuff.append((char)chr);
						logBuff.append((char)chr);
						rxBytes++;
						
						// A line reaching 4096 characters without a newline loses what was read so
						// far; the rest of that line is still appended when its '\n' arrives.
						if (tmpBuff.length() >= MAX_TMP_BUFFER_SIZE) {
							Log.e(TAG, "Temp Buffer overflow! Reseting buffer content.");
							tmpBuff.setLength(0);
						}
						
						// logBuff keeps everything received, for the verbose log written when the
						// reader ends, and is cleared at 32767 characters.
						if (logBuff.length() >= MAX_BUFFER_SIZE) {
							Log.e(TAG, "Log Buffer overflow! Reseting buffer content.");
							logBuff.setLength(0);
						}
						
						if (chr == EOL) {	// Read End Of Line => Make transaction with Command Buffer
							try {
								// If acquire is interrupted, the line stays in tmpBuff and is
								// joined to the next one.
								mutex.acquire();
								try { // finally release mutex
									buff.append(tmpBuff);
									tmpBuff.setLength(0);
									// When the shared buffer reaches 32767 characters, all
									// unconsumed lines are discarded, unless a gcp or gcl answer
									// is awaited: that one is kept whole until its end marker.
									if (buff.length() >= MAX_BUFFER_SIZE && !waitForData) {
										Log.e(TAG, "Buffer overflow! Reseting buffer content.");
										buff.setLength(0);
									}
								} finally {
									mutex.release();
								}
							} catch(InterruptedException e) {
								Log.e(TAG, "SocketReader writing to buffer interrupted! "+ e.getMessage());
							}
							Thread.sleep(5); // IMPORTANT: Sleep thread to allow other threads to write to buffer. This way we can avoid one reader thread endless loop.
						}
					}
					// End of stream reached
					if (chr == -1) {
						terminate = true;
						break;
					}
				}
				isr.close();
				
			} catch(Exception e) {
				Log.e(TAG,instanceName+" EXCEPTION:"+e.getMessage());
			}
			// Set on every exit path, including exceptions, so the session loop sees this reader
			// as finished.
			terminate = true;
			Log.d(TAG, "Closing "+instanceName+" (Received:"+rxBytes+"bytes)");
			Log.v(TAG, "BUFFER LOG:"+logBuff.toString());
		}

		/**
		 * Sets the flag and interrupts; a read blocked on the socket ends when close then closes
		 * the socket and the read throws.
		 */
		public void requestClose() {
			Log.d(TAG, "requestClose "+instanceName);
			terminate =true;
			this.interrupt();
		}
	}
	
	/**
	 * Main thread loop.
	 */
	public void run() {
		Log.d(TAG, "run() #"+instanceId);
		if (handler==null) {
			Log.e(TAG, "No UI handler set!");
		}
		
		// Creating sockets - retry few times if needed
		for(int retry=3; retry > 0 && !isConnected; retry--) {
			try {
				init();
			} catch (Exception e) {
				// Each failed attempt records DEVICE_NO_CONNECTION; the loop stops after three
				// tries or after the first init that sets isConnected.
				Log.e(TAG, e.getMessage());
				errorCode = NetErrorCode.DEVICE_NO_CONNECTION;
			}
		}
		
		if (!isConnected) {
			terminate = true;
		}
		
		// Sending initial commands
		if (!terminate) {
			try {
				// The first command identifies this remote to the device; sendCommandRequest
				// catches write errors itself and sets terminate, so this catch only sees other
				// exceptions.
				sendCommandRequest(DeviceCommand.CMD_SET_REMOTE_ID, "AndroidV01");
			} catch (Exception e) {
				Log.e(TAG, "Init Commands Send - Exception:"+e.getMessage());
				isConnected = false;
				terminate = true;
			}
		}
		
		// Everything is initialized and ready
		if (isConnected) {
			device.isConnected = true;
		}
		
		// Connection is ready and we can start communicate with the device
		int loopCount = 0;
		Log.d(TAG, "run() net loop #"+instanceId);
		// EVENT_SESSION_OPENED is sent even when connecting failed. The loop is then skipped and
		// EVENT_SESSION_CLOSED follows.
		handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_OPENED));
		// Each pass sleeps 10 ms; an interrupt from requestClose wakes the sleep and ends the loop
		// once terminate is set.
		while(!terminate) {
			try {
				Thread.sleep(10);
			} catch(InterruptedException e) {
				Log.d(TAG, "Interupted!!!!");
				if (terminate) break;
			}
			if (!clientCmdSocket.isConnected()) {
				Log.d(TAG, "player device cmd socket disconnected.");
				terminate = true;
				errorCode = NetErrorCode.DEVICE_LOST_CONNECTION;
				break;
			}
			
			// A reader ends on end of stream or a read error, so this check is where a connection
			// closed by the device is noticed; both cases are reported as DEVICE_LOST_CONNECTION.
			if (cmdSocketReader.terminate || statusSocketReader.terminate) {
				Log.d(TAG, "socketReader error! terminate...");
				terminate = true;
				errorCode = NetErrorCode.DEVICE_LOST_CONNECTION;
				break;
			}
			
			// Command answers are parsed before status lines within a pass; each call handles what
			// is complete and leaves partial data for a later pass.
			processCmdBuffer();
			processStatusBuffer();
			
			// Ping the device periodically
			if (loopCount > 500) {
				// loopCount is checked before it is incremented, so the first ping goes out on
				// pass 502 and later ones roughly every 500 passes, at least about 5 s apart given
				// the 10 ms sleep.
				sendCommandRequest(DeviceCommand.CMD_PING, null);
				loopCount = 0;
			}
            loopCount++;

            // Process command queue
            while( !waitForData && commandRequestQueue.size() > 0 ){
                // An entry is removed only after its send returns. Sending a queued gcp or gcl
                // sets waitForData and stops this drain, so later entries wait for that answer;
                // otherwise all entries go out in one pass, in order.
                try {
                    sendCommandRequest(commandRequestQueue.get(0).cmd, commandRequestQueue.get(0).value);
                    commandRequestQueue.remove(0);
                } catch(Exception e) {
                    Log.e(TAG, "Error sending queued cmd: "+e.getMessage());
                }
            }

			
		}
		Log.d(TAG, "Terminating. #"+instanceId + " requested:"+requested_terminate);
		handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_CLOSED));
		// close runs on this thread after the loop, whatever ended it.
		close();
	}

	/**
	 * Callable from any thread: terminate is volatile and the interrupt wakes the loop's 10 ms
	 * sleep. requested=true suppresses the error report in close.
	 */
	public void requestClose(boolean requested) {
		terminate = true;
		requested_terminate = requested;
		this.interrupt();
	}
	
	private void close() {
		// Clears any pending data wait, stops both readers, then closes the sockets so blocked
		// reads end. An IOException from a socket close skips the remaining resets in that block.
		Log.d(TAG, "close() "+deviceHost.getHostAddress()+" #"+instanceId);
		try {
			waitForData = false;
			lastDeviceCommand = null;
			
			if (cmdSocketReader != null) {
				cmdSocketReader.requestClose();
			}
			if (statusSocketReader != null) {
				statusSocketReader.requestClose();
			}

			clientStatusSocket.close(); 
			clientCmdSocket.close();
			device.isConnected = false;
			isConnected=false;

			cmdSocketReader= null;
			statusSocketReader= null;
			clientStatusSocket= null;
			clientCmdSocket= null;
			
		} catch(IOException e) {
			Log.e(TAG, "Error:"+e.getMessage());
			//TODO: Show Device Communication Error Dialog here
		}
		
		// Only an unrequested end is reported; the report runs 200 ms later on the handler's
		// thread and is skipped if the main activity instance is gone.
		if (!requested_terminate) {
			// Report problem or connection lost to the user
			Runnable runnable = new Runnable() {
	            public void run() {
	            	if (CDP2RemoteMainActivity._instance != null) {
	            		CDP2RemoteMainActivity._instance.onNetServiceClose(errorCode);
	            	}
	            }
	        };
		    handler.postDelayed(runnable, 200);
		}
	}
	
	// Process command responses
	private void processCmdBuffer() {
		// Handles at most one complete answer per call: the text before the first "0:OK" is
		// checked for a playlist, a library and a feature reply, so one answer can feed both
		// parsers. An answer containing none of these markers is dropped up to its end marker
		// without parsing.
		int endPos;
		final String fcdSubstr;

		if (cmdBuffer==null || cmdBuffer.length()==0 ) {
			return;
		}
		fcdSubstr = cmdBuffer.toString();
		
		// Process all data till the end string
		if (fcdSubstr.contains(COMMAND_RX_ENDSTRING)) {
			endPos = fcdSubstr.indexOf(COMMAND_RX_ENDSTRING);
			// Example: with "0:OK" at endPos 120, the delete below removes characters 0 to 125,
			// that is the answer, the 4 marker characters and the 2 characters after them.
			String responseSubstr = fcdSubstr.substring(0,endPos);
			
			if (responseSubstr.contains(COMMAND_RX_ALBUM) ) {
				parseSongs( responseSubstr );
				// The READY message and the end of the wait happen only when the pending request
				// matches; an album answer arriving unasked still replaces the song list.
				if (waitForData && lastDeviceCommand == DeviceCommand.CMD_REFRESH_ALBUM) {
					Log.d(TAG, "Playlist data arrived!");
					handler.sendMessage(Message.obtain(handler, MSG_ALBUM_READY, null));			
					waitForData = false;
					lastDeviceCommand = null;
				}
			}
			
			if (responseSubstr.contains(COMMAND_RX_SOURCES) ) {
				parseSources( responseSubstr );
				if (waitForData && lastDeviceCommand == DeviceCommand.CMD_REFRESH_SOURCES) {
					Log.d(TAG, "Sources data arrived!");
					handler.sendMessage(Message.obtain(handler, MSG_SOURCES_READY, null));			
					waitForData = false;
					lastDeviceCommand = null;
				}
			}
			
			if ( responseSubstr.contains(COMMAND_RX_FEATURE)) {
				Log.d(TAG, "Feature enabled cmd. unsupported.");
			}
			
			// cut the string (end string plus line terminator) and leave the part after it
			cmdBuffer.delete(0, endPos+6 );
		}
	}

	
	// Process status events
	private void processStatusBuffer() {
		// Takes a snapshot of statusBuffer and, under its semaphore, removes everything up to the
		// last '\n', so a partial last line stays for the next call. The snapshot is parsed
		// outside the lock; its unfinished tail is never reached, because the parse loop stops at
		// the last newline.
		if (statusBuffer==null || statusBuffer.length() == 0) return;
		
		String fcdSubstr = null;
		
		try {
			statusBufMutex.acquire();
			try {
				fcdSubstr = statusBuffer.toString();
				if (fcdSubstr!=null && fcdSubstr.indexOf('\n') != -1) {
					int endPos = fcdSubstr.lastIndexOf('\n');
					statusBuffer.delete(0, endPos+1);
				}
			} finally {
				statusBufMutex.release();
			}
		} catch (InterruptedException e) {
			Log.e(TAG, "Processing status buffer interrupted! "+ e.getMessage());			
		}
		
		if (fcdSubstr==null || fcdSubstr.indexOf('\n') == -1) return;
		
		// Parsing status buffer begin...
		int last_pos = 0;
		// Folds each "\n\r" pair into one newline. A '\r' left at the front of statusBuffer by the
		// cut above starts the next snapshot and is removed by the trim of the key.
		fcdSubstr = fcdSubstr.replace("\n\r", "\n");
		while(true) {
			final int pos = fcdSubstr.indexOf('\n', last_pos);
			if (pos==-1) return;
			
			String status_param = fcdSubstr.substring(last_pos, pos);
			int separator_pos = status_param.indexOf("=");
			// A line without '=', an empty one included, ends parsing of the whole snapshot; its
			// later lines were already cut from statusBuffer and are not seen again.
			if (separator_pos == -1) {
				Log.d(TAG, "Wrong param=value pair in "+status_param+" data:"+fcdSubstr);
				return;
			}
			
			String key = status_param.substring(0, separator_pos).trim();
			// The value keeps any surrounding spaces, which Integer.parseInt rejects; the catch
			// below then skips only this line. Example: "vol_master=45" gives key "vol_master" and
			// value "45", so volumeMaster becomes 45.
			final String value = status_param.substring(separator_pos+1, status_param.length());

			
			STATUS_EVENT event = STATUS_EVENT.STAT_UNKNOWN;
			// Case-insensitive search; a key matching nothing stays STAT_UNKNOWN and is logged by
			// the default branch.
			for(int i=0; i<MAX_STATUS_KEYWORDS; i++) {
				if (key.equalsIgnoreCase(STATUS_KEYWORDS[i])) {
					event = STATUS_EVENT.get(i+1);
					break;
				}
			}
			
			try {
			// Ready to process status key/value pair
			switch(event) {
			case STAT_SONGNUMBER_CHANGED:
				device.setCurrentSong(Integer.parseInt(value));  
				break;
				
			case STAT_SONGTIME_CHANGED:
				device.currentSongTime = value;
				break;
			case STAT_SONGTOTALTIME_CHANGED:	// may need to be implemented here
				Log.d(TAG, "STAT_SONGTOTALTIME_CHANGED "+value);								
				break;
				
			case STAT_SONGNAME_CHANGED:
				device.currentSongTitle = value;
				Log.d(TAG, "STAT_SONGNAME_CHANGED "+value);								
				break;
			
			case STAT_PLAYLIST_CHANGED:
				Log.d(TAG, "STAT_PLAYLIST_CHANGED "+value);
				break;
			case STAT_SOURCE_CHANGED:
				Log.d(TAG, "STAT_SOURCE_CHANGED "+value); 
				break;
				
			case STAT_PLAYSTAT_CHANGED:
				Log.d(TAG, "STAT_PLAYSTAT_CHANGED "+value);
				device.setPlaybackStatus(value);
				device.needUIUpdate = true;
				break;
				
			case STAT_SOURCESTAT_CHANGED:
				Log.d(TAG, "STAT_SOURCESTAT_CHANGED "+value); 
				// A source status change queues an album refresh instead of sending it, so it goes
				// out from the run loop once no other gcp or gcl answer is pending.
				enqueueCommandRequest( DeviceCommand.CMD_REFRESH_ALBUM, null );
				break;
				
			case STAT_VOLUME_MASTER_CHANGED:
				device.volumeMaster=Integer.parseInt(value);
				device.needUIUpdate = true;
				break;
				
			case STAT_VOLUME_ACCOMP_CHANGED:
				device.volumeAccompaniment=Integer.parseInt(value);
				device.needUIUpdate = true;
				break;
			case STAT_MUTED_CHANGED:
				break;
				
			case STAT_PLAY_EXPRESS_CHANGED:
				device.playbackExpression=Integer.parseInt(value);
				device.needUIUpdate = true;
				break;
				
			case STAT_POWER_STAT_CHANGED:
				Log.d(TAG, "STAT_POWER_STAT_CHANGED "+value);
				break;
				
			case STAT_REPEAT_CHANGED:
				device.repeatStatus=Integer.parseInt(value);
				device.needUIUpdate = true;
				break;
				
			case STAT_SHUFFLE_CHANGED:
				device.shuffleStatus=Integer.parseInt(value);
				device.needUIUpdate = true;
				break;
			

			case STAT_UI_LIST_OPENED:
				Log.d(TAG, "STAT_UI_LIST_OPENED "+value);
	            // The list description travels to the handler as the message object.
	            handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_STATUS_UI_LIST_OPENED, value));
				break;
				
			case STAT_UI_DIALOG_OPENED:
			{
				Log.d(TAG, "Generic Dialog: "+value);    
	            // Dialogs open 100 ms later on the handler's thread; value is final so the
	            // Runnable can capture it.
	            handler.postDelayed(new Runnable() {
				            public void run() {
				            	CDP2RemoteMainActivity._instance.openDialog(value);
				            }
				        }, 100);
			}
			break;
			
			case STAT_UI_DIALOG_STRING_OPENED:
			{
				Log.d(TAG, "Generic String Dialog: "+value);    
	            handler.postDelayed(new Runnable() {
				            public void run() {
				            	CDP2RemoteMainActivity._instance.openStringDialog(value);
				            }
				        }, 100);
			}
			break;
			
			case STAT_UI_DIALOG_VALUE_OPENED:
				Log.d(TAG, "Generic Value Dialog: "+value);    
	            handler.postDelayed(new Runnable() {
				            public void run() {
				            	CDP2RemoteMainActivity._instance.openValueDialog(value);
				            }
				        }, 100);
				break;
			
			case STAT_UI_DIALOG_TIME_OPENED:
				Log.d(TAG, "NOT IMPLEMENTED: Generic Time Dialog: "+value);    
				break;

			case STAT_UI_DIALOG_DATE_OPENED:
				Log.d(TAG, "NOT IMPLEMENTED: Generic Date Dialog: "+value);    
				break;
			
			case STAT_UI_SCREEN_MAIN_OPENED:
				Log.d(TAG, "Main Screen Opened: "+value);    
	            handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_STATUS_UPDATE, event));
	            // Reaching the main screen also finishes the progress activity, if one is open.
	            handler.postDelayed( new Runnable() { public void run() { if (GenericProgressActivity._instance != null) {	GenericProgressActivity._instance.finish();} } }, 100);
				break;
				
			case STAT_UI_DIALOG_PROGRESS_OPENED:
			{
				Log.d(TAG, "Generic Progress Dialog: "+value);    
                handler.postDelayed(new Runnable() {
			            public void run() {
			            	// A progress event opens the progress dialog when no progress activity
			            	// exists, and otherwise updates the open one.
			            	if (GenericProgressActivity._instance == null) {
			            		CDP2RemoteMainActivity._instance.openProgressDialog(value);
			            	} else {
			            		GenericProgressActivity._instance.updateProgressData(value);
			            	}
			            }
			        }, 100);
			}
			break;

			case STAT_UI_DIALOG_UPDATED:
				Log.d(TAG, "STAT_UI_DIALOG_UPDATED key:"+key+" value:"+value);    
				break;

			case STAT_UI_DIALOG_HELP_OPENED:
			case STAT_UNKNOWN:
			default:
				Log.d(TAG, "UNHANDLED STATUS EVENT:"+key+" value:"+value);    
				break;
			} // end switch
			} catch(Exception e) {
				Log.e(TAG, "Error processing status buffer event: "+e.getMessage());
			}
			
			last_pos = pos+1;
		}
	}
	
	/**
	 * Codes 1 to 25 equal STATUS_KEYWORDS positions plus one; 26 marks keys that matched nothing.
	 * get returns null for a code that is not in the table.
	 */
	enum STATUS_EVENT {
		STAT_SONGNUMBER_CHANGED(1),
		STAT_SONGTIME_CHANGED(2),
		STAT_SONGTOTALTIME_CHANGED(3),
		STAT_SONGNAME_CHANGED(4),
		STAT_PLAYLIST_CHANGED(5),
		STAT_SOURCE_CHANGED(6),
		STAT_PLAYSTAT_CHANGED(7),
		STAT_SOURCESTAT_CHANGED(8),
		STAT_VOLUME_MASTER_CHANGED(9),
		STAT_VOLUME_ACCOMP_CHANGED(10),
		STAT_MUTED_CHANGED(11),
		STAT_PLAY_EXPRESS_CHANGED(12),
		STAT_POWER_STAT_CHANGED(13),
		STAT_REPEAT_CHANGED(14),
		STAT_SHUFFLE_CHANGED(15),
		STAT_UI_LIST_OPENED(16),
		STAT_UI_DIALOG_OPENED(17),
		STAT_UI_DIALOG_STRING_OPENED(18),
		STAT_UI_DIALOG_DATE_OPENED(19),
		STAT_UI_DIALOG_TIME_OPENED(20),
		STAT_UI_DIALOG_VALUE_OPENED(21),
		STAT_UI_SCREEN_MAIN_OPENED(22),
		STAT_UI_DIALOG_HELP_OPENED(23),
		STAT_UI_DIALOG_PROGRESS_OPENED(24),
		STAT_UI_DIALOG_UPDATED(25),
		STAT_UNKNOWN(26);

		
		private int code;
		private STATUS_EVENT(int code) {
		    this.code = code;
		} 
		public int getCode() { return code; }
		
		/**
		 * Filled once when the enum class initialises, mapping each code to its constant.
		 */
		private static final Map<Integer, STATUS_EVENT> lookupTable = new HashMap<Integer, STATUS_EVENT>();
		  static {
		    for (STATUS_EVENT s : EnumSet.allOf(STATUS_EVENT.class))
		         lookupTable.put(s.getCode(), s);
		  }
		  public static STATUS_EVENT get(int code) { 
		    return lookupTable.get(code); 
		  }
	}
	
	// UTILS
	public boolean writeData(String data, DataOutputStream os) {
		boolean res = true;
		try {
			os.writeBytes(data);
		} catch (IOException e) {
			Log.e(TAG, "writeData IOException:"+e.getMessage());
			res = false;
		}
		return res;
	}

	// Add a command to a queue which is processed by main thread loop as soon as 
	// all pending commands are executed.
	public void enqueueCommandRequest(DeviceCommand cmd, String data) {
		// data may be null; it is stored as given and only formatted when the run loop sends the
		// entry.
		try {
			commandRequestQueue.add(new CommandRequest(cmd, data));
		} catch(Exception e) {
			Log.e(TAG, "Error adding command request: "+e.getMessage(), e);
		}
	}

	/**
	 * Turns cmd into one text line: most commands go to the command socket, while
	 * CMD_REFRESH_STATUS sends "refresh" on the status socket. Commands without a case, CMD_RECORD
	 * and the two SET_FEATURE_CODE ones, leave both strings null, so nothing is written. A write
	 * failure or missing connection sets terminate, which ends the run loop on its next check.
	 */
	public void sendCommandRequest(DeviceCommand cmd, String data) {
		String cmdStr = null, statusStr = null;
		boolean need2waitForData = false;
		
		switch(cmd) {
		// Argument commands insert data with %s, and a null data formats as the text "null".
		// Example: CMD_SET_VOLUME_MASTER with "40" sends "smv 40" followed by a newline.
		case CMD_KEYPRESS:       cmdStr = String.format("sks %s", data); break;
		case CMD_KEY_DOWN:       cmdStr = String.format("sk1 %s", data); break;
		case CMD_KEY_UP:         cmdStr = String.format("sk0 %s", data); break;
		case CMD_SET_VOLUME_MASTER: 	cmdStr = String.format("smv %s", data); break;
		case CMD_SET_VOLUME_ACCOMP: 	cmdStr = String.format("sav %s", data);	break;
		case CMD_SELECT_SOURCE:	  cmdStr = String.format("acp %s", data); break;
		case CMD_SELECT_SONG:     cmdStr = String.format("acs %s", data); break;
		case CMD_LIST_ITEM_SELECT: cmdStr = String.format("lsl %s", data); break;
		case CMD_LIST_ITEM_OPTIONS: cmdStr = String.format("osl %s", data); break;
		
		case CMD_REFRESH_STATUS:   statusStr = "refresh"; break;
		case CMD_REFRESH_ALBUM:	  cmdStr = "gcp"; break;
		case CMD_REFRESH_SOURCES: cmdStr = "gcl"; break;
		
		case CMD_PLAY:         	  cmdStr = "doplay"; break;
		case CMD_PAUSE:        	  cmdStr = "dopause"; break;
		case CMD_STOP:  	   	  cmdStr = "dostop"; break;
		case CMD_NEXT_SONG: 	  cmdStr = "dosongnext"; break;
		case CMD_PREV_SONG: 	  cmdStr = "dosongprev"; break;
		
		case CMD_GET_FEATURE_STAT_RADIO:          cmdStr = "gfe feat_rd"; break;
		case CMD_GET_FEATURE_STAT_TCP_REMOTE:     cmdStr = "gfe feat_tcr"; break;
		case CMD_SET_REMOTE_ID:                   cmdStr = String.format("rid %s", data); break;
		
		// These reuse the keypress command with fixed key numbers.
		case CMD_OPEN_MENU: 	cmdStr = "sks 5"; break;
		case CMD_PRESS_EXIT: 	cmdStr = "sks 11"; break;
		case CMD_PRESS_ENTER: 	cmdStr = "sks 16"; break;

		case CMD_PING: 			cmdStr = "ping"; break;
		case CMD_OPEN_INET_RADIO: cmdStr = "inetradio"; break;
		
		case CMD_SET_FEATURE_CODE_RADIO:
		case CMD_SET_FEATURE_CODE_TCP_REMOTE:
		default:
			break;
		}
		
		if (cmdStr != null) {
			Log.d(TAG, "SEND CMD:"+cmdStr);
			if (clientCmdSocket == null || !clientCmdSocket.isConnected()) {
				Log.e(TAG, "Socket is not connected. Can't send data.");
				terminate = true;
				return;
			}
			
			try {
				cmdOS.writeBytes(cmdStr+"\n");
				// Example: "ping" adds 5, its 4 characters plus the newline.
				txCmdBytes +=cmdStr.length()+1;
			} catch(IOException e) {
				Log.e(TAG, "Writing cmd data exception:"+e.getMessage());	// TODO: Show device connection problem to the user
				terminate = true;
			}
			
			// The wait starts only after a successful write, so a failed gcp or gcl never holds
			// back the queue.
			if (!terminate) {
				if (cmd == DeviceCommand.CMD_REFRESH_SOURCES) {
					lastDeviceCommand = DeviceCommand.CMD_REFRESH_SOURCES;
					waitForData = true;
					need2waitForData = true;
				}
				if (cmd == DeviceCommand.CMD_REFRESH_ALBUM) {
					lastDeviceCommand = DeviceCommand.CMD_REFRESH_ALBUM;
					waitForData = true;
					need2waitForData = true;
				}
			}
		}
		
		if (statusStr != null) {
			Log.d(TAG, "SEND STATUS:"+statusStr);
			if (!clientStatusSocket.isConnected()) {
				Log.d(TAG, "Socket is not connected. Can't send data.");
				terminate = true;
				return;
			}
			try {
				statusOS.writeBytes(statusStr+"\n");
				txStatusBytes += statusStr.length()+1; 
			} catch(IOException e) {
				Log.e(TAG, "Writing status data exception:"+e.getMessage());	// TODO: Show device connection problem to the user
				terminate = true;
			}
		}
		
		// Posted after the writes, and only for gcp and gcl.
		if (need2waitForData) {
			handler.sendMessage(Message.obtain(handler, MSG_WAIT_FOR_DATA, null));
		}
	}
	
	// ********************************************************************************************
	// FCD DEVICE DATA PARSING
	// ********************************************************************************************

	private void parseSongs(final String data) {
		// Rebuilds the song list from a gcp answer: each "SNG=" marker adds one song, with the
		// first TI=" and ATH=" values found at or after that marker, or null when none follows. A
		// value without a closing quote makes substring throw, which ends the scan keeping the
		// songs added so far.
		int parsing_pos = 0;
		
		if (data == null) return;
		
		device.resetSongList();
		
		Log.d(TAG, "Parsing Song Data ...");
		try {
		while(true) {
			final String song_identifier = "SNG=";
			parsing_pos = data.indexOf(song_identifier,parsing_pos);
			if (parsing_pos == -1) break;
			
			String song_title = null;
			String song_author = null;
			
			final String title_identifier = "TI=\"";
			int ident_pos = data.indexOf(title_identifier,parsing_pos);
			if (ident_pos != -1) {
				int ident_pos_end = data.indexOf("\"",ident_pos+title_identifier.length() );
				song_title = data.substring( ident_pos+title_identifier.length(), ident_pos_end);
			}
			
			final String artist_identifier = "ATH=\"";
			ident_pos = data.indexOf(artist_identifier,parsing_pos);
			if (ident_pos != -1) {
				int ident_pos_end = data.indexOf("\"",ident_pos+artist_identifier.length() );
				song_author = data.substring( ident_pos+artist_identifier.length(), ident_pos_end);
			}
			device.addSong(song_title, song_author);
			// Moving one past the marker makes the next search find the following "SNG=".
			parsing_pos++;
		}
		} catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
		Log.d(TAG,"Parsing Song Data DONE.");
	}
	
	private void parseSources(final String data) {
		// Rebuilds the group list, then the source list, from a gcl answer. A group takes the
		// first NA=" name after its marker and the DRMID digits up to the next comma, so
		// "DRMID=42," gives 42. A source takes its name and PGRP id by searching from its marker,
		// but its SPC type only within its own line.
		int parsing_pos = 0;
		String source_name = null;
		long source_drmid = 0;
		
		Log.d(TAG, "ParseSources data ... ");

		// Normalize line endings
		String cleanUpData = data;
		if (data.indexOf("\n\r") != -1) {
			cleanUpData = data.replace("\n\r", "\n");
		}

		device.resetGroupList();

		Log.d(TAG, "Parsing groups list ... ");
		try {
		while(true) {
			parsing_pos = cleanUpData.indexOf(GROUP_IDENTIFIER,parsing_pos);
			if (parsing_pos == -1) break;
			
			String group_name = null;
			long group_drmid = 0;
			
			int ident_pos = cleanUpData.indexOf(GROUP_NAME_IDENTIFIER,parsing_pos);
			if (ident_pos != -1) {
				int ident_pos_end = cleanUpData.indexOf("\"",ident_pos+GROUP_NAME_IDENTIFIER.length() );
				group_name = cleanUpData.substring( ident_pos+GROUP_NAME_IDENTIFIER.length(), ident_pos_end);
            }

			ident_pos = cleanUpData.indexOf(GROUP_ID_IDENTIFIER,parsing_pos);
			if (ident_pos != -1) {
				int ident_pos_end = cleanUpData.indexOf(",",ident_pos+GROUP_ID_IDENTIFIER.length() );
				String group_str_id = cleanUpData.substring( ident_pos+GROUP_ID_IDENTIFIER.length(), ident_pos_end);
				group_drmid = Long.parseLong(group_str_id);
			}
			
			device.addGroup( group_name, group_drmid );
	       	
	       	// A missing delimiter or a non-numeric DRMID ends the group scan with the groups added
	       	// so far.
	       	parsing_pos++;
		}
		} catch(Exception e) {
          Log.e(TAG, "Error parsing groups:"+e.getMessage());
		}
		
		device.resetSourceList();
		Log.d(TAG,"Parsing sources list ... ");
		try {
		while(true) {
			// After a complete group loop, parsing_pos is -1. String.indexOf treats a negative
			// start as 0, so the source scan begins at the start of the data; after a failed one,
			// it begins at the group that failed.
			parsing_pos = cleanUpData.indexOf(SOURCE_IDENTIFIER,parsing_pos);
			if (parsing_pos == -1) break;
			
			source_name = null;
			source_drmid = 0;
			DeviceStatus.SOURCE_TYPE srcType = DeviceStatus.SOURCE_TYPE.SOURCE_TYPE_INTERNAL_ALBUM;
			
			// The line runs from the marker to the next '\n'; without a following newline
			// substring throws and the source scan ends.
			String dataLine = cleanUpData.substring(parsing_pos, cleanUpData.indexOf("\n", parsing_pos+1));
			
			int ident_pos = cleanUpData.indexOf(SOURCE_NAME_IDENTIFIER,parsing_pos);
			if (ident_pos != -1) {
				int ident_pos_end = cleanUpData.indexOf("\"",ident_pos+SOURCE_NAME_IDENTIFIER.length() );
				source_name = cleanUpData.substring( ident_pos+SOURCE_NAME_IDENTIFIER.length(), ident_pos_end);
			}
			
			ident_pos = cleanUpData.indexOf(SOURCE_GROUP_IDENTIFIER, parsing_pos);
			if (ident_pos != -1) {
				int ident_pos_end = cleanUpData.indexOf("]", ident_pos+SOURCE_GROUP_IDENTIFIER.length() );
				// An id is read only when at least one character sits between "PGRP=[" and "]".
				// "PGRP=[12]" yields 12, and "PGRP=[]" yields group 0.
				if ( (ident_pos+SOURCE_GROUP_IDENTIFIER.length()) <  ident_pos_end ) {
					String str_group_id = cleanUpData.substring( ident_pos+SOURCE_GROUP_IDENTIFIER.length(), ident_pos_end);
					source_drmid = Long.parseLong(str_group_id);
				} else {
					// This source is not member of the group. ie "Dropped Files"
					source_drmid = 0;
				}
			}
			
			// An SPC value other than CD, USB or QR, or no SPC on the line, keeps the internal
			// album type.
			ident_pos = dataLine.indexOf(SOURCE_TYPE_IDENTIFIER);
			if (ident_pos != -1) {
				int ident_pos_end = dataLine.indexOf("\"", ident_pos+SOURCE_TYPE_IDENTIFIER.length() );
				String str_src_type = dataLine.substring( ident_pos+SOURCE_TYPE_IDENTIFIER.length(), ident_pos_end);
				if ( str_src_type.equals("CD") ) {
					srcType = DeviceStatus.SOURCE_TYPE.SOURCE_TYPE_CD; 
				}
				if ( str_src_type.equals("USB") ) {
					srcType = DeviceStatus.SOURCE_TYPE.SOURCE_TYPE_USB; 
				}
				if ( str_src_type.equals("QR")) {
					srcType = DeviceStatus.SOURCE_TYPE.SOURCE_TYPE_QUICKRECORD;
				}
			}
			
			device.addSource(source_name, source_drmid, srcType);
			
	       	// Moves past the current marker so the next search finds the following "PL=[NA=".
	       	parsing_pos++;
		}
		} catch(Exception e) {
          Log.e(TAG, "Error parsing sources:"+e.getMessage());
		}
		Log.d(TAG,"ParseSources data ... DONE");
	}
}
