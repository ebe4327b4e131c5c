/*
 * Shows which of the stored beacons are in range right now, with the live radio readings for each
 * one next to its stored fields. onCreate registers the beacon layout parser, loads the stored
 * beacons and binds to the beacon service. onBeaconServiceConnect then starts ranging one region
 * per stored beacon and installs a notifier that rebuilds the list on every callback. regionsList,
 * regionsMap and beaconsMap are shared by the notifier and BeaconAdapter and stay null until the
 * service connects. Ranging stops in onStop and onDestroy and restarts in onResume; background
 * mode is switched on in onPause and off in onResume.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.gagohs2015.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconDebugScreen extends TimedDualPaneActivity implements BeaconConsumer {
	protected static final String TAG = "RangingActivity";
	/**
	 * BeaconManager.getInstanceForApplication returns one manager for the whole application, so
	 * the parser and ranging state set here are shared with other screens.
	 */
	private BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
	/**
	 * Latest Beacon reading per region, written only by the range notifier; a region has an entry
	 * once it has been seen at least once.
	 */
	HashMap<Region, Beacon> beaconsMap;
	List<Region> regionsList;
	/**
	 * Maps each ranged Region back to the stored IBeacon it came from, so the Region passed to the
	 * notifier must match these keys as map keys.
	 */
	HashMap<Region, IBeacon> regionsMap;
	List<IBeacon> showBeaconsList;
	TextView empty;
	/**
	 * The "hh" pattern is a 12-hour clock with no AM/PM marker, so 13:05:09 is shown as 01:05:09.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss");
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.setContentView(R.layout.generic_list_with_search);
		BeaconParser parser = new BeaconParser()
		.setBeaconLayout(this.getString(R.string.beacon_layout));
		// The parser is added only when it is not already in the list, so creating this screen
		// again does not register the same layout a second time.
		if (!this.beaconManager.getBeaconParsers().contains(parser)) {
			this.beaconManager.getBeaconParsers().add(parser);
		}
		
		this.showBeaconsList = IBeaconManger.getAllBeacons(this);
		// bind connects asynchronously and then calls onBeaconServiceConnect, which reads
		// showBeaconsList, so the list must be loaded before this call.
		this.beaconManager.bind(this);
		BeaconManager.setDebug(true);
		this.defaultBar.setTitle("Beacon Debug");
		this.findViewById(R.id.searchText).setVisibility(View.GONE);
		
		// This view is shown or hidden by updateBeaconsListView according to the adapter's row
		// count.
		empty = (TextView) findViewById(android.R.id.empty);
		empty.setText("No Beacons in range");
	}

	@Override
	public void onBeaconServiceConnect() {
		// The order of regionsList sets the order of the rows in BeaconAdapter.
		this.regionsList = new ArrayList<>();
		regionsMap = new HashMap<>();
		for(IBeacon beacon: showBeaconsList){
			try {
				Region region = beacon.getRegion();
				this.beaconManager.startRangingBeaconsInRegion(region);
				this.regionsList.add(region);
				this.regionsMap.put(region, beacon);
			} catch (RemoteException e) {
				e.printStackTrace();
				Log.d("debug", "Error starting ranging for "+beacon.name+" ERROR: " + e.getMessage());
			}
		}
		this.beaconsMap = new HashMap<Region, Beacon>();
		this.beaconManager.setRangeNotifier(new RangeNotifier() {
			@Override
			public void didRangeBeaconsInRegion(Collection<Beacon> beaconsCollection, Region region) {
				// Only the first beacon in the collection is kept. An empty callback leaves the
				// previous reading in beaconsMap, so the beacon stays in the list after it goes
				// out of range.
				if (beaconsCollection.size() > 0) {
					Beacon b = beaconsCollection.iterator().next();
					beaconsMap.put(region, b);
					IBeacon beacon = regionsMap.get(region);
					// The stored IBeacon is changed in place, so the put on the next line stores
					// the same object again.
					beacon.lastDetected = new Date();
					regionsMap.put(region, beacon);
				}
				// Called on every ranging callback, including empty ones, and on the service's
				// thread rather than the UI thread.
				updateBeaconsListView();
			}
		});
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(this.beaconManager != null && this.regionsList != null){
			for(Region r: regionsList){
				try {
					beaconManager.stopRangingBeaconsInRegion(r);
				} catch (RemoteException e) {
					e.printStackTrace();	
				}
			}
		}
		FMApplication.activityStopped(this);
	}
	
	/**
	 * A new adapter is built from the current maps on the calling thread, and only the swap into
	 * the ListView is posted to the UI thread.
	 */
	private void updateBeaconsListView(){
		final ListView lv = (ListView) this.findViewById(android.R.id.list);
		final ListAdapter adapter = new BeaconAdapter();
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int index = lv.getFirstVisiblePosition();
				lv.setAdapter(adapter);	
				// Scrolls back to the row that was at the top before the swap, with zero offset,
				// so refreshing does not jump the list to the top.
				lv.setSelectionFromTop(index, 0);
				if (adapter.getCount() > 0) {
					empty.setVisibility(View.GONE);
				}else {
					empty.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Builds a snapshot of the beacons that have been seen, in regionsList order.
	 */
	private class BeaconAdapter extends BaseAdapter{
		private ArrayList<IBeacon>  beaconsList;
		
		public BeaconAdapter(){
			this.beaconsList = new ArrayList<IBeacon>();
			for(Region r: regionsList){
				Beacon b = beaconsMap.get(r);
				if(b != null){
					IBeacon showBeacon = regionsMap.get(r);
					// Attaches the latest reading to the stored IBeacon, so getView can read both
					// the stored fields and the live ones from a single object.
					showBeacon.beacon = b;
					this.beaconsList.add(showBeacon);	
				}
			}
		}

		@Override
		public int getCount() {
			return beaconsList.size();
		}

		@Override
		public Object getItem(int pos) {
			return this.beaconsList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// The RSSI is used as the item id, so two rows can share an id and a row's id changes
			// with every reading.
			return beaconsList.get(pos).beacon.getRssi();
		}

		@Override
		public View getView(int position, View view, ViewGroup container) {
			
			if (view == null) {
				view = LayoutInflater.from(BeaconDebugScreen.this).inflate(R.layout.beacon_debug_row,null);
			}
			IBeacon showBeacon = this.beaconsList.get(position);
			Beacon beacon = showBeacon.beacon;
			TextView tv = (TextView)view.findViewById(R.id.tv_1);
			tv.setText("UUID: " + beacon.getId1());
			
			TextView tv1 = (TextView)view.findViewById(R.id.tv_16);
			tv1.setText("ServerId: " + showBeacon.serverId);
		
			tv = (TextView)view.findViewById(R.id.tv_2);
			tv.setText("Max: " + beacon.getId2());
			
			tv = (TextView)view.findViewById(R.id.tv_3);
			tv.setText("Min: " + beacon.getId3());

			tv = (TextView)view.findViewById(R.id.tv_4);
			tv.setText("Name: " + showBeacon.name);
			
			tv = (TextView)view.findViewById(R.id.tv_11);
			tv.setText("Physical label: " + showBeacon.physicalLabel);
			
			tv = (TextView)view.findViewById(R.id.tv_12);
			tv.setText("Group name: " + showBeacon.groupName);
			
			tv = (TextView)view.findViewById(R.id.tv_5);
			tv.setText("Range:  " + IBeaconManger.getRange(beacon.getDistance()));

			tv = (TextView)view.findViewById(R.id.tv_13);
			tv.setText("Distance: " + String.format("%.4f", beacon.getDistance()) + " meters");
			
			tv = (TextView)view.findViewById(R.id.tv_6);
			tv.setText("Bluetooth Address: " + beacon.getBluetoothAddress());
			
			tv = (TextView)view.findViewById(R.id.tv_7);
			tv.setText("Type code: " + beacon.getBeaconTypeCode());

			tv = (TextView)view.findViewById(R.id.tv_8);
			tv.setText("RSSI: " + beacon.getRssi());
			
			tv = (TextView)view.findViewById(R.id.tv_9);
			tv.setText("TxPower: " + beacon.getTxPower());
			
			tv = (TextView)view.findViewById(R.id.tv_10);
			// lastDetected is set in the same notifier step that fills beaconsMap, so every row in
			// this adapter has a timestamp.
			tv.setText("Last detected: " + dateFormat.format(showBeacon.lastDetected));
			
			tv = (TextView)view.findViewById(R.id.tv_14);
			tv.setText("Deleted: " + showBeacon.deleted);
			
			tv = (TextView)view.findViewById(R.id.tv_15);
			tv.setText("Activated: " + showBeacon.activated);

			return view;
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// regionsList is still null if the service never connected.
		if (this.regionsList != null) {
			for (Region r : regionsList) {
				try {
					beaconManager.stopRangingBeaconsInRegion(r);
				} catch (RemoteException e) {
					e.printStackTrace();
					Log.d("debug", "Unable to stop Raning " + r.getUniqueId());
				}
			}
		}
		this.beaconManager.unbind(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Background mode is only changed when bound; a pause before the service connects skips
		// it.
		if (this.beaconManager.isBound(this)) {
			this.beaconManager.setBackgroundMode(true);
		}
		this.actionBar.detach(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (this.beaconManager.isBound(this)) {
			this.beaconManager.setBackgroundMode(false);
			// Restarts ranging for the same regions that onStop stopped.
			if (this.regionsList != null) {
				for (Region r : regionsList) {
					try {
						beaconManager.startRangingBeaconsInRegion(r);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
		FMApplication.activityResumed(this, true);
		SplashScreenFragment.handleResume(this);
		this.actionBar.attach(this);
	}
}
