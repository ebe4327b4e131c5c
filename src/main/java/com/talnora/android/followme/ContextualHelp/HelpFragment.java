package com.talnora.android.followme.ContextualHelp;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.FMTemplateFragment;
import com.talnora.android.followme.FMTemplateTheme;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.WebViewMod;
import com.talnora.android.followme.gagohs2015.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Displays a contextual help screen
 *
 */
public class HelpFragment extends DialogFragment {
	/**
	 * Context name passed to FMTemplateTheme.getTemplate when looking up help templates.
	 */
	public static final String CAPTION_CONTEXT = "ContextualHelp";
	
	private Activity activity;
	protected WebViewMod webView;
	protected HelpInterface helpInterface;
	protected Callback callback;
	protected Template tpl;

	private ScheduledExecutorService worker;
	
	int resourceFailCount = 0;

	public HelpFragment() {
		super();
	}
	
	/**
	 * Must be set before the view is created. onCreateView, the web interface and the render task
	 * use this field.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A translucent, untitled theme lets the help screen overlay the screen beneath it.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
		// A single background thread runs the delayed load check scheduled in onPageFinished.
		worker = Executors.newSingleThreadScheduledExecutor();
	}

	@Override
	public void onDestroy() {
		worker.shutdownNow();
		super.onDestroy();
	}

	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contextual_help, container, false);
		
		//Make web view transparent
		if (Build.VERSION.SDK_INT < 19) {
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
		}
		webView = (WebViewMod) view.findViewById(R.id.webview);
		
		webView.setBackgroundColor(0x00000000);
		webView.setWebViewClient(new HelpWebViewClient());
		webView.setWebChromeClient(new HelpWebChromeClient());
		
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDisplayZoomControls(false);
		// Page scripts reach HelpWebInterface as window.Android, e.g. to call onLoadCheck.
		webView.addJavascriptInterface(new HelpWebInterface(activity), "Android");

		// Created after the web view is configured, since it wraps that view.
		helpInterface = new HelpInterface(activity, webView);
		
		init();
		
		return view;
	}
	
	/** Sets a callback
	 * @param callback  The callback to associate
	 */
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	/**
	 * Returns true only for URLs in the app's own scheme. closeHelp and skipHelp notify the
	 * callback and dismiss; any other host goes to PanesURILauncher.
	 */
	public boolean shouldOverrideUrl(WebView view, String url) {
		boolean result = false;
		
		Uri uri = Uri.parse(url);
		if (uri.getScheme().equals(SyncEngine.urlscheme(activity))) {
			if ("closeHelp".equals(uri.getHost())) {
				if (callback != null)
					callback.onHelpClose(getArguments().getBoolean("force"));
				dismiss();
			} else if ("skipHelp".equals(uri.getHost())) {
				if (callback != null)
					callback.onHelpSkip();
				dismiss();
			} else {
				PanesURILauncher.launchUri(activity, uri, null);
			}
			result = true;
		}
		
		return result;
	}
	
	public void onPageFinished(WebView view, String url) {
		// check after a delay whether the template has loaded
		Runnable task = new Runnable() {
	        @Override
	        public void run() {
	        	helpInterface.jsLoadedCheck();
	        }
	    };
	    // 3500 ms after each page load. The check runs on the worker thread, not the UI thread.
	    worker.schedule(task, 3500, TimeUnit.MILLISECONDS);
		// The page's close action loads this URL, which shouldOverrideUrl routes to closeHelp.
		helpInterface.setCloseCallback(SyncEngine.urlscheme(getActivity())+"://closeHelp");
	}
	

	/** Starts rendering the template named in the fragment arguments
	 *
	 */
	protected void init() {
		// "template" is set by HelpManager.showHelp.
		String templateName = getArguments().getString("template");
		new RenderTemplateTask(templateName).execute();
	}
	
	/**
	 * Interface that enables javascript functions to call Java.
	 *
	 */
	private class HelpWebInterface extends FMTemplateFragment.GenericJavascriptInterface {

        public HelpWebInterface(Activity activity) {
            super(activity);
        }

        /**
         *
         * @param result True if the template is loaded fine, false if there is a problem with
         *               the template not loading for the screen, then the calling class is responsible
		* 				for handling that user experience
		* 
		*/
		@JavascriptInterface
		public void onLoadCheck(boolean result) {
			if(!result) {
				HelpFragment.this.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// We want to dismiss if the template has not loaded
						// for some reason
						if (callback != null)
							callback.onHelpClose(getArguments().getBoolean("force"));
						// A failed load is closed like a normal close, so the manager moves on to the next
						// template.
						dismiss();
					}
				});
			}
		}
	}
	
	class RenderTemplateTask extends AsyncTask<Void, Void, String> {
		String templateName;

		RenderTemplateTask(String template) {
			templateName = template;
		}

		@Override
		protected String doInBackground(Void... params) {
			// A null template yields null html, and onPostExecute then closes the dialog so the
			// sequence continues.
			tpl = FMTemplateTheme.getTemplate(getActivity(), CAPTION_CONTEXT, templateName, null, true);
			String result = null;
			if (tpl != null) {
				// Gives the template the URL that leads to onHelpSkip.
				tpl.assign("SKIPCALLBACK", SyncEngine.urlscheme(activity)+"://skipHelp");
				tpl.parse("main");
				result = tpl.out();
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(String html) {
			if (html != null) {
				webView.addJavascriptInterface(new HelpWebInterface(activity), "Android");
				// The html is loaded directly with no base URL.
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
				helpInterface.setTemplateLoaded(activity);
			} else {
				if (callback != null)
					callback.onHelpClose(getArguments().getBoolean("force"));
				dismiss();
			}
		}
	}

	public class HelpWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// App-scheme URLs are acted on here; other URLs get the base
			// class's value.
			if (shouldOverrideUrl(view, url)) {
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		@Override
		public void onPageFinished (WebView view, String url) {
			HelpFragment.this.onPageFinished(view, url);
		}
		
	}
	
	/** Defines browser console behaviour, currently just outputs
	 * the message to the std output.
	 */
	private class HelpWebChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			// Console output goes to stdout; returning true marks the message handled.
			System.out.println(cm.message());
			return true;
		}
	}
	
	/** A callback definition for the help screen, the callback will get called
	 * when the help screen is closed. It is up to the implementing classes to
	 * display the next piece of help content
	 */
	public static interface Callback {
		/**
		 * Called when the help screen is closed
		 * @param force True if force
		 */
		public void onHelpClose(boolean force);
		/**
		 * Called when the user turns off help. The fragment dismisses itself afterwards.
		 */
		public void onHelpSkip();
	}
}
