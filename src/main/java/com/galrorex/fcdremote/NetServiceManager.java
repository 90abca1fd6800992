/*
 * Manages the remote's network side: it opens TCP connections to a device's command and status
 * ports on worker threads, pairs the two results on the UI handler and, once both have connected,
 * hands them to a new FcdSessionThread. The worker threads (ConnectionInitiatorThread,
 * HostAddressResolver) do not write the manager's fields; they post messages to uiHandler, which
 * keeps the pending sockets and the current session and passes events on to registered listeners.
 * initialize must run with a Context before updateNetStatus, searchFcdDevices or the connectivity
 * receiver can work, because it fills the system service fields they use.
 */
package com.galrorex.fcdremote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.galrorex.android.log.Log;
import com.galrorex.android.net.DeviceBrowser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class NetServiceManager {
	private static final String TAG = "NetServiceManager";
	private static final String INTERNET_CHECK_ADDR = "google.com";
	/**
	 * Private message codes that worker threads post to uiHandler. The handler turns these three
	 * into the public EVENT_ codes; any other what value it receives goes to listeners unchanged
	 * as the event code.
	 */
	private static final int MSG_ACTION_HOST_RESOLUTION_STARTED = 200+9;
	private static final int MSG_ACTION_HOST_RESOLUTION_COMPLETED = 200+10;
	private static final int MSG_ACTION_CONNECTION_INIT_COMPLETED = 200;
	public static final int EVENT_SESSION_OPENED = 1;
	public static final int EVENT_SESSION_CLOSED = 2;
	public static final int EVENT_SESSION_INIT_ERROR = 3;
	public static final int EVENT_SESSION_STATUS_UPDATE = 4;
	public static final int EVENT_SESSION_STATUS_UI_LIST_OPENED = 5;
	public static final int EVENT_CONNECTION_INIT_COMPLETED = 8;
	public static final int EVENT_HOST_RESOLUTION_STARTED = 20;
	public static final int EVENT_HOST_RESOLUTION_COMPLETED = 21;
	public static final int EVENT_ERROR = 0x7F;
	/**
	 * Stops initialize from running twice, which would register the connectivity receiver again
	 * and replace the stored Context.
	 */
	private boolean initialized = false;

	/**
	 * Set by the constructor, so the first object built becomes the shared instance.
	 */
	private static NetServiceManager _instance = null;
	private Context context;
	private ConnectivityManager networkManager;
	private DeviceBrowser deviceBrowser;
	private WifiManager wifiManager;
	private FcdSessionThread session;
	private NetworkStatus networkStatus;
    /**
     * Pending halves of one connection pair. A socket field holds the connected socket for its
     * port, or null after a failure. Its Init flag records that a result for that port has
     * arrived. Both flags must be true before the pair is turned into a session or dropped.
     */
    private Socket tmpCmdSocket=null;
    private Socket tmpStatSocket=null;
    private boolean tmpCmdSocketInit=false;
    private boolean tmpStatSocketInit=false;
	// Listeners
	private Set<OnNetServiceEventListener> listeners = new LinkedHashSet<OnNetServiceEventListener>();
    // EVENT HANDLERS
	// Queued networking events
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG,"handleMessage what:"+msg.what+" Obj:"+msg.obj);
			switch (msg.what) {
				case MSG_ACTION_CONNECTION_INIT_COMPLETED:	{
					ConnectionInitiatorThread cit = (ConnectionInitiatorThread)msg.obj;
					// A test connection only reports its result to listeners. Its socket is closed
					// and never joins a pair.
					if (cit.test) {
						notifyListeners(EVENT_CONNECTION_INIT_COMPLETED, cit);
						try {
							if (cit.socket!=null) cit.socket.close();
						} catch (IOException e) {}
						break;
					}
					// A socket still waiting for its pair is closed when a newer result for its
					// port replaces it.
					try {
						if (cit.port==FcdSessionThread.DEVICE_CMD_PORT && tmpCmdSocket!=null) tmpCmdSocket.close();
						if (cit.port==FcdSessionThread.DEVICE_STATUS_PORT && tmpStatSocket!=null) tmpStatSocket.close();
					} catch (IOException e) {}
					if (cit.connectionResult) {
						Log.i(TAG,"Connection initiated successfuly. "+cit.hostname+":"+cit.port);
						if (cit.port==FcdSessionThread.DEVICE_CMD_PORT) {
                            tmpCmdSocket = cit.socket;
                            tmpCmdSocketInit = true;
						} else
						if (cit.port==FcdSessionThread.DEVICE_STATUS_PORT) {
                            tmpStatSocket = cit.socket;
                            tmpStatSocketInit = true;
						}
					} else {
						Log.w(TAG,"Connection failed. "+cit.hostname+":"+cit.port);
						// A failure still sets the Init flag, so one failed half completes the
						// pair check instead of leaving the other half waiting forever.
						if (cit.port==FcdSessionThread.DEVICE_CMD_PORT) {
                            tmpCmdSocket = null;
                            tmpCmdSocketInit = true;
						} else if (cit.port==FcdSessionThread.DEVICE_STATUS_PORT) {
                            tmpStatSocket = null;
                            tmpStatSocketInit = true;
                        }
					}
					// Listeners see each non-test result for every port, before the pair outcome
					// is known.
					notifyListeners(EVENT_CONNECTION_INIT_COMPLETED, cit);
					// Wait for both the command and the status socket
					if (tmpCmdSocketInit && tmpStatSocketInit) {
						if (tmpStatSocket!=null && tmpCmdSocket!=null) {
							// Initialization of both sockets was completed
                            if (session!=null) {
                                // DISCONNECT FIRST!!!!
                                Log.w(TAG, "Session already active. Should disconnect!!!");
                                // The running session is asked to close before the field is
                                // overwritten; otherwise it would keep its sockets with no
                                // reference left to it.
                                session.requestClose(true);
                            }
							session = new FcdSessionThread(tmpCmdSocket,tmpStatSocket);
							// As a daemon thread, the session does not keep the process alive by
							// itself.
							session.setDaemon(true);
							session.setHandler(uiHandler);
							session.start();
						} else {
							notifyListeners(EVENT_SESSION_INIT_ERROR, cit);
                            try {
                                if (tmpCmdSocket!=null && !tmpCmdSocket.isClosed()) {
                                    tmpCmdSocket.close();
                                }
                                if (tmpStatSocket!=null && !tmpStatSocket.isClosed()) {
                                    tmpStatSocket.close();
                                }
                            } catch (IOException e) {}
						}
                        // Clearing all four fields lets the next pair start fresh. Without this, a
                        // single later result would match a stale flag from the previous pair.
                        tmpCmdSocket=null;
                        tmpStatSocket=null;
                        tmpCmdSocketInit=false;
                        tmpStatSocketInit=false;
					}
				} break;
				case MSG_ACTION_HOST_RESOLUTION_STARTED: {
					HostAddressResolver resolver = (HostAddressResolver) msg.obj;
					notifyListeners(EVENT_HOST_RESOLUTION_STARTED, resolver);
				} break; //HostAddressResolver
				case MSG_ACTION_HOST_RESOLUTION_COMPLETED: {
					HostAddressResolver resolver = (HostAddressResolver)msg.obj;
					notifyListeners(EVENT_HOST_RESOLUTION_COMPLETED, resolver);
				} break; //HostAddressResolver
				default: {
					notifyListeners(msg.what,msg.obj);
					super.handleMessage(msg);
				}	break;
			}
		}
	};
	
	protected NetServiceManager() {
		_instance = this;
	}
	
    /**
     * The first call builds the object, and the constructor stores it in _instance. Every later
     * call returns that same object.
     */
    public static synchronized NetServiceManager getInstance() {
    	if (_instance==null || !(_instance instanceof NetServiceManager)) {
    		return new NetServiceManager();
    	}
    	return _instance;
    }
    
    /**
     * Returns false and keeps the first Context if already initialized. The active-network check
     * only logs the network type; it does not change any state.
     */
    public boolean initialize(Context c) {
    	if (initialized) {
    		return false;
    	}
    	context = c;
        networkManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        networkStatus = NetworkStatus.getInstance();
        deviceBrowser = DeviceBrowser.getInstance(context);
 
        NetworkInfo netInfo = networkManager.getActiveNetworkInfo();
        if (netInfo==null || !netInfo.isAvailable()) {
        	Log.d(TAG,"initialize No Active Network!");
        } else {
            int type = netInfo.getType();
            switch (type) {
            	case ConnectivityManager.TYPE_MOBILE:
            		Log.i(TAG,"ActiveNetwork MOBILE");
            	break;
            	case ConnectivityManager.TYPE_WIFI:
            		Log.i(TAG,"ActiveNetwork WIFI");
                break;
            	default:break;
            }        	
        }
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        initialized=true;
        return true;
    }
    
    /**
     * Only the session is closed here; the receiver stays registered and the pending sockets stay
     * as they are.
     */
    public void destroy() {
        if (session!=null) {
        	session.requestClose(true);
        	session=null;
        }
    }
    
    public void registerListener(OnNetServiceEventListener l) {
    	listeners.add(l);
    }
    
    public void unregisterListener(OnNetServiceEventListener l) {
    	listeners.remove(l);
    }
    
    /**
     * Listeners are called one after another on the calling thread. For handler events, that is
     * the handler's thread.
     */
    private void notifyListeners(int what,Object o) {
    	if (listeners==null || listeners.isEmpty()) {
    		return;
    	}
    	for (OnNetServiceEventListener l:listeners) {
    		l.onNetServiceEvent(this,what,o);
    	}
    }
    
    public interface OnNetServiceEventListener {
    	public void onNetServiceEvent(NetServiceManager manager,int event,Object data);
    }
    
    /**
     * Fills the shared NetworkStatus. Any exception is logged, and fields not yet reached keep
     * their earlier values.
     */
    public void updateNetStatus() {
    	try {
	    	if (wifiManager.isWifiEnabled()) {
	            DhcpInfo dhcp = wifiManager.getDhcpInfo();
	            if (dhcp!=null) {
	            	Log.d(TAG,"ip:"+dhcp.ipAddress+" mask:"+dhcp.netmask+" gw:"+dhcp.gateway);
	            }
	            
	            networkStatus.wifi_enabled=true;
	            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	            int int_ip = wifiInfo.getIpAddress();
	            // WifiInfo gives the address with the first octet in the low byte. For example,
	            // 0x0100A8C0 becomes the bytes C0 A8 00 01, which is 192.168.0.1.
	            byte[] bytes = {(byte) (int_ip & 0xff), (byte) (int_ip >> 8 & 0xff),(byte) (int_ip >> 16 & 0xff), (byte) (int_ip >> 24 & 0xff) };
	
	            InetAddress ip = InetAddress.getByAddress(bytes);
	            Log.d(TAG,"Wifi IP: "+ip.getHostAddress());
	        	networkStatus.control_ip=ip;
	            networkStatus.BSSID = wifiInfo.getBSSID();
	            networkStatus.SSID = wifiInfo.getSSID();
	    	} else {
	        	networkStatus.wifi_enabled=false;
	        }
	    	
	    	// Traffic counters are copied only while a session exists; otherwise they keep their
	    	// last values.
	    	if (session!=null) {
	    		networkStatus.rxCmdBytes = session.getCmdRxBytes();
	    		networkStatus.rxStatusBytes = session.getStatusRxBytes();
	    		networkStatus.txCmdBytes = session.txCmdBytes;
	    		networkStatus.txStatusBytes = session.txStatusBytes;
	    	}
        } catch (Exception e) {Log.e(TAG, e.getMessage());}
    }
    
    public FcdSessionThread getSession() {
    	return session;
    }
    
    /**
     * Opens a single port. A session needs results for both DEVICE_CMD_PORT and DEVICE_STATUS_PORT
     * (see connectFcdDevice).
     */
    public void initConnection(String host,int port) {
    	new ConnectionInitiatorThread(host,port,false).start();
    }
    
    /**
     * A test result only goes to listeners and its socket is then closed, so it never touches the
     * pending pair.
     */
    public void testConnection(String host,int port) {
    	new ConnectionInitiatorThread(host,port,true).start();
    }

    public void searchFcdDevices() {
    	deviceBrowser.startDeviceSearch();
    }
    
    /**
     * The two attempts run on separate threads, and the handler completes the pair whichever
     * result arrives first.
     */
    public void connectFcdDevice(String host) {
    	this.initConnection(host, FcdSessionThread.DEVICE_CMD_PORT);
    	this.initConnection(host, FcdSessionThread.DEVICE_STATUS_PORT);
    }
    
    /**
     * Reuses the current session's address. The old session is closed only when the new pair fully
     * connects; if either port fails, it is left running.
     */
    public void reconnect() {
    	if (session!=null) {
    		InetAddress host = session.deviceHost;
    		this.initConnection(host.getHostAddress(), FcdSessionThread.DEVICE_CMD_PORT);
    		this.initConnection(host.getHostAddress(), FcdSessionThread.DEVICE_STATUS_PORT);
    	}
    }
    
   	public String getSessionAddress() {
    	if (session!=null) {
    		return session.deviceHost.getHostAddress();
    	}
    	return null;
    }
   	
    /**
     * Commands are dropped without notice when there is no live session.
     */
    public void enqueueCommandRequest(FcdSessionThread.DeviceCommand cmd, String data) {
    	if (session != null && session.isAlive()) {
    		session.enqueueCommandRequest(cmd, data);
    	}
    }
    
    public void resetWaitForData() {
    	if (session!=null && session.isAlive()) {
    		session.resetWaitForData();
    	}
    }
    
    /**
     * Null or empty input returns false and starts no thread. Otherwise the outcome arrives later
     * as host-resolution events carrying the resolver.
     */
    public boolean resolveHostAddress(String host) {
    	if (host!=null && !host.isEmpty()) {
    		new Thread(new HostAddressResolver(host,uiHandler)).start();
    		return true;
    	}
    	return false;
    }

    /**
     * Queries the Connectivity Manager for an active network connection and 
     * returns true if a connection exists, and false if it does not. (Or, 
     * if it's not possible to retrieve a notion of a connection.)
     */
    public static boolean isNetworkConnected(Context c) {
        ConnectivityManager networkManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the presence of an active NetworkInfo is tested; its connected state is not read.
        NetworkInfo ni = networkManager.getActiveNetworkInfo();
        if (ni==null) {
        	return false;
        }
        return true;
    }
    
	/**
	 * Resolves one host name on its own thread and reports start and finish through the handler.
	 * It passes itself as the message object, so listeners read result and addr from it.
	 */
	public static class HostAddressResolver implements Runnable {
		public final String hostStr;
		public final Handler handler;
		public boolean result = false;
		public InetAddress addr;
		public HostAddressResolver(String host,Handler h) {
			this.hostStr = host;
			this.handler = h;
		}
		@Override
		public void run() {
			// Reset so that running the same resolver again does not report an earlier success.
			result = false;
			// Send a message to UI to indicate starting operation
			if (handler!=null) {
				handler.sendMessage(handler.obtainMessage(MSG_ACTION_HOST_RESOLUTION_STARTED,this));
			}
			try {
				addr = InetAddress.getByName(hostStr);
				if (addr!=null && !addr.equals("")) {
					result = true;
				}
			} catch (UnknownHostException e) {}
			// Sent on failure too, so listeners must check result before using addr.
			if (handler!=null) {
				handler.sendMessage(handler.obtainMessage(MSG_ACTION_HOST_RESOLUTION_COMPLETED,this));
			}
		}
	}
	
	/**
	 * Diagnostic only: logs each interface's name and whether it is up, and changes no state.
	 */
	public static void interfaceCheck() {
		try {
			ArrayList<NetworkInterface> ifs = Collections.list(NetworkInterface.getNetworkInterfaces());
			if (ifs==null || ifs.size()<=0) {
				Log.w(TAG,"interfaceCheck Failed getting interface list.");
			} else {
				for (NetworkInterface nif:ifs) {
					Log.i(TAG,"IF:"+nif.getDisplayName()+" up:"+nif.isUp());
				}
			}
		} catch (SocketException e) {e.printStackTrace();}
	}
	
	/**
	 * Connects one socket to hostname:port with retries and posts itself to uiHandler when done.
	 * The handler reads the socket, port, test flag and result straight from its fields.
	 */
	public class ConnectionInitiatorThread extends Thread {
		private static final String TAG = "ConnectionInitiatorThread";
		private boolean test=false;
		private String hostname=null;
		private int port=0;
		private SocketAddress sa=null;
		private InetAddress hostAddr=null;
		private Socket socket=null;
		private boolean connectionResult=false;
		/**
		 * Allows up to four connect attempts of 2000 ms each, so an unreachable host is given up
		 * after about eight seconds.
		 */
		private int retryCount=4;
		 
		public ConnectionInitiatorThread(String host,int port,boolean test) {
			this.test = test;
			this.hostname = host;
			this.port = port;
		}
		
		private void init() throws UnknownHostException {
			hostAddr = InetAddress.getByName(hostname);
			sa = new InetSocketAddress(hostAddr,port);
		}
		
		public Socket getSocket() {
			return socket;
		}
		
		public boolean getResult() {
			return connectionResult;
		}
		
		public boolean isTest() {
			return test;
		}
		public int getPort() {
			return port;
		}
		
		public InetAddress getHostAddress() {
			return hostAddr;
		}
		@Override
		public void run() {
			super.run();
			try {
				init();
				// If the name cannot be resolved, socket stays null. The retry loop is then
				// skipped, the result stays false and the completion message is still posted.
				socket = new Socket();
				socket.setTcpNoDelay(true);
				socket.setKeepAlive(true);
			} catch (UnknownHostException e) {
				Log.w(TAG,"Failed creating socket - UnknownHostException");
			} catch (SocketException e) {
				Log.w(TAG,"Failed creating socket - SocketException");
			}
			while (socket!=null && !socket.isConnected() && retryCount>0) {
				try {
					socket.connect(sa,2000);
				} catch (IOException e) {
					Log.w(TAG,"Failed establishing connection (retry:"+retryCount+") with "+sa.toString());
					// A failed connect closes its socket, so a retry needs a new one.
					if (retryCount>1) {
						try {
							socket = new Socket();
							socket.setTcpNoDelay(true);
							socket.setKeepAlive(true);
						} catch (SocketException se) {}
					}
				}
				// Trace: after the fourth failure retryCount is 1, so no new socket is made. The
				// loop then ends with an unconnected socket and connectionResult stays false.
				retryCount--;
			}
			if (socket!=null && socket.isConnected() ) {
				connectionResult=true;
			}
			
			// Send a message to UI to indicate the connection attempt has finished
			uiHandler.sendMessage(Message.obtain(uiHandler, MSG_ACTION_CONNECTION_INIT_COMPLETED, this));
		}
	}
	
    /**
     * Only logs connectivity changes; it does not start or stop any connection.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.d(TAG,"onReceive "+intent.getAction());
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean noConnectivity =intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,false);
                int type = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);

                if (noConnectivity) {
                	Log.d(TAG,"NO CONNECTION");
                } else {
                	Log.d(TAG,"CONNECTION");
                }
                // -1 is the default given above, so it means the intent carried no network type.
                if (type!=-1) {
                    NetworkInfo info = networkManager.getNetworkInfo(type);
                    Log.d(TAG,"onReceive CONNECTIVITY_ACTION connected:"+info.isConnected());
                    
                } else {
                	Log.d(TAG,"missing EXTRA_NETWORK_TYPE");
                }
            }
        }
    };
}
