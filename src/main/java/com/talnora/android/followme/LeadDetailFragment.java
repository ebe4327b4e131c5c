/*
 * Shows one captured lead as an HTML page in the shared web view and routes the page's "notes" and
 * "survey" links to other fragments. When the activity is created, the fragment registers itself
 * as URL listener and starts a background task. The task loads the lead named by the "id" argument
 * and fills a template with a header, detail rows, the sidebar and an optional theme block, and
 * onPostExecute loads the resulting HTML. The task also fills the leadId, badgeId, surveyId and
 * leadName fields, which overrideUrl reads later, so link handling relies on the task having run.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.Lead;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LeadDetailFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener {
	public static final String TAG = "LeadDetailFragment";
	public static final String CAPTION_CONTEXT = "Leads";
	/**
	 * These four fields are written by the background task and read by overrideUrl when a link is
	 * tapped.
	 */
	private long leadId;
	private String badgeId;
	private String surveyId;
	private String leadName;

	public LeadDetailFragment() {
		this.fragmentTag = TAG;
		this.showProgressDialog = false;
		leftPaneFragment = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTimedAction("Lead Detail");
		setUseActiveFragmentMenuOnly(true);
		setURLListener(this);
		
		init();
	}
	
	private void init() {
		new InitializeLeadDetailTask().execute();
	}
	private class InitializeLeadDetailTask extends AsyncTask<Void, Void, String> {
		private TemplateSidebar sidebar;
		@Override
	    protected String doInBackground(Void... unused) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Lead"));
			// The lead's row id comes from the fragment arguments under "id".
			leadId = getArguments().getLong("id");
			
			setTimedAction("Lead Detail");
			
			SimpleDateFormat f = Utils.getDateTimeFormat(activity);
			f.setTimeZone(FMDatabase.getTimeZone(activity));
			
			Lead lead = LeadsListFragment.getLead(activity, leadId);
			// badgeId serves as the sidebar's SERVERID URL variable and as the linkedId passed to
			// notes.
			badgeId = lead.badgeId;
			Template t = FMTemplateTheme.getTemplate(activity, null);
			t.assign("DETAILTYPE", "lead");
			sidebar = new TemplateSidebar(activity, t, "lead", FMTemplateFragment.webView);
			sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));
			sidebar.setUrlVariable("SERVERID", lead.badgeId);
			
			// The exhibitor's own lead survey is tried first, and the show record's lead_survey_id
			// is the fallback.
			surveyId = Leads.getExhibitorLeadSurvey(activity);
			if (surveyId == null && SyncEngine.getShowRecord(activity).has("lead_survey_id")) {
				surveyId = SyncEngine.getShowRecord(activity).optString("lead_survey_id");
			}
			// With no survey id, the sidebar's survey entry is hidden.
			if (surveyId == null) {
				//hide the survey menu button
				sidebar.setVisible("survey", false);
			}
			
			sidebar.parse(CAPTION_CONTEXT);
			
			leadName = lead.firstName + " " + lead.lastName;
			
			// The header section holds the HTML-encoded full name as its title.
			t.assign("SECTIONCLASS", "header");
			t.assign("TEXT", htmlEncode(leadName));
			t.parse("main.content.section.item.title");
			t.parse("main.content.section.item");
			
			// lead.date is in seconds and is scaled to milliseconds, so 1,700 becomes 1,700,000
			// ms; the 1000L keeps the product in long arithmetic.
			assignRow(t, "Date", 
				f.format(new Date(lead.date * 1000L))
			);
			assignRow(t, "Title", htmlEncode(lead.title));
			assignRow(t, "Company", htmlEncode(lead.company));
			if (lead.email != null && lead.email.length() > 0)
				assignRow(t, "Email", 
					"<a href=\"mailto:" + htmlEncode(lead.email.trim()) + "\">" + htmlEncode(lead.email.trim()) + "</a>"
				);
			if (lead.phone != null && lead.phone.length() > 0)
				assignRow(t, "Phone", 
					"<a href=\"tel://" + htmlEncode(lead.phone.trim()) + "\">" + htmlEncode(lead.phone.trim()) + "</a>"
				);
			// These parses close the item, section and content blocks from the innermost level
			// outward, after all the rows are in.
			t.parse("main.content.section.item");
			t.parse("main.content.section");
			t.parse("main.content");
			
			return finishParsingTemplate(parseTheme(t));
		}

		@Override
		public void onPostExecute(String t) {
			// The HTML is loaded with a null base URL, and GenericJavascriptInterface is exposed
			// to page scripts under the name "Android".
			webView.loadDataWithBaseURL(null,  t, "text/html", "UTF-8", null);
			webView.addJavascriptInterface(new GenericJavascriptInterface(activity), "Android");
			sidebar.setTemplateLoaded(activity);
		}
	}
	
	@Override
	public boolean overrideUrl(WebView view, String url) {
		boolean override = true;
		Uri u = Uri.parse(url);
		
		if ("notes".equals(u.getHost())) {
			
			Bundle b = new Bundle();
			b.putString("type", "lead");
			b.putString("linkedId", badgeId);
			b.putString("linkedName", leadName);
			
			NotesFragment f = new NotesFragment();
			f.setArguments(b);
			addFragment(f);
			
		} else if ("survey".equals(u.getHost())) {
			SurveyFragment f = new SurveyFragment();
			
			Bundle b = new Bundle();
			//display first available lead survey
			ArrayList<String> surveys = new ArrayList<String>(1);
			surveys.add(surveyId);
			b.putSerializable("surveys", surveys);
			b.putString("type", "lead");
			b.putLong("leadId", leadId);
			f.setArguments(b);
			addFragment(f);
		} else {
			override = false;
		}

		return override;
	}

	/**
	 * Passes null through instead of encoding it, and assignRow then skips that row.
	 */
	private static String htmlEncode(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}

	/**
	 * Null or empty values add no row. Each call parses a table_row and then a table block, so
	 * every row gets its own table block.
	 */
	private void assignRow(Template t, String title, String value) {
		if (value != null && value.length() > 0) {
			t.assign("NAME", SyncEngine.localizeString(activity, title));
			t.assign("VALUE", value);
			t.parse("main.content.section.item.table.table_row");
			t.parse("main.content.section.item.table");
		}
	}
	
	/**
	 * Takes "features" from the show record and assigns themeBlock's content only when
	 * themeSettings exists and is non-empty. A JSONException, such as a missing "features" key, is
	 * printed, and the template comes back without a theme block.
	 */
	private Template parseTheme(Template t) {
  		JSONObject themeData = null, theme = null;
  		
  		try {
  			themeData = SyncEngine.getShowRecord(activity).getJSONObject("features");
  			if(themeData.has("themeSettings"))
  				theme = themeData.getJSONObject("themeSettings");
  			if(themeData.has("themeBlock") && theme != null && theme.length() > 0) {
  				themeData = themeData.getJSONObject("themeBlock");
  				if(themeData.has("content")){
  					t.assign("SHOWTHEMEBLOCK", themeData.getString("content"));
  					t.parse("main.showthemeblock");
  				}
  			}
  		
  		} catch (JSONException e) {
			e.printStackTrace();
		}
  		return t;
  	}
}
