package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;
import com.mivarix.paneslayout.PanesActivity;

import java.util.Date;

import org.json.JSONObject;

/**
 * The built-in session rating (args "id" = schedules.serverId): an overall rating, five question
 * ratings and comments on the theme's survey template. Submitting stores a userScheduleRatings row
 * that the next sync uploads.
 */
public class EventRatingFragment extends FMTemplateFragment implements TemplateForm.JavascriptCallbacks {
	public static final String TAG = "EventRatingFragment";
	private static final String CAPTION_CONTEXT = "Events";
	private static final String HOST = "submitRating";
	/**
	 * Index i gives field "q" + (i + 1) and caption key "ratingQuestion" + (i + 1), so "Relevance"
	 * is q4; the form builder and save both loop over this array's length to keep the names
	 * matching.
	 */
	private static final String[] QUESTIONS = {"Content", "Presentation", "Materials", "Relevance", "Organization"};

	private TemplateForm form;
	private String scheduleServerId;

	public EventRatingFragment() {
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This "id" is the schedules serverId, not a rowid; it is both the timed id and the
		// scheduleId stored with the rating.
		scheduleServerId = getArguments().getString("id");
		setTimedAction("Event Rating");
		setTimedId(scheduleServerId);
		setActionBarTitle(SyncEngine.localizeString(activity, "Rate Session", "Rate Session", CAPTION_CONTEXT));

		Template tpl = FMTemplateTheme.getTemplate(activity, null, "survey", null);
		form = new TemplateForm(activity, tpl);
		form.setFormMethod("get");
		form.setFormAction(SyncEngine.urlscheme(activity) + "://" + HOST);
		// With no session joined to this schedule row, the form is built without a heading.
		Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT sessions.title, sessions.rowid FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?", new String[]{scheduleServerId});
		if (c.moveToFirst()) {
			form.createSurveyHeading(Utils.getSessionTranslation(activity, "title", c.getString(0), SyncEngine.getLanguage(activity), c.getString(1)));
		}
		c.close();
		form.createSurveyRating("rating", SyncEngine.localizeString(activity, "ratingOverall", "Overall rating", CAPTION_CONTEXT));
		for (int i = 0; i < QUESTIONS.length; i++) {
			form.createSurveyRating("q" + (i + 1), SyncEngine.localizeString(activity, "ratingQuestion" + (i + 1), QUESTIONS[i], CAPTION_CONTEXT));
		}
		form.createMultiline("comments", SyncEngine.localizeString(activity, "Comments", "Comments", CAPTION_CONTEXT), null, null, false);
		form.createHR();
		form.createSubmitButton(SyncEngine.localizeString(activity, "SUBMIT"));

		String html = finishParsingTemplate(tpl);
		form.setWebview(webView);
		form.setCallbacks(this);
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		form.setTemplateLoaded(activity);
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Only the submit URL, recognised by its host, is taken here; any other URL goes to the
		// default handling.
		if (HOST.equals(Uri.parse(url).getHost())) {
			save(url);
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	private void save(String url) {
		try {
			JSONObject params = TemplateForm.getQueryParams(url);
			ContentValues cv = new ContentValues();
			cv.put("scheduleId", scheduleServerId);
			// Stored in whole seconds since the epoch, not milliseconds.
			cv.put("date", new Date().getTime() / 1000);
			// optInt gives 0 when a rating is missing, so an unanswered rating is stored as 0.
			cv.put("rating", params.optInt("rating"));
			for (int i = 1; i <= QUESTIONS.length; i++) {
				cv.put("q" + i, params.optInt("q" + i));
			}
			cv.put("comments", params.optString("comments"));
			cv.put("uploaded", 0);
			UserDatabase.getDatabase(activity).insert("userScheduleRatings", null, cv);
			UserDatabase.logAction(activity, "Session Rated", scheduleServerId);
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
			return;
		}
		// Not cancelable, so OK, which closes the fragment, is the only way out.
		new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Rating Submitted", "Rating Submitted", CAPTION_CONTEXT))
				.setMessage(SyncEngine.localizeString(activity, "ratingConfirmation", "Your rating has been saved. It will be sent up to the show organizers the next time you sync this app.", CAPTION_CONTEXT))
				.setCancelable(false)
				.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						close();
					}
				}).show();
	}

	/** Asks the page whether the form changed; onCompleteCheck then confirms or closes. */
	public void surveyEditedCheck() {
		form.executeJavascript("Android.onCompleteCheck( Template.formHasChanged() );");
	}

	@Override
	public void onBackPressed(boolean hardwarePressed) {
		// Back, hardware or not, never closes directly; closing waits for the page's answer to
		// onCompleteCheck.
		surveyEditedCheck();
	}

	/**
	 * Reached through the page script that surveyEditedCheck runs; both branches post their work
	 * with runOnUiThread so closing and the dialog happen on the UI thread.
	 */
	@Override
	public void onCompleteCheck(boolean formChanged) {
		if (!formChanged) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					close();
				}
			});
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setMessage(SyncEngine.localizeString(activity, "ratingCancel", "Are you sure you wish to cancel? Your rating will not be saved.", CAPTION_CONTEXT))
						.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								close();
							}
						})
						.setNegativeButton(SyncEngine.localizeString(activity, "No"), null)
						.show();
			}
		});
	}

	/**
	 * Inside a panes host the fragment pops itself; in any other activity the whole activity
	 * finishes.
	 */
	private void close() {
		if (activity instanceof PanesActivity) {
			popLastFragment();
		} else {
			activity.finish();
		}
	}
}
