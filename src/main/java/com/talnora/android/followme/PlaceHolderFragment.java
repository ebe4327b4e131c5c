/*
 * Shows a fixed HTML welcome and help page in the web view inherited from HTMLViewFragment. init
 * fills the show's name from SyncEngine's show record into the template and rewrites its iPad
 * wording for Android before loading it.
 */
package com.talnora.android.followme;

import android.os.Bundle;

public class PlaceHolderFragment extends HTMLViewFragment
{
    
    public static final String TAG = "PlaceHolderFragment";
    
    public PlaceHolderFragment()
    {
        this.fragmentTag = TAG;
        leftPaneFragment = false;
    }

    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // init uses activity and webView inherited from HTMLViewFragment, so it runs after
        // super.onActivityCreated.
        super.onActivityCreated(savedInstanceState);
        init();
    }
    
    private void init()
    {
        String baseRawHtml = mainHelpHTML;
        // replace inserts the show name as plain text, so a "$" or backslash in it is kept as is.
        baseRawHtml = baseRawHtml.replace("SHOWNAME", SyncEngine.getShowRecord(activity).optString("name"));
        // replaceAll takes a regular expression, but "the iPad" has no special characters, so
        // every occurrence is replaced literally; "optimized for the iPad" becomes "optimized for
        // Android tablets".
        baseRawHtml = baseRawHtml.replaceAll("the iPad", "Android tablets");
        // The asset base URL lets relative references in the HTML resolve against the app's assets
        // folder, and the page is loaded as UTF-8 HTML.
        webView.loadDataWithBaseURL("file:///android_asset/index.html", baseRawHtml, "text/html", "utf-8", "");
    }
    
    /**
     * Kept as one static template with a SHOWNAME marker. init works on a local copy, so the
     * template itself never changes.
     */
    private static String mainHelpHTML = "<div id=\"main\" style=\"margin:15\">\n"
        + "Welcome to SHOWNAME, optimized for the iPad! \n"
        + "<br/><br/>\n"
        + "Important Buttons: \n<br/>\n"
        + "<ul>\n"
        + "<li>The Gear (upper right) takes you to settings where you can enter your profile. You can also invite friends to the app and e-mail all your notes.\n"
        + "</li>\n"
        + "<li>The refresh button (circular arrows) downloads the latest data updates from the server. It will turn red if new data is available.\n"
        + "</li>\n"
        + "</ul>\n\n"
        + "Your dashboard is the command center. From here, you can navigate to:\n"
        
        + "<ul>\n"
        
        + "<li>My Schedule: A customized list of events that you want to attend.  (Just press the \u2729 on events you want to remember.)\n"
        + "</li>\n"
        + "<li>Exhibitors: An interactive list of all the companies exhibiting at your show. Press the \u2729 to bookmark booths you want to highlight.\n"
        + "</li>\n" + "<li>Maps: Detailed maps where events are taking place.\n" + "</li>\n"
        + "<li>Events/Sessions: A complete and up-to-date agenda of events at the show.\n" + "</li>\n"
        + "<li>Speakers: Everyone presenting is listed here with bios and links to their events.\n"
        + "</li>\n" + "<li>Videos: If enabled, videos from the show organizers will appear here.\n" + "</li>\n"
        + "<li>Twitter: Keep up to date on the buzz, or add some of your own!\n" + "</li>\n"
        + "<li>Alerts: Venue change? Special presentation? Alerts can be pushed right to your device so you won't miss a thing. They're all listed under this icon.\n"
        + "</li>\n" + "</ul>\n"
        + "TIP: To get back to your dashboard, simply tap the button in the upper left and it will lead you there.\n" + "</div>";
}
