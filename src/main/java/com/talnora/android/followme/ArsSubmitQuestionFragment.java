package com.talnora.android.followme;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talnora.android.followme.Template.Template;

public class ArsSubmitQuestionFragment extends ArsTemplateFragment implements Ars.ArsQuestionListener {
	@SuppressWarnings("hiding")
	public static final String TAG = "ArsSubmitQuestionFragment";
	public static final String CAPTION_CONTEXT = "Ars";
	
	private String currentQuestionId;
	/**
	 * Localized once in init, so submitQuestion can show it without another lookup.
	 */
	private String arsEmptyQuestionError;
	
	/**
	 * Kept in a field so the same client stays set on the web view for this fragment's life.
	 */
	WebViewClient client;
	
	public ArsSubmitQuestionFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("ARS Question View");
		setTimedId(scheduleId);
		init();
		Log.d("debug", "ArsSubmitQuestionFragment");
	}
	
	private void init() {
		arsEmptyQuestionError = SyncEngine.localizeString(activity, "arsEmptyQuestionError", "Please enter a question to ask.");
		
		Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, "ars_question", null);
		tpl.assign("URLSUBMITQUESTION", "submit://");

        client = new ArsSubmitQuestionWebViewClient();
		webView.setWebViewClient(client);

		webView.addJavascriptInterface(new GenericJavascriptInterface(activity), "Android");
		// The interface is added before loading, so the page can reach it as "Android".
		webView.loadDataWithBaseURL(null, finishParsingTemplate(tpl), "text/html", "UTF-8", null);
		webView.requestFocus(View.FOCUS_DOWN);
		helpManager.trigger("ch_tmpl_ars_question");
	}
	
	public void onPollComplete(String result, String qId, String qText) {
		currentQuestionId = qText;

        if (result.equals("noopenquestions")) {
            // noopenquestions counts as connected, shown green as accepting questions; otherwise
            // only a result of OK gives the green "Online".
            setConnectivityStatus(true, SyncEngine.localizeString(activity, "Accepting Questions"));
        } else {
            setConnectivityStatus(result.equalsIgnoreCase("OK"));				
        }
	}
	
	/**
	 * green with the given message if connected, red otherwise
	 */
	public void setConnectivityStatus(boolean arsAvailable, String message) {
		if (arsAvailable) {
			setConnectivityIndicatiorGreen(message);
		} else {
			setConnectivityIndicatiorRed(message);
		}		
	}
	/**
	 * green "Online" if connected, red "Disconnected" otherwise
	 */
	public void setConnectivityStatus(boolean arsAvailable) {
		if (arsAvailable) {
			setConnectivityIndicatiorGreen("Online");
		} else {
			setConnectivityIndicatiorRed("Disconnected");
		}		
	}

	@Override
	public void onQuestionReceived() {
		clearText();
	}
	
	private void clearText() {
		// Runs the page's $ function to empty every .ars-textarea element.
		webView.loadUrl("javascript:$('.ars-textarea').val('')");
	}
	
	private void submitQuestion(String text) {
		// An empty question is refused with a toast, and nothing is sent.
		if (text.length() == 0) {
			Toast.makeText(activity, arsEmptyQuestionError, Toast.LENGTH_SHORT).show();
			return;
		} 
		
		
		// Passing this as the listener routes the receipt back to onQuestionReceived, which clears
		// the box.
		Ars.submitQuestion(activity, scheduleId, text, this);
	    
	}
	
	private class ArsSubmitQuestionWebViewClient extends FMTemplateFragment.HTMLViewWebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri u = Uri.parse(url);
			// Only submit links act; all URLs are consumed, so the page never navigates.
			if (u.getScheme().equals("submit")) {
				submitQuestion(u.getQueryParameter("question"));
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Once the page has loaded, the keyboard is requested only if the web view took focus,
			// so the user can type at once; SHOW_IMPLICIT lets the system decline.
			if (view.requestFocus()) {
		        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		    }
		}
		
	}
}
