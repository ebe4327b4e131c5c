package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityManager;

/**
 * Speaks short confirmations such as "Product Bookmarked" to users of a screen reader (touch
 * exploration on). The engine starts on the first text and is shut down by stop().
 */
public class FMTextToSpeech implements TextToSpeech.OnInitListener {

	private Activity activity;
	private TextToSpeech tts;
	private boolean ready = false;
	private String pendingText;

	public FMTextToSpeech(Activity activity) {
		this.activity = activity;
	}

	public void speakText(String text) {
		AccessibilityManager am = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (am == null || !am.isTouchExplorationEnabled()) {
			return;
		}
		pendingText = text;
		if (tts == null) {
			tts = new TextToSpeech(activity.getApplicationContext(), this);
		}
		speakPendingText();
	}

	@Override
	public void onInit(int status) {
		ready = (status == TextToSpeech.SUCCESS);
		speakPendingText();
	}

	/**
	 * The text waits until the engine has started.
	 */
	private void speakPendingText() {
		if (ready && tts != null && pendingText != null) {
			tts.speak(pendingText, TextToSpeech.QUEUE_FLUSH, null);
			pendingText = null;
		}
	}

	public void stop() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		ready = false;
		pendingText = null;
	}
}
