/*
 * Holds three optional strings for one person; ContactAbstractor.saveContact leaves out any of
 * them that is null, so a contact with only a name gets no phone or email row.
 */
package com.talnora.android.followme;

/** A person to be copied into the phone's contacts by ContactAbstractor. */
public class ContactInfo {
	private String displayName;
	private String emailAddress;
	private String phoneNumber;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
