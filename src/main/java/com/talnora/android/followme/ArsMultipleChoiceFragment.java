/*
 * Shows a multiple-choice answer pad for one scheduled session in a web view and sends the tapped
 * letter as the answer to the question that is currently open. When the activity is created, a
 * background task reads the session's flags by scheduleId and fills the "ars_multichoice" template
 * with six answer links, A to F. It also adds an ask button when questions are enabled, and the UI
 * thread then loads the HTML. Taps on those links come back through overrideUrl, while
 * onPollComplete records the open question id that submitResponse needs and colours the
 * connectivity indicator.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;

public class ArsMultipleChoiceFragment extends ArsTemplateFragment implements FMTemplateFragment.URLListener {
	@SuppressWarnings("hiding")
	public static final String TAG = "ArsMultipleChoiceFragment";
	public static final String CAPTION_CONTEXT = "Ars";
	private static final String MULTIPLE_CHOICE_URLSCHEME = "arsmulti";
	
	/**
	 * Id of the question open at the last poll; a poll with a null id leaves it unchanged, and
	 * answers are sent only while it is non-empty.
	 */
	private String currentQuestionId;
	
	public ArsMultipleChoiceFragment() {
		super();
		fragmentTag = TAG;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("ARS Clicker View");
		setTimedId(scheduleId);
		// Registering as URL listener routes taps on template links into overrideUrl.
		setURLListener(this);
		init();
	}
	
	private void init() {
		new InitializeArsMultipleChoiceTask().execute();
	}
	
	/**
	 * Builds the page off the UI thread and loads it on the UI thread; hasQuestion carries the
	 * ask-button choice from doInBackground to onPostExecute for the help trigger.
	 */
	private class InitializeArsMultipleChoiceTask extends AsyncTask<Void, Void, String> {
		private boolean hasQuestion = false;
		@Override
		protected String doInBackground(Void... params) {
			Cursor arsSession = FMDatabase.getDatabase(activity).rawQuery("SELECT sessions.title, sessions.locationDescription, questionsEnabled, audienceResponseEnabled FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?", 
					new String[] {scheduleId});
			// Column indexes below follow the SELECT order, so index 2 is questionsEnabled;
			// reading it needs a schedule row for scheduleId.
			arsSession.moveToFirst();
			
			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, "ars_multichoice", null);
			tpl.assign("URLA", MULTIPLE_CHOICE_URLSCHEME + "://" + "A");
			tpl.assign("LABELA", "A");
			tpl.assign("URLB", MULTIPLE_CHOICE_URLSCHEME + "://" + "B");
			tpl.assign("LABELB", "B");
			tpl.assign("URLC", MULTIPLE_CHOICE_URLSCHEME + "://" + "C");
			tpl.assign("LABELC", "C");
			tpl.assign("URLD", MULTIPLE_CHOICE_URLSCHEME + "://" + "D");
			tpl.assign("LABELD", "D");
			tpl.assign("URLE", MULTIPLE_CHOICE_URLSCHEME + "://" + "E");
			tpl.assign("LABELE", "E");
			tpl.assign("URLF", MULTIPLE_CHOICE_URLSCHEME + "://" + "F");
			tpl.assign("LABELF", "F");
			
			// questionsEnabled
			if (arsSession.getInt(2) != 0) {
				tpl.assign("ASKQUESTIONURL", "askquestion://");
				// The ask button appears only because the main.askbutton block is parsed here;
				// otherwise it is left out of the page.
				tpl.parse("main.askbutton");
				hasQuestion = true;
			}
			arsSession.close();
			return finishParsingTemplate(tpl);
		}

		@Override
		public void onPostExecute(String html) {
			// The interface is added before loading, so scripts in the page can reach it as
			// "Android".
			webView.addJavascriptInterface(new GenericJavascriptInterface(activity), "Android");
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			if (hasQuestion) {
				helpManager.trigger("ch_tmpl_ars_mult_question");
			} else {
				helpManager.trigger("ch_tmpl_ars_mult");
			}
		}
	}
	
	@Override
	public boolean overrideUrl(WebView view, String url) {
		Uri u = Uri.parse(url);
		if (u.getScheme().equals(MULTIPLE_CHOICE_URLSCHEME) ) {
			// With the arsProfileRequired feature on and the profile incomplete, the answer is not
			// sent and the profile dialog is shown instead.
			if (SyncEngine.isFeatureEnabled(activity, "arsProfileRequired", false) && !MyProfileFragment.profileFilledOut(activity)) {
				displayMyProfileRequiredDialog();
				return true;
			}
			submitResponse(u.getHost());
		} else if (u.getScheme().equals("askquestion")) {
			ArsSubmitQuestionFragment questionFragment = new ArsSubmitQuestionFragment();
			// The question fragment receives the same arguments, so it works on the same
			// scheduleId.
			questionFragment.setArguments(this.getArguments());
			this.addFragment(questionFragment);
		}
		// True for every URL, so the web view never navigates, even for unknown schemes.
		return true;
	}

	@Override
	public void onPollComplete(String result, String qId, String qText) {
		if (qId != null) {
			currentQuestionId = qId;
		}
		
        if (result.equals("noopenquestions")) {
        	setConnectivityStatus(true, false);
        } else if (result.equals("nonetconnection")) {
            setConnectivityStatus(false, false);
        } else {
        	// Green needs both a result of OK in any case and a non-empty id; for example, OK with
        	// an empty id gives yellow.
        	boolean hasQuestion = qId != null && qId.length() > 0;
            setConnectivityStatus(result.equalsIgnoreCase("OK"), hasQuestion);
        }
		
	}

	public void setConnectivityStatus(boolean arsAvailable, boolean hasQuestion) {
		if (arsAvailable) {
			if (hasQuestion) {
				setConnectivityIndicatiorGreen("Question Available");
			} else {
				setConnectivityIndicatiorYellow("Waiting for question");
			}
		} else {
			setConnectivityIndicatiorRed("Disconnected");
		}		
	}
	
	private void submitResponse(String label) {
		// A tap before any question id has arrived is ignored.
		if (currentQuestionId != null && currentQuestionId.length() > 0) {
			Ars.submitResponse(activity, currentQuestionId, label);
		}
	}
	
}
