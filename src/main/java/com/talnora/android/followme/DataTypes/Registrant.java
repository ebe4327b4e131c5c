package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.Base64;
import com.talnora.android.followme.SecurityUtils;
import com.talnora.android.followme.SyncEngine;

import org.json.JSONObject;

/**
 * A registrant row (user table registrants). data is the Base64 of the encrypted JSON holding
 * title, company, phone and email; the key is the show abbreviation followed by the badge id.
 */
public class Registrant extends Lead {
	public String data;

	/** Fills title, company, phone and email from data; leaves them unset if it cannot be read. */
	public void decryptData(Context ctx) {
		try {
			String key = SyncEngine.abbreviation(ctx) + badgeId;
			byte[] output = SecurityUtils.decrypt(SecurityUtils.SHAHash(key), Base64.decode(data));
			JSONObject obj = new JSONObject(new String(output, "UTF-8"));
			title = value(obj, "title");
			company = value(obj, "company");
			phone = value(obj, "phone");
			email = value(obj, "email");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String value(JSONObject obj, String name) {
		return obj.isNull(name) ? null : obj.optString(name);
	}
}
