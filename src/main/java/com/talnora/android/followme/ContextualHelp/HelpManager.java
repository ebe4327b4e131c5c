package com.talnora.android.followme.ContextualHelp;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The main class to render and interact with contextual help screens
 *
 */
public class HelpManager implements HelpFragment.Callback {
	/**
	 * One shared instance. Each getInstance call rebinds it to the caller's activity, which is
	 * then used for preferences and dialogs.
	 */
	private static HelpManager instance;
	
	/**
	 * Template names from the trigger's theme variable. templateIndex is the one currently shown,
	 * and -1 before the first.
	 */
	protected String[] templateBuffer;
	protected int templateIndex;
	protected String currentTrigger;
	protected Activity activity;
	ContextualHelpCallback callback;
	String callbackTrigger;
	
	public static HelpManager getInstance(Activity activity) {
		if (instance == null)
			instance = new HelpManager();
		instance.setActivity(activity);
		return instance;
	}
	
	/**
	 * Clears the contextual help preferences
	 * @param ctx Context
	 */
	public static void resetContextualHelp(Context ctx) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "HelpPrefs", Context.MODE_PRIVATE);
		// Clears every seen flag and the skip flag, so all help screens can show again.
		prefs.edit().clear().commit();
	}
	
	public static interface ContextualHelpCallback {
		public void onContextualHelpComplete(String trigger);
	}
	
	private SharedPreferences getSharedPreferences() {
		return ShellUtils.getSharedPreferences(activity, "HelpPrefs", Context.MODE_PRIVATE);
	}
	
	private SharedPreferences.Editor getSharedPreferencesEditor() {
		return getSharedPreferences().edit();
	}
	
	protected HelpManager() {
	}
	
	private void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public boolean triggerExists(String triggerId) {
		Map<String, ThemeVariable> variables = SyncEngine.getThemeVariables(activity);
		
		// Checks only that the theme defines the variable; seen flags are not consulted.
		return variables.containsKey(triggerId);
	}

	/** Attempts to trigger a set of help screen given a trigger id. Trigger
	 * ids are defined in the theme variables on the backend for a particular screen.
	 * @param triggerId The trigger id that the variable is set to on the theme 
	 * variables on the backend
	 * @param callback Notified when all help screens of the trigger are done
	 */
	public void trigger(String triggerId, ContextualHelpCallback callback) {
		// Kept until loadNext runs past the last template, then cleared so it fires once.
		this.callback = callback;
		this.callbackTrigger = triggerId;
		trigger(triggerId);
	}
	
	/** Attempts to trigger a help screen of the provided type by reading theme
	 * variables and trying to find the right template for that variable id. If
	 * a contextual help screen has been seen before it won't be seen again
	 * @param triggerId The trigger id that the variable is set to on the theme 
	 * variables on the backend
	 */
	public void trigger(String triggerId) {
		trigger(triggerId, false);
	}

	/** Same as the trigger function but overrides if a certain
	 * screen has been seen, thus forcing the help screen to be shown. It will
	 * also trigger the help even if in general all help screens have been
	 * skipped from viewing.
	 * @param triggerId The trigger id that the variable is set to on the theme 
	 * variables on the backend
	 */
	public void forceTrigger(String triggerId) {
		trigger(triggerId, true);
	}
	
	private void trigger(String trigger, boolean force) {
		new TriggerHelpTask(trigger, force).execute();
	}
	
	@Override
	public void onHelpClose(boolean force) {
		// Ends the timing started in showHelp.
		UserDatabase.stopTimingAction(activity, "Help Overlay Shown", currentTrigger);
		loadNext(force);
	}

	@Override
	public void onHelpSkip() {
		// Does not call loadNext, so the remaining templates are not shown and the completion
		// callback is not fired.
		UserDatabase.stopTimingAction(activity, "Help Overlay Shown", currentTrigger);
		UserDatabase.logAction(activity, "Contextual Help Disabled");
		SharedPreferences.Editor prefsEditor = getSharedPreferencesEditor();
		prefsEditor.putBoolean("skipContextualHelp", true);
		prefsEditor.commit();
	}
	
	protected void loadNext(boolean force) {
		//Try to find a template that is not already flagged as seen
		templateIndex++;
		while (templateIndex < templateBuffer.length) {
			String name = templateBuffer[templateIndex];
			if (canLoadTemplate(name) || force) {
				SharedPreferences.Editor prefsEditor = getSharedPreferencesEditor();
				// Marked seen before showing, e.g. trigger "home" and template "intro" give key
				// "home_intro".
				prefsEditor.putBoolean(currentTrigger + "_" + name, true);
				prefsEditor.commit();
				
				showHelp(name, force);
				break;
			}
			templateIndex++;
		}
		// Reached only when no template is left to show.
		if (templateIndex == templateBuffer.length && callback != null) {
			callback.onContextualHelpComplete(currentTrigger);
			callback = null;
		}
	}
	
	/**
	 * False if the theme lacks the template or it is already marked seen for currentTrigger. A
	 * JSONException also gives false, since templateSrc stays null.
	 */
	protected boolean canLoadTemplate(String template) {
		String templateSrc = null;
		try {
			JSONObject theme = SyncEngine.getThemeJson(activity).getJSONObject("theme");
	   		JSONObject templates = theme.getJSONObject("templates");
	   		if (!templates.has(template)) {
	   			return false;
	   		}
	   		templateSrc = templates.getString(template);
		} catch (JSONException jex) {
			jex.printStackTrace();
		}
		return templateSrc != null && !getSharedPreferences().getBoolean(currentTrigger + "_" + template, false);
	}
	
	protected void showHelp(String template, boolean force) {
 		UserDatabase.timeAction(activity, "Help Overlay Shown", currentTrigger);
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.  We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
		// The tag matches the show() call below, so a new help screen replaces any one already
		// showing.
		Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
		    ft.remove(prev);
		}
		ft.addToBackStack(null);
		
		Bundle args = new Bundle();
		args.putString("template", template);
		args.putBoolean("force", force);
		HelpFragment newFragment = new HelpFragment();
		newFragment.setActivity(activity);
		newFragment.setArguments(args);
		newFragment.setCallback(this);
		// Create and show the dialog.
		try {
			newFragment.show(ft, "dialog");
		} catch (IllegalStateException e) {
			e.printStackTrace();
			UserDatabase.stopTimingAction(activity, "Help Overlay Shown", currentTrigger);
			SharedPreferences.Editor prefsEditor = getSharedPreferencesEditor();
			prefsEditor.remove(currentTrigger + "_" + template);
			prefsEditor.commit();
			loadNext(force);
		}
	}

	private class TriggerHelpTask extends AsyncTask<Void, Void, Void> {
		private String triggerId;
		private boolean force;
		private String[] buffer;

		public TriggerHelpTask(String triggerId, boolean force){
			this.triggerId = triggerId;
			this.force = force;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// force ignores the global skip flag.
			if(!getSharedPreferences().getBoolean("skipContextualHelp", false) || force){
				Map<String, ThemeVariable> variables = SyncEngine.getThemeVariables(activity);
				if (variables.containsKey(triggerId)) {
					// Comma-separated template names, e.g. "a,b" gives ["a", "b"], shown in that
					// order.
					buffer = variables.get(triggerId).value.split(",");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (buffer != null && buffer.length >= 1) {
				currentTrigger = triggerId;
				templateBuffer = buffer;
				// Starts at -1 so the increment in loadNext lands on index 0.
				templateIndex = -1;
				loadNext(force);
			} else if (callback != null && triggerId.equals(callbackTrigger)) {
				callback.onContextualHelpComplete(triggerId);
				callback = null;
			}
		}
	}
}
