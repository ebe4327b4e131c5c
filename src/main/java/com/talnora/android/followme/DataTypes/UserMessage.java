package com.talnora.android.followme.DataTypes;

/** A message from the user's inbox (user table userMessages). */
public class UserMessage extends FMUserData {
	public String subject;
	public String message;
	public boolean deleted;
}
