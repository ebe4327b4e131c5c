package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.gagohs2015.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;

public class Photo extends HTMLView {
	  
	  /**
	   * Last path segment of the image URL without its final extension; reportAsInappropriate
	   * sends it to the server as the photo id.
	   */
	  String filenameWithoutExtension;
	  /**
	   * Full image URL as received in the img extra; reportAsInappropriate records it in
	   * UserDatabase, and Photos passes the same full_image string to UserDatabase.isPhotoFlagged
	   * to leave flagged photos out.
	   */
	  String fullFilename;
	  
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    	    
	    Template tpl = null;
	    Bundle extras = getIntent().getExtras();
	    String url = extras.getString("img");
	    final String caption = extras.getString("caption");
	    
	    fullFilename = url;
	    
	    try {
	      tpl = new Template(new InputStreamReader(this.getResources().openRawResource(R.raw.photo), "UTF-8"));
	    } catch (UnsupportedEncodingException e) {
	      e.printStackTrace();
	    } catch (Resources.NotFoundException e) {
	      e.printStackTrace();
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	    // URL and caption are HTML-encoded before they enter the template, so characters such as &
	    // or < stay text in the page.
	    tpl.assign("IMAGE", TextUtils.htmlEncode(url));
	    // Cuts out the file name: for .../pics/abc.jpg, start is the last slash and end the dot,
	    // giving abc. With no dot the whole last segment is kept, and with no slash start is -1,
	    // so the cut begins at index 0.
	    int start = url.lastIndexOf('/');
	    int end = url.lastIndexOf('.');
	    if ( end == -1) {
	    	this.filenameWithoutExtension = url.substring(start + 1);
	    }
	    else {
	    	this.filenameWithoutExtension = url.substring(start + 1, end);
	    }
	    
	    if (caption != null) {
	    	tpl.assign("CAPTION", TextUtils.htmlEncode(caption));
	    }
	    else {
	    	// With no caption extra, a single space is assigned so CAPTION still receives a value.
	    	tpl.assign("CAPTION", " ");
	    }
	    tpl.assign("IMAGEID", TextUtils.htmlEncode(this.filenameWithoutExtension));
	    
	    // Set web view to enable zooming
	    WebSettings webSettings = webView.getSettings();
	     webSettings.setSupportZoom(true);
	     webSettings.setUseWideViewPort(true);
	     webSettings.setLoadWithOverviewMode(true);
	    
	     webView.setInitialScale(100);
	    // The asset base URL makes relative references in the template resolve against the app's
	    // assets folder.
	    webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(),
	        "text/html", "UTF-8", null);
	    
	  }
	  
	  private static final FrameLayout.LayoutParams ZOOM_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
	  
	  
	  @Override
	  protected boolean shouldOverrideUrlLoading(WebView view, String url) {
	    boolean retval;
	    if (url.startsWith("flag://")) {
	      AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle("Would you like to flag this photo?");
	      
		    builder.setPositiveButton("YES", new android.content.DialogInterface.OnClickListener() {
		    @Override
		      public void onClick(DialogInterface dialog, int which) {
		        final String serverCall = SyncEngine.getServerAPIUrl(Photo.this) + "/" + SyncEngine.abbreviation(Photo.this) + "/iphone/flagPhoto?id="
					    + url.substring(7);
			    HttpClient httpClient = new DefaultHttpClient();
			    final HttpPost postMethod = new HttpPost(serverCall);
			    postInBackground(httpClient, postMethod);
		      }
		    });
	      
		    builder.setNegativeButton("No", null);
	      
		    builder.create().show();
	      retval = true;
	    } else {
	      retval = super.shouldOverrideUrlLoading(view, url);
	    }
	    return retval;
	  }
	  
	  /** Sends a flag POST on a thread of its own, so a slow network does not hold up the screen. */
	  private static void postInBackground(final HttpClient httpClient, final HttpPost postMethod) {
	    new Thread(new Runnable() {
	      public void run() {
	        // The response is not read; protocol and I/O errors are only printed, so the user is
	        // not told whether the flag reached the server.
	        BasicHttpResponse response = null;
	        try {
	          response = (BasicHttpResponse) httpClient.execute(postMethod);
	        } catch (ClientProtocolException e) {
	          e.printStackTrace();
	        } catch (IOException e) {
	          e.printStackTrace();
	        }
	      }
	    }).start();
	  }
	  
	  public void reportAsInappropriate() {
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  
		    builder.setTitle(SyncEngine.localizeString(this, "Would you like to report this photo as inappropriate?"));
		    final Photo photo = this;
		    builder.setPositiveButton(SyncEngine.localizeString(this, "Yes"), new android.content.DialogInterface.OnClickListener() {
			    @Override
			      public void onClick(DialogInterface dialog, int which) {
			        final String serverCall = SyncEngine.getServerAPIUrl(photo) + "/" + SyncEngine.abbreviation(photo) + "/iphone/flagPhoto?id=" + Photo.this.filenameWithoutExtension;
			        HttpClient httpClient = new DefaultHttpClient();
			        final HttpPost postMethod = new HttpPost(serverCall);
			        // The photo is recorded locally before the POST starts, and the screen closes
			        // right after without waiting for the server.
			        UserDatabase.flagPhoto(photo, photo.fullFilename);
			        postInBackground(httpClient, postMethod);
			        
			        Photo.this.finish();
			      }
			    });
		          
		    builder.setNegativeButton(SyncEngine.localizeString(this, "No"), null);
		          
		    builder.create().show();
	  }
	  
	}
