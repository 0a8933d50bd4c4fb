/*
 * Registers the manager's regions as Play services geofences. connect builds and connects a
 * GoogleApiClient. When the connection comes up, onConnected checks fine location permission,
 * builds one circular geofence per region, and registers them with a PendingIntent that starts
 * GeofenceIntentService. The region name is used as the request id so the service can map events
 * back to regions.
 */
package app.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import androidx.core.content.ContextCompat;

public class GeofenceRegistrar implements GoogleApiClient.ConnectionCallbacks {

	private GoogleApiClient client;
	private Context context;

	/**
	 * Created once and reused, so later registrations deliver to the same service intent.
	 */
	PendingIntent pendingIntent;

	private PendingIntent getPendingIntent() {
		if (pendingIntent != null) {
			return pendingIntent;
		}
		Intent intent = new Intent(context, GeofenceIntentService.class);
		int flags = 0;
		// Location services fill in the intent, so it must be mutable. FLAG_MUTABLE is only defined
		// from API 31 on, and older versions are mutable by default and pass no mutability flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flags = PendingIntent.FLAG_MUTABLE;
		}
		// Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent per context for the
		// service.
		pendingIntent = PendingIntent.getService(context, 0, intent, flags | PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	private GeofencingRequest buildGeofencingRequest() {
		List<Geofence> geofences = new ArrayList<Geofence>();
		for (Map.Entry<String, GeofenceRegion> entry : GeofenceManager.getInstance().getRegions().entrySet()) {
			GeofenceRegion region = entry.getValue();
			// Fences never expire, use the configured timeout in milliseconds as loitering delay,
			// allow up to 60 s delivery latency, and report enter and exit, the two codes
			// GeofenceAction.matchesTrigger accepts.
			Geofence fence = new Geofence.Builder()
					.setRequestId(region.getName())
					.setCircularRegion(region.getLat(), region.getLng(), region.getRadius())
					.setExpirationDuration(Geofence.NEVER_EXPIRE)
					.setLoiteringDelay(GeofenceManager.getInstance().getTimeout() * 1000)
					.setNotificationResponsiveness(60 * 1000)
					.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();

			geofences.add(fence);
		}
		if (!geofences.isEmpty()) {
			GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
			// An initial trigger of 0 requests no event for fences the device is already inside
			// when they are registered.
			builder.setInitialTrigger(0);
			builder.addGeofences(geofences);
			return builder.build();
		}
		// Null when there are no regions; onConnected then registers nothing.
		return null;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Without fine location permission nothing is registered, and this class makes no later
		// attempt.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			GeofencingRequest geofencingRequest = buildGeofencingRequest();
			if (geofencingRequest != null) {
				LocationServices.GeofencingApi.addGeofences(client, geofencingRequest, getPendingIntent());
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	/**
	 * The client is created only when Play services are available and the optional config is
	 * non-empty. Otherwise the client stays null and onConnected never runs.
	 */
	public void connect(Context context) {
		// Kept for onConnected and getPendingIntent, which run after the connection completes.
		this.context = context;
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		if (availability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {

			if (SymeVexCFApp.getInstance().getOptionalConfig() != null && !SymeVexCFApp.getInstance().getOptionalConfig().isEmpty()) {
				client = new GoogleApiClient.Builder(context)
						.addConnectionCallbacks(this)
						.addApi(LocationServices.API)
						.build();

				client.connect();
			}
		}

	}
}
