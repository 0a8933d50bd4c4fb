/*
 * Joins a WiFi network described by a URI and then optionally runs a login step. connectFromUri
 * extracts the SSID, passkey and login options and starts ConnectTask, an AsyncTask that, on a
 * worker thread, replaces or reuses the network's configuration, enables it and polls until it
 * connects. It then either registers a free tariff over HTTP while the process is bound to WiFi,
 * or opens a login page in a viewing activity. onPostExecute, on the main thread, dismisses the
 * fragment's request and reports the outcome by toast and analytics. isOnWifi separately checks
 * whether the active network is WiFi.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import app.settings.AppLogger;
import app.ui2.BaseWebFragment;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class WifiConnector {
	
	// -- parse SSID, passkey and login options from the URI and start connecting
	
	public static void connectFromUri(Uri uri, BaseWebFragment bwf) {
		
		// The SSID is the URI path without its leading slash, and the passkey is the user-info
		// after its first colon. For example, user-info "x:pa:ss" and path "/Hall" give ssid
		// "Hall" and passkey "pa:ss". Without user-info or a colon the passkey stays null and an
		// open network is configured.
		String ssid = uri.getPath();
		if(ssid.startsWith("/")) {
			ssid = ssid.substring(1);
		}
		
		String passkey = null;
		
		String userInfo = uri.getUserInfo();
		if(userInfo != null) {
			String[] parts = userInfo.split(":", 2);
			if(parts.length == 2) {
				passkey = parts[1];
			}
		}
		
		String provider = uri.getQueryParameter("login");
		String loginPage = uri.getQueryParameter("url");
		
		startConnect(ssid, passkey, provider, loginPage, bwf);
	}
	
	private static void startConnect(String ssid, String passkey, String provider, String loginPage, BaseWebFragment bwf) {
		
		// Called on the caller's thread before the task starts; onPostExecute calls dismissRequest
		// if the fragment is still reachable.
		bwf.requestShowId(10);
	
		// The order matters: doInBackground reads provider, ssid, passkey and loginPage from
		// args[0] to args[3].
		new ConnectTask(bwf).execute(provider, ssid, passkey, loginPage);
	}

	/**
	 * Holds the fragment only through a weak reference, so a running attempt does not keep it
	 * alive. The result is a Boolean for a finished attempt or an Exception for a failed one.
	 */
	private static class ConnectTask extends AsyncTask<Object, Void, Object> {

		WifiManager wifiManager;
		ConnectivityManager connectivityManager;

		private WeakReference<BaseWebFragment> viewRef;
		/**
		 * Written in doInBackground and read in onPostExecute for analytics; AsyncTask makes the
		 * background write visible on the main thread.
		 */
		String ssid;
		
		
		public ConnectTask(BaseWebFragment bwf) {
			wifiManager = (WifiManager)SymeVexCFApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			connectivityManager = (ConnectivityManager)SymeVexCFApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
			this.viewRef = new WeakReference<BaseWebFragment>(bwf);
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Sends two form-encoded POSTs. The create-session reply is JSON with ok, session and
		 * tariffs. The first tariff whose is_free is true is chosen, and its id, together with the
		 * session, is posted to register/free/. A non-200 code, an ok that is not true, or no free
		 * tariff logs the reply and throws.
		 */
		String registerFreeTariff() {

			// the portal's base address: urlconfig m3connect_api_url where the content sets it
			String apiBase = SymeVexCFApp.getInstance().getUrlConfig().getString("m3connect_api_url", "https://portal.m3connect.de/api/v1/");
			String apiHost = apiBase + "create-session/";
			String apiKey = "YOUR_API_KEY";
			String query = "authorization=api_key%3D" + apiKey + "&with-tariffs=1";
			
			try {
				StringBuffer response = new StringBuffer(); 
				int rc = HttpClient.postString(apiHost, query, null, response);
				if(rc == 200) {
					String sresponse = response.toString();
					JSONObject res = new JSONObject(sresponse);
					if(!res.get("ok").equals(true)) {
						AppLogger.info("response: " + sresponse);
						throw new RuntimeException("unexpected response from server");
					}
					
					JSONArray tariffs = res.getJSONArray("tariffs");
					Integer tariffId = null;
					for(int i=0; i<tariffs.length(); i++) {
						
						JSONObject tariff = tariffs.getJSONObject(i);
						if(tariff.getBoolean("is_free")) {
						
							tariffId = (Integer)tariff.get("id");
							break;
						}
					}

					if(tariffId == null) {
						AppLogger.info("response: " + sresponse);
						throw new RuntimeException("no free tariff found");
					}
					
					String regRequest = "authorization=session%3D" + res.get("session") + "&" +
							"tariff=" + tariffId + "&" +
							"registration_type=terms-only&registration[terms]=1";
					StringBuffer regRespBuf = new StringBuffer();
					String regApiHost = apiBase + "register/free/";
					int rcr = HttpClient.postString(regApiHost, regRequest, null, regRespBuf);
					if(rcr == 200) {
						return regRespBuf.toString();
					}
					else {
						AppLogger.info("serverResponse: " + sresponse);
						AppLogger.info("request: " + regRequest);
						AppLogger.info("response: " + regRespBuf.toString());
						throw new RuntimeException("unexpected response from server: " + rcr);
					}
				}
				else {
					AppLogger.info("response: " + response.toString());
					throw new RuntimeException("unexpected response from server: " + rc);
				}
			} catch (Throwable e) {
				// rethrowUnchecked throws e itself, even a checked exception, so callers see the
				// original type; the throw keyword only lets the method end without a return
				// value.
				throw rethrowUnchecked(e);
			}
			
		}
		
		/**
		 * Verbinden mit W-LAN im Hintergrund
		 */
		@Override
		protected Object doInBackground(Object... args) {

			String provider = (String)args[0];
    		ssid = (String)args[1];
    		// Configured SSIDs are kept in double quotes, so the quoted form, such as "Hall" for
    		// Hall, is used both for matching and for the new configuration.
    		String quotSsid = "\"" + ssid + "\"";
	        String passkey = (String)args[2];
	        String loginPage = (String)args[3];
	        
	        // -1 means no usable configuration; if addNetwork fails it stays -1, and the task ends
	        // with an exception result.
	        int networkId = -1;
			try {
				wifiManager.setWifiEnabled(true);
		        
				AppLogger.info("connecting with: \"" + ssid + "\"");
				List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
				if(configuredNetworks != null) {
					for(WifiConfiguration conf: configuredNetworks) {
						
						// Only the first matching configuration is handled. If it is removed, a
						// fresh one is created below; otherwise its id is reused.
						if(quotSsid.equals(conf.SSID)) {
							networkId = conf.networkId;
							AppLogger.info("removing existing: " + networkId);
							if(!wifiManager.removeNetwork(networkId)) {
								// keep using the existing configuration
								AppLogger.info("removing failed: " + networkId);
							}
							else {
								networkId = -1;
							}
							break;
						}
					}
				}
				
				if(networkId == -1) {
	
					// -- W-LAN-Netz für dieses Netzwerk erstellen:
	  
			 		WifiConfiguration wificonf = new WifiConfiguration();
			 		// With hiddenSSID the device probes for the SSID by name, so a network that
			 		// does not broadcast it can still be joined.
			 		wificonf.hiddenSSID = true;
			 		wificonf.status = WifiConfiguration.Status.ENABLED;
			 		wificonf.SSID = quotSsid;
			 		
			 		// A non-empty passkey gives WPA/WPA2-PSK with TKIP and CCMP; a null or empty
			 		// one gives an open network with no key management.
			 		if(!TextUtils.isEmpty(passkey)) {
	
				 		wificonf.preSharedKey= "\"" + passkey + "\"";
				 		wificonf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				 		wificonf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				 		wificonf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				 		wificonf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				 		wificonf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				 		wificonf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				 		wificonf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				 		wificonf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			 		}
			 		else {
			 			wificonf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			 		}
			        networkId = wifiManager.addNetwork(wificonf);
				}
		        if(networkId != -1) {

		        	// Disconnect before enabling the network
		        	wifiManager.disconnect();
		        	// The pause lets the disconnect take effect before enableNetwork, whose true
		        	// argument disables the other networks so this one is chosen.
		        	Thread.sleep(1000);
		        	wifiManager.enableNetwork(networkId, true);
		        }
		        
			} catch(Exception e) {
				// Errors here, including an interrupted sleep, are only logged; networkId alone
				// decides whether the task goes on.
				AppLogger.error(e);
			}
			
			if(networkId == -1) {
				// Returned rather than thrown, so onPostExecute reports a failure and logs it.
				return new RuntimeException("could not add WiFi connection");
			}
	        
	        boolean isM3 = (provider != null && provider.equals("m3connect"));
	        
	        try {
				int waitCtr = 0;
		       	while(true) {
		       		
		       		// Polls every 250 ms. When isM3 is set, the current connection's id equalling
		       		// networkId also ends the wait, even before the connectivity state reports
		       		// connected.
		       		boolean connected = isWifiConnected(connectivityManager);

		       		// for M3 a matching network id also ends the wait
		       		if (connected || ( isM3 && wifiManager.getConnectionInfo().getNetworkId() == networkId )) {
		       			// wifi connected, stop waiting
		       			break;
		        	}
		        	else if (waitCtr >= 30) {
		        		// 30 loops of 250ms = 7.5s
		        		break;
		        	}
		        	Thread.sleep(250);
		        	waitCtr++;
		       	}
				
				// A timeout is a failure only if WiFi is still down at this last check. A loop
				// that ended early has waitCtr below 30 and skips this.
				if (waitCtr >= 30 && !isWifiConnected(connectivityManager)) {
					AppLogger.info("timeout waiting for WiFi connection");
					return new Boolean(false);
				}
				
	       		// Any connected WiFi is not enough: the current network id must be the one enabled
	       		// above, or the result is false.
	       		if (wifiManager.getConnectionInfo().getNetworkId() != networkId ) {
	       			// error connecting, stop here
	       			AppLogger.info("connected to network " + wifiManager.getConnectionInfo().getNetworkId() + " instead of " + networkId);
	       			return new Boolean(false);
	       		} else {
	       			AppLogger.info("proceeding with network " + wifiManager.getConnectionInfo().getNetworkId());
	       		}

	       		Intent loginIntent = null;
	       		if(isM3) {

	    			Thread.sleep(250);
	            	
        			// lck pairs the callback's notifyAll with the wait below. The wait ends on the
        			// notify or after 2 seconds, whichever comes first, and registration proceeds
        			// in both cases.
        			final Object lck = new Object();
        			NetworkRequest.Builder request = new NetworkRequest.Builder();
        			request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        			
        			// bind the process to the WiFi network before calling the M3 API
                	connectivityManager.requestNetwork(request.build(), new ConnectivityManager.NetworkCallback() {
                		
                		@Override
                		public void onAvailable(Network network) {
                			
                			AppLogger.info("network available");
                			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                				// Binding sends this process's sockets over the WiFi network, so
                				// the API calls use it even when another network is the default;
                				// before M the older static method does the same.
                				connectivityManager.bindProcessToNetwork(network);
                			}
                			else {
                				ConnectivityManager.setProcessDefaultNetwork(network);
                			}
    						// Unregistering inside onAvailable means the binding is done only
    						// once.
    						connectivityManager.unregisterNetworkCallback(this);
    						AppLogger.info("stopping wait");
                			synchronized(lck) {
                				lck.notifyAll();
                			}
                		}
                	});

        			AppLogger.info("starting wait");
                	
                	// wait for network callback
                	synchronized(lck) {
                		lck.wait(TimeUnit.SECONDS.toMillis(2));
                	}
        			AppLogger.info("wait finished");

                	try {
                		// A failure goes to the outer catch and becomes the task result; the
                		// finally block first unbinds the process, so later traffic uses the
                		// default network again.
                		registerFreeTariff();
                	}
                	catch(Exception e) {
                		throw e;
                	}
                	finally {
		        		// Reset processNetwork
		       			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    				connectivityManager.bindProcessToNetwork(null);
		       			}
		       			else {
		       				ConnectivityManager.setProcessDefaultNetwork(null);
		       			}
		        	}
	       		}
	       		else if(!TextUtils.isEmpty(loginPage)) {
		    		try {
						// NEW_TASK is required because the activity is started from the
						// application context, not from an Activity.
						loginIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UriUtils.withHttp(loginPage)));
						loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					} catch(Exception ex) {
						AppLogger.error(ex);
					}
	    		}
	       		
	       		if(loginIntent != null) {
		    		try {
	    				SymeVexCFApp.getInstance().startActivity(loginIntent);
					} catch(Exception ex) {
						AppLogger.error(ex);
					}
		    	}
	        	
			} catch(Exception ex) {
				// Exceptions from sleeping, waiting or registration become the task result instead
				// of escaping the worker thread.
				return ex;
			}
			
			return new Boolean(true);
		}
		
		
		/**
		 * Runs on the main thread. Only Boolean true counts as success; false and any returned
		 * exception are failures, and only exceptions are logged as network errors. Analytics are
		 * recorded even when the fragment is gone, but the toasts need it.
		 */
		@Override
		protected void onPostExecute(Object result) {
			
			// -- Aufräumen und Ergebnis melden:
			
			BaseWebFragment bwf = viewRef.get();
			if (bwf != null) {
				bwf.dismissRequest();
			}
			
			boolean resultVal = (result instanceof Boolean) ? ((Boolean)result).booleanValue() : false;
			if(resultVal) {
				AnalyticsTracker.getInstance().trackWifiConnect(ssid, true);
				if (bwf != null) {
					Toast.makeText(bwf.getContext(), R.string.connected_to_wifi_success, Toast.LENGTH_SHORT).show();
				}
			}
			else {
				AnalyticsTracker.getInstance().trackWifiConnect(ssid, false);
				if (bwf != null) {
					Toast.makeText(bwf.getContext(), R.string.connected_to_wifi_failure, Toast.LENGTH_SHORT).show();
				}
				if(result instanceof Exception) {
					AppLogger.logNetworkError(ConnectTask.class, (Exception)result);
				}
			}

		}
	}
	
	/**
	 * Are we at the moment connected to any Wifi Network?
	 */
	private static boolean isWifiConnected(ConnectivityManager cm) {
		// getNetworkInfo can return null; the logging call then throws, the exception is swallowed
		// and false is returned.
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		try {
			AppLogger.info("WiFi state: " + info.getDetailedState().toString());
		} catch(Exception ex) {
		}
		return (info != null && info.isConnected());
    }
	
	/**
	 * Looks only at the active network: before M by its NetworkInfo type and connected state, from
	 * M on by its transport capabilities.
	 */
	public static boolean isOnWifi() {
		
		ConnectivityManager conman = (ConnectivityManager)SymeVexCFApp.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        	NetworkInfo networkInfo = conman.getActiveNetworkInfo();
            return networkInfo != null &&
                    networkInfo.isConnected() &&
                    networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        else {
            Network network = conman.getActiveNetwork();
            boolean result = false;
            if(network != null) {
	            NetworkCapabilities capabilities = conman.getNetworkCapabilities(network);
	            result = (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
            }
            return result;
        }
    }
	
	/**
	 * Throws e unchanged, even a checked exception, because the cast to T is unchecked and erased
	 * at runtime. It never returns; the RuntimeException return type lets callers write throw
	 * rethrowUnchecked(e).
	 */
	@SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        throw (T)e; // rely on vacuous cast
    }
}
