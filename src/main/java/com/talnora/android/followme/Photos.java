package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.gagohs2015.R;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photos extends HTMLView {
    String jsonString = null;
    Handler mHandler;
    int numberOfPhotos;
    /**
     * Counts photos requested so far, not photos shown: flagged photos and indices past the end
     * are included.
     */
    int numberOfPhotosLoaded;
    int numberOfPhotosToLoad = 30;
    Template tpl = null;
    boolean firstLoad = true;
    /**
     * Index in the images array where the next rendered window begins.
     */
    int photosLoadStartPoint = 0;
    private static final int SELECT_PICTURE = 1;

    public void setupPhotoGallery() {



        // The download below runs synchronously on whichever thread calls this method.
        FMApplication.disableStrictMode();

        webView.setBackgroundColor(0x00000000);

        final String jsonURL = SyncEngine.getServerUrl(this) + "/" + SyncEngine.abbreviation(this) + "/pictures/json";

        try {


            // Waits up to 10 seconds to connect and 60 seconds for data. Any failure here,
            // including a missing template resource, prints the error and returns with the page
            // unchanged.
            HttpURLConnection c = (HttpURLConnection) new URL(jsonURL).openConnection();
            c.setConnectTimeout(10 * 1000);
            c.setReadTimeout(60 * 1000);
            c.setRequestMethod("GET");
            c.connect();
            StringBuilder sb = new StringBuilder();
            InputStream in = c.getInputStream();
            try {
                InputStreamReader inReader = new InputStreamReader(in, "UTF-8");
                char[] buffer = new char[1024];
                // The body is decoded as UTF-8. Reading stops when read returns 0 or -1.
                for (int n; (n = inReader.read(buffer)) > 0; ) {
                    sb.append(buffer, 0, n);
                }
            } finally {
                in.close();
                c.disconnect();
            }

            jsonString = sb.toString();
            InputStreamReader templateHTML = new InputStreamReader(this.getResources().openRawResource(R.raw.photos), "UTF-8");
            // A new template is built on each call, so each page shows only the window rendered in
            // this call, not earlier ones.
            tpl = new Template(templateHTML);


        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        JSONArray images = null;
        try {
            JSONObject reader = new JSONObject(jsonString);
            images = reader.getJSONArray("images");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        numberOfPhotos = images.length();

        // With fewer than 12 images the window becomes the whole array, so all are shown at once;
        // the four paging placeholders get empty strings in every branch.
        if (numberOfPhotos < 12) {
            tpl.assign("FORWARD", "");
            tpl.assign("NEXTPAGE", "");
            numberOfPhotosToLoad = images.length();
            tpl.assign("BACK", "");
            tpl.assign("LASTPAGE", "");
        } else {
            tpl.assign("NEXTPAGE", "");
            tpl.assign("FORWARD", "");
            if (photosLoadStartPoint >= 12) {
                tpl.assign("BACK", "");
                tpl.assign("LASTPAGE", "");
            } else {
                tpl.assign("BACK", "");
                tpl.assign("LASTPAGE", "");
            }
        }


        ImageView noPhotos = (ImageView) findViewById(R.id.image);
        noPhotos.setImageDrawable(getResources().getDrawable(R.drawable.nophotos));

        // An empty images array hides the web view and shows the nophotos image in its place.
        if (images.length() < 1) {
            webView.setVisibility(View.GONE);
            noPhotos.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.VISIBLE);
            noPhotos.setVisibility(View.GONE);

            loadMoreImages(images, photosLoadStartPoint, numberOfPhotosToLoad);

            // Each loaded image has already filled a main.image block; parsing main completes the
            // page that out() returns.
            tpl.parse("main");

            webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
        }
        firstLoad = false;

    }

    public void loadMoreImages(JSONArray images, int startPoint, int numberOfPhotos) {
        for (int i = startPoint; i < startPoint +
                numberOfPhotos; i++) {
            JSONObject obj;
            try {
                // An index past the end makes getJSONObject throw, which is caught below, so a
                // window reaching beyond the array just yields fewer images.
                obj = images.getJSONObject(i);

                // Photos flagged from the Photo screen are matched by their full_image URL and
                // left out.
                if (!UserDatabase.isPhotoFlagged(this, obj.getString("full_image"))) {
                    tpl.assign("IMG", TextUtils.htmlEncode(obj.getString("full_image")));
                    tpl.assign("IMG_THUMB", TextUtils.htmlEncode(obj.getString("thumbnail")));
                    tpl.parse("main.image");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Adds the field numberOfPhotosToLoad rather than the parameter; the two hold the same
        // value when called from setupPhotoGallery.
        numberOfPhotosLoaded += numberOfPhotosToLoad;
    }

    private static class GetPhotosTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {


            return null;
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();

        setTimedAction("Photos");

        firstLoad = true;

        ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean connected, boolean captured) {
                // The gallery is set up only when connected and not captured. Otherwise a
                // non-cancelable dialog offers only Dismiss, which closes this screen.
                if (connected && !captured) {
                    setupPhotoGallery();
                } else {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(Photos.this);

                    // The inner call looks up the key with its fallback text, and that result is
                    // passed through localizeString once more.
                    builder.setMessage(SyncEngine.localizeString(Photos.this, SyncEngine.localizeString(Photos.this, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again.")))
                            .setTitle(SyncEngine.localizeString(Photos.this, SyncEngine.localizeString(Photos.this, "noConnectionTitle", "Unable to connect to the internet")))
                            .setCancelable(false)
                            .setPositiveButton(SyncEngine.localizeString(Photos.this, "Dismiss"),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Photos.this.finish();
                                        }
                                    });

                    AlertDialog alert = builder.create();

                    alert.show();

                }
            }
        });
    }


    // Listen for results.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // See which child activity is calling us back.
        if (resultCode == RESULT_OK) {
            // The picked picture goes to UploadPicture through startActivity, so no upload result
            // comes back here.
            if (requestCode == SELECT_PICTURE) {
                Uri selectedImageUri = data.getData();
                Intent i = new Intent(this, UploadPicture.class);
                i.putExtra(Intent.EXTRA_STREAM, selectedImageUri);

                startActivity(i);
            }
        }
    }

    public String getPhotoCaption(String url) {

        String caption = null;

        JSONArray images = null;
        try {
            // jsonString is parsed again on each call. The first entry whose full_image equals the
            // URL supplies the caption, and null is returned when none matches.
            JSONObject reader = new JSONObject(jsonString);
            images = reader.getJSONArray("images");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < images.length(); i++) {


            JSONObject obj;
            try {
                obj = images.getJSONObject(i);

                if (obj.getString("full_image").equals(url)) {
                    caption = obj.getString("caption");
                    return caption;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return caption;
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean retval = true;

        // The caption is looked up for every followed link, though only the .jpg branch uses it.
        String caption = getPhotoCaption(url);

        if (url.equals("nextpage://")) {

            // Example with 50 photos and 30 loaded: 20 remain, so start becomes 30 and 12 load
            // (indices 30..41), leaving 42 loaded. Next, 8 remain: start is 42 and 20 are
            // requested, with the out-of-range ones skipped. Exactly 12 remaining takes the
            // second branch.
            int numberOfPhotosRemaining = numberOfPhotos - numberOfPhotosLoaded;


            if (numberOfPhotosRemaining > 12) {
                photosLoadStartPoint = numberOfPhotosLoaded;
                System.out.println("photo start point: " + photosLoadStartPoint);
                System.out.println("photos loaded: " + numberOfPhotosLoaded);
                numberOfPhotosToLoad = 12;
                setupPhotoGallery();

            } else if (numberOfPhotosRemaining > 0 && numberOfPhotosRemaining <= 12) {
                photosLoadStartPoint = numberOfPhotosLoaded;
                numberOfPhotosToLoad += numberOfPhotosRemaining;
                setupPhotoGallery();
            }

        } else if (url.endsWith(".jpg")) {
            // A thumbnail link carries the full image URL; Photo reads it from the img extra and
            // derives its file-name id from it.
            Intent i = new Intent(this, Photo.class);
            i.putExtra("img", url);
            i.putExtra("caption", caption);
            startActivity(i);
        } else {
            retval = super.shouldOverrideUrlLoading(view, url);
        }
        return retval;
    }


}
