package com.talnora.android.followme;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

/** Saves a ContactInfo as a new contact through the contacts provider. */
public class ContactAbstractor {
	private static ContactAbstractor instance;

	public static synchronized ContactAbstractor getInstance() {
		if (instance == null) {
			instance = new ContactAbstractor();
		}
		return instance;
	}

	/** Inserts a raw contact with the name, phone and email that are set; false when the provider refuses. */
	public boolean saveContact(Context ctx, ContactInfo info) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());
		if (info.getDisplayName() != null) {
			ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, info.getDisplayName()).build());
		}
		if (info.getPhoneNumber() != null) {
			ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, info.getPhoneNumber())
					.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		}
		if (info.getEmailAddress() != null) {
			ops.add(data(Email.CONTENT_ITEM_TYPE).withValue(Email.DATA, info.getEmailAddress())
					.withValue(Email.TYPE, Email.TYPE_WORK).build());
		}
		try {
			ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** A data row of the given kind for the raw contact inserted first. */
	private static ContentProviderOperation.Builder data(String mimeType) {
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, mimeType);
	}
}
