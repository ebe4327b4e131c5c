package com.talnora.android.followme.DataTypes;

/** One name/value row of a person, speaker, schedule or session attribute table. */
public class Attribute {
	public String name;
	public String value;

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
