package com.talnora.android.followme;

import android.content.Context;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The profile editor as an activity of its own, plus the profile field look-ups. */
public class MyProfile extends FMPanesActivity {

	private static final List<String> STATIC_FIELDS = Arrays.asList("first_name", "last_name", "email", "title", "company", "phone",
			"twitter_profile", "facebook_profile", "linkedin_profile");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			addFirstPanesFragment(new MyProfileFragment());
		}
	}

	/** The profile keys every show has; the show's other profile fields are custom ones. */
	public static List<String> getStaticFieldNames() {
		return STATIC_FIELDS;
	}

	/** The show's profile_fields entry named name (a custom field by its custom_name), or null. */
	public static JSONObject getProfileField(Context ctx, String name) {
		JSONObject show = SyncEngine.getShowRecord(ctx);
		JSONArray fields = show != null ? show.optJSONArray("profile_fields") : null;
		for (int i = 0; fields != null && i < fields.length(); i++) {
			JSONObject field = fields.optJSONObject(i);
			if (field != null && name != null && name.equals(fieldName(field))) {
				return field;
			}
		}
		return null;
	}

	/** The key a field is stored under: its name, or its custom_name for a "custom" field. */
	static String fieldName(JSONObject field) {
		String name = field.optString("name");
		return "custom".equals(name) ? field.optString("custom_name") : name;
	}
}
