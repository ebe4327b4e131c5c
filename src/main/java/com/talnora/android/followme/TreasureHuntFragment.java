/*
 * Hunt links reach one of three static entry points: handleHuntAction opens the goal list,
 * handleHuntCode checks a code straight away, and handleHuntCodeEntry first asks for a code in a
 * dialog. Every code check ends in enterCode. It looks the goal up in the show database and then
 * does one of four things: reports an invalid code, reports an already completed goal, opens the
 * goal's survey in a new pane, or records the completion in the user database. When it records
 * one, it also refreshes the list that started the check. The list reads completed goals from the
 * user database and goals from the show database on every resume, so goals completed elsewhere
 * show ticked on return.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Treasure hunt (<scheme>://hunt[?hunt=]): the goals of a hunt (or of all hunts), ticked when
 * completed. A goal is completed by entering its code (<scheme>://enterHuntCode, or a
 * <scheme>://huntCode?code= link), or by answering its survey. No table for hunts shows in the
 * code: they are the show database tables hunts (serverId, name, description) and huntGoals
 * (serverId, huntId = hunts.serverId, name, description, code, surveyId = surveys.serverId).
 * Completed goals go to completedGoals, which the sync uploads.
 */
public class TreasureHuntFragment extends CursorListFragment {
	public static final String TAG = "TreasureHuntFragment";
	/**
	 * Hunt serverId from the "hunt" argument; null lists the goals of every hunt and leaves code
	 * entry from the menu open to all hunts.
	 */
	private String huntId;

	public TreasureHuntFragment() {
		super();
		fragmentTag = TAG;
	}

	/**
	 * Only the "hunt" parameter is passed on; a missing one gives a null argument and so the
	 * all-hunts list.
	 */
	public static void handleHuntAction(Activity activity, Fragment current, HashMap<String, String> parameters) {
		Bundle args = new Bundle();
		args.putString("hunt", parameters.get("hunt"));
		TreasureHuntFragment hunt = new TreasureHuntFragment();
		hunt.setArguments(args);
		show(activity, current, hunt);
	}

	/**
	 * An unknown or missing hunt id becomes null through knownHunt, so the code is then matched
	 * against the goals of every hunt rather than rejected.
	 */
	public static void handleHuntCode(Activity activity, Fragment current, HashMap<String, String> parameters) {
		enterCode(activity, current, knownHunt(activity, parameters.get("hunt")), parameters.get("code"));
	}

	/** Asks for a code; secondaryId (the screen the link came from) limits it to that hunt when it names one. */
	public static void handleHuntCodeEntry(final Activity activity, final Fragment current, String secondaryId) {
		final String hunt = knownHunt(activity, secondaryId);
		final EditText input = new EditText(activity);
		input.setSingleLine(true);
		new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "codeEntryTitle", "Enter Code"))
				.setView(input)
				.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The typed code is trimmed, so spaces around it don't make it invalid;
						// letter case is ignored later by the upper() comparison.
						enterCode(activity, current, hunt, input.getText().toString().trim());
					}
				})
				.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), null)
				.show();
	}

	/**
	 * Keeps huntId only when the show database has a hunt with that serverId; anything else,
	 * including null, yields null.
	 */
	private static String knownHunt(Activity activity, String huntId) {
		return huntId != null && FMDatabase.queryHasResults(activity, "SELECT rowid FROM hunts WHERE serverId = ?", new String[] { huntId }) ? huntId : null;
	}

	/** Completes the goal with this code (in the hunt, if given), or opens its survey. */
	private static void enterCode(Activity activity, Fragment current, String hunt, String code) {
		// A null code is bound as an empty string, since SQLiteDatabase rejects null bind
		// arguments; the empty string then matches only goals whose code is empty.
		List<String> args = new ArrayList<String>();
		args.add(code != null ? code : "");
		// Column order is relied on below: 0 serverId, 1 huntId, 2 surveyId, 3 code. upper() on
		// both sides makes a typed "abc1" match a stored "ABC1".
		String sql = "SELECT serverId, huntId, surveyId, code FROM huntGoals WHERE upper(code) = upper(?)";
		if (hunt != null) {
			sql += " AND huntId = ?";
			args.add(hunt);
		}
		Cursor goal = FMDatabase.getDatabase(activity).rawQuery(sql, args.toArray(new String[args.size()]));
		// When no hunt is given and several hunts share a code, only the first matching goal is
		// used.
		if (!goal.moveToFirst()) {
			message(activity, "codeInvalid", "Invalid Code", "codeInvalidMessage", "That code is not valid.");
		} else if (UserDatabase.queryHasResults(activity, "SELECT rowid FROM completedGoals WHERE goalId = ?", new String[] { goal.getString(0) })) {
			message(activity, "codeUsed", "Already Completed", "codeUsedMessage", "You have already completed this goal.");
		} else if (!goal.isNull(2) && goal.getString(2).length() > 0) {
			// A goal with a non-empty surveyId is not recorded here; instead its survey opens with
			// type "hunt" and the goal's hunt, code and serverId as arguments.
			Bundle survey = new Bundle();
			survey.putStringArrayList("surveys", new ArrayList<String>(Collections.singletonList(goal.getString(2))));
			survey.putString("type", "hunt");
			survey.putString("surveyHuntId", goal.getString(1));
			survey.putString("surveyCode", goal.getString(3));
			survey.putString("surveyGoalId", goal.getString(0));
			SurveyFragment fragment = new SurveyFragment();
			fragment.setArguments(survey);
			show(activity, current, fragment);
		} else {
			// Date is stored in whole epoch seconds; synced 0 marks the row as not yet sent.
			ContentValues cv = new ContentValues();
			cv.put("huntId", goal.getString(1));
			cv.put("goalCode", goal.getString(3));
			cv.put("goalId", goal.getString(0));
			cv.put("date", System.currentTimeMillis() / 1000);
			cv.put("synced", 0);
			UserDatabase.getDatabase(activity).insert("completedGoals", null, cv);
			UserDatabase.logAction(activity, "Hunt Goal Completed", goal.getString(1), goal.getString(0));
			message(activity, "codeSuccess", "Success", "codeEntrySuccessMessage", "Goal Completed!");
			// Only the list that started the check is refreshed, and only while it is still
			// attached; any other list catches up in its own onResume.
			if (current instanceof TreasureHuntFragment && current.isAdded()) {
				((TreasureHuntFragment) current).refresh();
			}
		}
		// The cursor is closed after every branch, once its values have been read.
		goal.close();
	}

	private static void message(Activity activity, String titleKey, String title, String messageKey, String message) {
		new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, titleKey, title))
				.setMessage(SyncEngine.localizeString(activity, messageKey, message))
				.setNeutralButton(SyncEngine.localizeString(activity, "OK"), null)
				.show();
	}

	/**
	 * Outside a PanesActivity the next fragment is not shown at all.
	 */
	private static void show(Activity activity, Fragment current, Fragment next) {
		if (activity instanceof PanesActivity) {
			((PanesActivity) activity).addFragment(current, next);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// With no arguments or no "hunt" key this is null, which lists the goals of all hunts.
		huntId = getArguments() != null ? getArguments().getString("hunt") : null;
		setSecondaryId(huntId);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-queries on each resume, so goals completed through a survey or another screen appear
		// ticked.
		refresh();
	}

	@Override
	protected String screenName() {
		return "Treasure Hunt";
	}

	/** Goals with a tick (done) or an empty box as image; completed goals are in the user database. */
	@Override
	protected Cursor query() {
		List<String> args = new ArrayList<String>();
		StringBuilder done = new StringBuilder();
		// The user database and the show database are separate connections, so completed goal ids
		// are read here and bound one by one as placeholders in the show query.
		Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT goalId FROM completedGoals", null);
		while (c.moveToNext()) {
			// With two completed goals this builds "?,?" and adds both ids to args ahead of any
			// hunt id, matching the placeholder order in the final SQL.
			done.append(done.length() == 0 ? "?" : ",?");
			args.add(c.getString(0));
		}
		c.close();
		String sql = "SELECT rowid AS _id, name AS title, description AS caption, CASE WHEN serverId IN (" + done + ") THEN 'drawable://" + R.drawable.checked
				+ "' ELSE 'drawable://" + R.drawable.unchecked + "' END AS image, serverId, huntId FROM huntGoals";
		if (huntId != null) {
			sql += " WHERE huntId = ?";
			args.add(huntId);
		}
		// Sorted by hunt, then by rowid, so the all-hunts list keeps each hunt's goals together in
		// stored order.
		return FMDatabase.getDatabase(activity).rawQuery(sql + " ORDER BY huntId, rowid", args.toArray(new String[args.size()]));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The click id is the goal rowid (aliased _id in query). nullif turns an empty surveyId
		// into NULL. A goal without a survey therefore asks for its code, while a goal with a
		// survey goes through enterCode with its own code, which opens the survey unless the goal
		// is already completed.
		Cursor goal = FMDatabase.getDatabase(activity).rawQuery("SELECT code, huntId, nullif(surveyId, '') FROM huntGoals WHERE rowid = ?", new String[] { Long.toString(id) });
		if (goal.moveToFirst()) {
			if (goal.isNull(2)) {
				handleHuntCodeEntry(activity, this, goal.getString(1));
			} else {
				enterCode(activity, this, goal.getString(1), goal.getString(0));
			}
		}
		goal.close();
	}

	@Override
	protected void populateActionBarMenuItems(List<View> items) {
		// The menu's code entry is limited to the listed hunt, or open to all hunts when huntId is
		// null.
		items.add(Utils.menuText(activity, SyncEngine.localizeString(activity, "codeEntryTitle", "Enter Code"), new View.OnClickListener() {
			public void onClick(View v) {
				handleHuntCodeEntry(activity, TreasureHuntFragment.this, huntId);
			}
		}));
	}
}
