package com.talnora.android.followme;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

public class ArsSubmitQuestion extends ArsTemplate implements Ars.ArsQuestionListener {
	private String currentQuestionId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "ars_question");
		setTimedAction("ARS Question View");
		setTimedId(scheduleId);
		
		tpl.assign("URLSUBMITQUESTION", "submit://");
		
		webView.setWebViewClient(new ArsSubmitQuestionWebViewClient());

		finishParsingTemplate();
		defaultBar.setTitle(Ars.getArsSessionTitle(this, scheduleId));
	}
	
	
	public void onPollComplete(String result, String qId, String qText) {
		currentQuestionId = qText;

        // noopenquestions still counts as connected and is shown green as accepting questions; any
        // other result is green only for OK.
        if (result.equals("noopenquestions")) {
            setConnectivityStatus(true, SyncEngine.localizeString(this, "Accepting Questions"));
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
	
	private void submitQuestion(String text) {
		// Empty text is refused with a toast, and no request is made.
		if (text.length() == 0) {
			Toast.makeText(this, SyncEngine.localizeString(this, "arsEmptyQuestionError", "Please enter a question to ask."), Toast.LENGTH_SHORT).show();
			return;
		} 
		
		
		// Passing this as the listener lets onQuestionReceived clear the box afterwards.
		Ars.submitQuestion(this, scheduleId, text, this);
	    
	}

	@Override
	public void onQuestionReceived() {
		clearText();
	}
	
	private void clearText() {
		// Runs the page's $ function to empty every .ars-textarea element.
		webView.loadUrl("javascript:$('.ars-textarea').val('')");
	}
	
	private class ArsSubmitQuestionWebViewClient extends FMTemplateTheme.HTMLViewWebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri u = Uri.parse(url);
			if (u.getScheme().equals("submit")) {
				submitQuestion(u.getQueryParameter("question"));
			}
			// Every URL is consumed, so the page never navigates.
			return true;
		}
		
	}
}
