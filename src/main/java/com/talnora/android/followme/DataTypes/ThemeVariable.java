package com.talnora.android.followme.DataTypes;

import org.json.JSONObject;

/** One entry of the theme manifest's variables: name, type and value (the default when no value is set). */
public class ThemeVariable {
	public String name;
	public String value;
	public String type;

	public ThemeVariable(JSONObject json) {
		name = json.optString("name", null);
		type = json.optString("type", null);
		value = json.isNull("value") ? json.optString("default", null) : json.optString("value");
	}
}
