/*
 * Builds a profile form at run time from profile field definitions and fills it from the matching
 * preferences, either the show's or the group's shared ones. Each input is kept in a map keyed by
 * its field name. Save writes the map back, flags the profile and, for a show profile only, sends
 * it on a background thread. Picking a photo copies it to a fixed file, stores that path and shows
 * it, and uploads it for a show profile. getProfileData chooses the preference set the same way
 * for reading, saving and the photo.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.talnora.android.followme.gagohs2015.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Edits the user's profile (prefs "FM_Profile"): the show's profile_fields, the photo and, when
 * the show lets attendees publish, whether the profile is listed. With the argument sharedProfile
 * it edits the group's profile, shared by its shows, with the built-in fields only.
 */
public class MyProfileFragment extends TimedFragment {
	public static final String TAG = "MyProfileFragment";
	private static final String CAPTION_CONTEXT = "MyProfile";
	private static final String PROFILE_PREFS = "FM_Profile";

	private boolean sharedProfile;
	private final Map<String, EditText> inputs = new LinkedHashMap<String, EditText>();
	private CheckBox publish;
	private ImageView photo;

	public MyProfileFragment() {
		fragmentTag = TAG;
	}

	/** The group's shared profile, or the current show's. */
	public static SharedPreferences getProfileData(Context ctx, boolean sharedProfile) {
		// The shared profile lives in the shell's preferences and the show profile in the show's
		// own, both under the name FM_Profile.
		return sharedProfile ? ShellUtils.getShellSharedPreferences(ctx, PROFILE_PREFS, Context.MODE_PRIVATE)
				: ShellUtils.getSharedPreferences(ctx, PROFILE_PREFS, Context.MODE_PRIVATE);
	}

	/** First name, last name and email are set. */
	public static boolean profileFilledOut(Context ctx) {
		SharedPreferences prefs = getProfileData(ctx, false);
		for (String key : new String[] { "first_name", "last_name", "email" }) {
			// A missing or whitespace-only value of any of the three keys makes the profile count
			// as not filled out.
			if (prefs.getString(key, "").trim().length() == 0) return false;
		}
		return true;
	}

	/** A stored photo (a file path or a URL) as a URL a page can show: the cached copy of a URL once it is cached. */
	public static String getPhotoPath(Context ctx, String stored) {
		// A URL is swapped for its cached copy once one exists. Until then, caching is started and
		// the remote URL is returned so the image still shows.
		if (stored.startsWith("http")) {
			Uri local = ImageCaching.localURLForURL(ctx, stored, false);
			if (local == null) {
				ImageCaching.cacheURL(ctx, stored, null);
				return stored;
			}
			return local.toString();
		}
		return stored.startsWith("/") ? Uri.fromFile(new File(stored)).toString() : stored;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.my_profile);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("My Profile");
		setActionBarTitle(SyncEngine.localizeString(activity, "My Profile", "My Profile", CAPTION_CONTEXT));
		sharedProfile = getArguments() != null && getArguments().getBoolean("sharedProfile", false);
		SharedPreferences prefs = getProfileData(activity, sharedProfile);

		photo = (ImageView) findViewById(R.id.profile_photo);
		showPhoto(prefs.getString("FM_Profile_Picture", ""));
		photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(pick, FMPanesActivity.RequestCodes.PICTURE);
			}
		});

		LinearLayout form = (LinearLayout) findViewById(R.id.profile_fields);
		// Clearing the map first means that when this method runs again, no EditText from an
		// earlier view is saved.
		inputs.clear();
		JSONArray fields = profileFields();
		for (int i = 0; i < fields.length(); i++) {
			JSONObject field = fields.optJSONObject(i);
			String name = MyProfile.fieldName(field);
			// Without a caption the field name is shown with spaces, so "first_name" reads "first
			// name".
			String caption = field.optString("caption", name.replace('_', ' '));
			TextView label = new TextView(activity);
			label.setText(SyncEngine.localizeString(activity, caption, caption, CAPTION_CONTEXT));
			label.setTextColor(Color.DKGRAY);
			form.addView(label);
			String type = field.optString("type");
			// A separator is only a bold label. It gets no input and is never saved.
			if ("separator".equals(type)) {
				label.setTypeface(null, Typeface.BOLD);
				continue;
			}
			EditText input = new EditText(activity);
			input.setText(prefs.getString(name, ""));
			if ("multiline".equals(type)) {
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				input.setMinLines(3);
			} else {
				input.setSingleLine(true);
				// The keyboard type is chosen by field name, so only the "email" and "phone" keys
				// get email and phone input.
				if ("email".equals(name)) input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				if ("phone".equals(name)) input.setInputType(InputType.TYPE_CLASS_PHONE);
			}
			form.addView(input);
			inputs.put(name, input);
		}
		// The publish checkbox exists only for a show profile whose show has friendsAllowPublish.
		// Otherwise publish stays null and save leaves publish_profile unchanged.
		if (!sharedProfile && SyncEngine.isFeatureEnabled(activity, "friendsAllowPublish", false)) {
			publish = new CheckBox(activity);
			publish.setText(SyncEngine.localizeString(activity, "publishProfile", "List my profile in the attendee directory", CAPTION_CONTEXT));
			publish.setChecked(prefs.getBoolean("publish_profile", false));
			form.addView(publish);
		}
	}

	/** The show's profile fields; the built-in ones for the shared profile or a show without any. */
	private JSONArray profileFields() {
		// The shared profile ignores the show record. Without profile_fields, each built-in key
		// becomes a {"name": key} entry, for which fieldName returns the key itself.
		JSONObject show = sharedProfile ? null : SyncEngine.getShowRecord(activity);
		JSONArray fields = show != null ? show.optJSONArray("profile_fields") : null;
		if (fields == null) {
			fields = new JSONArray();
			for (String name : MyProfile.getStaticFieldNames()) {
				fields.put(new JSONObject(Collections.singletonMap("name", name)));
			}
		}
		return fields;
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		menuItems.add(Utils.menuText(activity, SyncEngine.localizeString(activity, AB_SAVE, AB_SAVE, CAPTION_CONTEXT), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		}));
	}

	/** Stores the fields, marks the profile for the next upload and, for a show's profile, sends it now. */
	void save() {
		SharedPreferences.Editor editor = getProfileData(activity, sharedProfile).edit();
		for (Map.Entry<String, EditText> input : inputs.entrySet()) {
			// Values are stored trimmed, so "  Ann " is saved as "Ann".
			editor.putString(input.getKey(), input.getValue().getText().toString().trim());
		}
		if (publish != null) {
			editor.putBoolean("publish_profile", publish.isChecked());
		}
		// profile_edited is set for both profiles, while profile_dirty, which marks the profile
		// for upload, is set only for the show's.
		editor.putBoolean("profile_edited", true);
		if (!sharedProfile) {
			editor.putBoolean("profile_dirty", true);
		}
		// commit stores the values synchronously, before the sending thread starts.
		editor.commit();
		if (!sharedProfile) {
			final Context ctx = activity.getApplicationContext();
			new Thread(new Runnable() {
				public void run() {
					SyncEngine.sendUserInformation(ctx);
				}
			}).start();
		}
		Toast.makeText(activity, SyncEngine.localizeString(activity, "Profile Saved", "Profile Saved", CAPTION_CONTEXT), Toast.LENGTH_SHORT).show();
		popLastFragment();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful PICTURE result carrying a content URI changes the photo. A cancelled
		// pick keeps the old one.
		if (requestCode == FMPanesActivity.RequestCodes.PICTURE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			setPhoto(data.getData());
		}
	}

	/** Keeps a copy of the chosen picture as the profile photo and, for a show's profile, uploads it. */
	private void setPhoto(Uri picture) {
		// Every pick overwrites the same file in the files directory, so only one photo copy is
		// kept.
		File file = new File(ShellUtils.getFilesDir(activity), "profile_picture.jpg");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = activity.getContentResolver().openInputStream(picture);
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			// The copy ends when read returns -1 at end of stream.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			// On a failed copy the method returns before the stored path changes, so the previous
			// photo stays in the preferences.
			return;
		} finally {
			if (out != null) {
				IoUtils.closeSilently(out);
			}
			if (in != null) {
				IoUtils.closeSilently(in);
			}
		}
		getProfileData(activity, sharedProfile).edit().putString("FM_Profile_Picture", file.getAbsolutePath()).commit();
		// The path is the same for every photo, so the image loader's memory cache is cleared to
		// drop the picture shown under it before.
		ListRowAdapter.imageLoader(activity).getMemoryCache().clear();
		showPhoto(file.getAbsolutePath());
		if (!sharedProfile) {
			// The upload is given the picked URI, not the local copy.
			SyncEngine.uploadProfilePicture(activity, picture);
		}
	}

	private void showPhoto(String stored) {
		// An empty stored value shows the placeholder drawable.
		if (stored.length() == 0) {
			photo.setImageResource(R.drawable.nopicture2);
		} else {
			ListRowAdapter.imageLoader(activity).displayImage(getPhotoPath(activity, stored), photo, ListUtils.getListDisplayImageOptions(R.drawable.nopicture2));
		}
	}
}
