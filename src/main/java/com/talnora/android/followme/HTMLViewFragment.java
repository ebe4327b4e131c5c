package com.talnora.android.followme;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.util.List;

/**
 * Pane that shows a page given in its arguments: "url", else "html", else (with "flag") the
 * picture "image" with its "caption". "title" goes to the action bar and "showCloseButton" adds a
 * Close item that pops the pane. Without arguments the subclass loads the view itself.
 */
public class HTMLViewFragment extends FMTemplateFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if (args == null) {
			return;
		}
		setActionBarTitle(args.getString("title"));
		if (args.getString("url") != null) {
			webView.loadUrl(args.getString("url"));
		} else if (args.getString("html") != null) {
			loadHtml(args.getString("html"));
		} else if (args.getBoolean("flag") && args.getString("image") != null) {
			String html = "<div style=\"text-align:center\"><img style=\"max-width:100%\" src=\""
					+ TextUtils.htmlEncode(args.getString("image")) + "\"/>";
			if (args.getString("caption") != null) {
				html += "<p>" + TextUtils.htmlEncode(args.getString("caption")) + "</p>";
			}
			loadHtml(html + "</div>");
		}
	}

	private void loadHtml(String html) {
		webView.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null);
	}

	@Override
	protected void populateActionBarMenuItems(List<View> items) {
		Bundle args = getArguments();
		if (args != null && args.getBoolean("showCloseButton")) {
			items.add(Utils.menuText(activity, SyncEngine.localizeString(activity, AB_CLOSE), new View.OnClickListener() {
				public void onClick(View v) {
					popLastFragment();
				}
			}));
		}
	}
}
