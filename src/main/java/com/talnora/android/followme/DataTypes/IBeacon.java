package com.talnora.android.followme.DataTypes;

import android.content.Context;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

import java.util.Date;

/**
 * A show beacon (show table beacons, decrypted). guid is the proximity UUID, majorVersion and
 * minorVersion the major and minor ids (-1 matches any). beacon and lastDetected hold the latest
 * ranging result.
 */
public class IBeacon {
	public String serverId;
	public String name;
	public String groupName;
	public String physicalLabel;
	public String externalId;
	public String rev;
	public String guid;
	public String extendedAttributes;
	public boolean deleted;
	public boolean activated;
	public long version;
	public int majorVersion = -1;
	public int minorVersion = -1;
	public Date updated;
	public Date created;
	public Date lastDetected;
	public Beacon beacon;
	private boolean inRegion;

	/** The region to monitor, named by serverId (so repeated calls give equal regions); null for a deleted beacon or one without guid. */
	public Region getRegion() {
		if (deleted || guid == null) {
			return null;
		}
		return new Region(serverId, Identifier.parse(guid),
				majorVersion < 0 ? null : Identifier.fromInt(majorVersion),
				minorVersion < 0 ? null : Identifier.fromInt(minorVersion));
	}

	public boolean isInRegion() {
		return inRegion;
	}

	public void didEnterRegion(Region region) {
		inRegion = true;
		lastDetected = new Date();
	}

	public void didExitRegion(Context ctx) {
		inRegion = false;
	}
}
