/*
 * Builds a survey form inside a WebView from survey definitions stored in the app database, fills
 * it with answers saved earlier, and writes submitted answers into the user database. When the
 * activity is created, the fragment reads its arguments and appends each survey's questions to one
 * TemplateForm, in order, as form controls. Each control's name encodes answer type, question
 * index, survey serverId and optional otherId, and the save path splits that name to decide where
 * the value goes. Submitting navigates to a custom-scheme URL, which shouldOverrideUrlLoading
 * intercepts and hands to save; a second host starts the picture flow through attachPicture, the
 * parent activity and onImageChosen. Picked photos are base64-encoded and kept in
 * userSelectedPhotos until save. A back press asks the page whether the form changed, and the
 * answer returns through the JavaScript bridge to onCompleteCheck.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.mivarix.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@link FMTemplateFragment} enables surveys.
 * <br>
 * <br><b>Required:</b><br>
 * - A (@link ArrayList) of survey's serverId's<br>
 * The argument for the arraylist should be: <b>surveys</b> <br>
 * <br><b>Optional:</b><br>
 * - Pass an otherId for your surveys<br>
 * The argument should be: <b>otherId</b> <br>
 * <br><b>Optional:</b><br>
 * - Pass a lead id<br>
 * The argument should be: <b>leadId</b> <br>
 * <br><b>Optional:</b><br>
 * - Pass a type<br>
 * The argument should be: <b>type</b> (set it to: "lead")
 * <br>
 * <br><b>Templating Forms Used:</b><br>
 * - Single Select<br>
 * - MultiSelect<br>
 * - Instructions Text<br>
 * - Open Text<br>
 * - Photo Upload<br>
 * - Ratings<br>
 * - Agenda Speakers<br>
 * <br>
 */
public class SurveyFragment extends FMTemplateFragment implements TemplateForm.JavascriptCallbacks, ImageChooserListener {

    /**
     * Host of the form's action URL; when a loaded URL has this host, shouldOverrideUrlLoading
     * treats it as a form submit and passes it to save.
     */
    private static final String HOST = "submitTemplate";
    private static final String HINT_TEXT = "";
    /**
     * These answer types are compared with the answerType column of each question, and the same
     * text becomes the first "_"-separated segment of every field name, which save reads back
     * through splitParams.
     */
    private static final String SINGLESELECT_ANSWER_TYPE = "singleselect";
    private static final String MULTISELECT_ANSWER_TYPE = "multiselect";
    private static final String INSTRUCTIONSANSWER_TYPE = "instructions";
    private static final String SPEAKERS_ANSWER_TYPE = "speakers";
    private static final String EXTENDED_SPEAKERS_ANSWER_TYPE = "extendedspeakers";
    private static final String RATING_ANSWER_TYPE = "rating";
    private static final String RATING_10_ANSWER_TYPE = "rating10";
    private static final String RATING_6_ANSWER_TYPE = "rating6";
    private static final String TEXT_ANSWER_TYPE = "text";
    public static final String PHOTO_UPLOAD_ANSWER_TYPE = "photoupload";
    public static final String IMAGE_ANSWER_TYPE = "image";
    /**
     * Contains an underscore, but this type only renders a read-only text box with no input field,
     * so no field name carrying it reaches splitParams.
     */
    private static final String SESSION_DESCRIPTION_ANSWER_TYPE = "session_description";
    public static final String TAG = "SurveyFragment";
    /**
     * Host of the link placed beside each photo upload question; a click on it loads a URL that
     * shouldOverrideUrlLoading routes to attachPicture.
     */
    private static final String PHOTO_CAPTURE_HOST="photo";
    /**
     * The form every question is appended to while init runs; the action bar Submit button also
     * uses it to trigger the page's submit.
     */
    TemplateForm form;
    Template tpl;
    /**
     * The three hunt fields are filled only when type is "hunt", and huntSurveyFinish writes them
     * into a completedGoals row.
     */
    String surveyHuntId;
    String surveyCode;
    String surveyGoalId;

    /**
     * Set to the same object as form once the HTML is loaded, and used to run JavaScript in the
     * page.
     */
    private TemplateForm templateForm = null;
    /**
     * Set by onBackPressed and cleared by onCompleteCheck, so the edited check leads to
     * handleBackButton only when a back press started it.
     */
    private boolean backPressed = false;
    /**
     * Value of the "type" argument; "lead" and "hunt" change how finish leaves the screen, whether
     * help is triggered and whether a cancel prompt is shown.
     */
    String type;
    long leadId;
    /**
     * Localized button label passed to every photo upload control.
     */
    private String uploadPhotoText;

    /**
     * Survey serverIds from the "surveys" argument; the first is the root survey and the rest are
     * appended after it on the same page.
     */
    ArrayList<String> surveyIds;
    String rootSurveyServerId;
    String rootOtherId;
    private List<SurveyQuestion> pictureQuestions;
    /**
     * Created lazily and only when some photo question has a stored answer; it maps that question
     * to the stored encoded image, which is restored once the page finishes loading.
     */
    private HashMap<SurveyQuestion, String> previousPictures;
    /**
     * Keyed by the hashCode of a photo field's name and holding a base64 image; save swaps it in
     * for whatever the form sent for that field.
     */
    private HashMap<Integer, String> userSelectedPhotos;

    /**
     * The photo question waiting for a picture; attachPicture sets it and onImageChosen reads it,
     * so only one pick can be pending at a time.
     */
    private SurveyQuestion surveyPictureQuestion;
    /**
     * Action of the local broadcast sent when a lead survey finishes with quick capture enabled.
     */
    public static final String QUICK_CAPTURE_SURVEY_END = "quickCaptureSurveyComplete;";

    /**
     * True from onResume until onPause or onStop.
     */
    private boolean fragmentRunning;

    public SurveyFragment() {
        fragmentTag = TAG;	// for help and other interactions
    }

    /**
     * init sets it to 0; the fallback action bar title shows it plus one as the survey's position.
     */
    int currentSurvey;
    /**
     * Set only when the host activity implements SurveyParentActivity; the picture menu calls it
     * to take or choose a photo.
     */
    private SurveyParentActivity surveyParentActivity;

    /**
     * Starts the timed "Survey" action and then builds the whole form.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTimedAction("Survey");

        init();
    }

    /**
     * Order matters here: handleArgs must run before setTimedId and setupSurvey because it fills
     * rootSurveyServerId, rootOtherId and surveyIds, and the HR and submit button are added only
     * after every survey so they end the page.
     */
    private void init(){

        if(activity instanceof SurveyParentActivity)
            this.surveyParentActivity = (SurveyParentActivity)activity;

        //Templating
        tpl = FMTemplateTheme.getTemplate(activity, null, "survey", null);
        form = new TemplateForm(activity,tpl);
        form.setFormMethod("get");
        // The action is a custom-scheme URL, so submitting becomes a URL load that
        // shouldOverrideUrlLoading catches; with method "get" every answer travels in the query
        // string that getQueryParams parses.
        form.setFormAction(SyncEngine.urlscheme(activity) + "://" + HOST);
        uploadPhotoText = SyncEngine.localizeString(activity, "Upload Photo", "Upload Photo");
        // Adds the novalidate attribute to the form, so the page's own HTML validation does not
        // block submission.
        tpl.assign("FORMATTR", "novalidate");

        currentSurvey = 0;
        handleArgs(getArguments());

        setTimedId(rootSurveyServerId);

        pictureQuestions = new ArrayList<SurveyQuestion>();

        // The root survey goes first, then surveys from index 1 onward; all of them share
        // rootOtherId, so their fields and stored responses are tied to the same other id.
        setupSurvey(rootSurveyServerId,rootOtherId);

        if (surveyIds.size()>1) {
            for (int i=1; i<surveyIds.size(); i++)
                setupSurvey(surveyIds.get(i),rootOtherId);
        }

        form.createHR();
        form.createSubmitButton(SyncEngine.localizeString(activity, "SUBMIT"));

        // Renders the template into the HTML string only after every control has been added to
        // form.
        final String html = finishParsingTemplate(tpl);
        templateForm = form;
        templateForm.setWebview(webView);
        templateForm.setCallbacks(this);
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        templateForm.setTemplateLoaded(activity);

        // The name "Android" is the object the page calls, as in the Android.onCompleteCheck call
        // sent by surveyEditedCheck.
        webView.addJavascriptInterface(new SurveyJavascriptInterface(activity), "Android");

        webView.setWebViewClient(new SurveyWebViewClient());

    }

    /**
     * Restores saved photos once the page has loaded, since Survey.SetPhoto needs the page's
     * script to exist.
     */
    private class SurveyWebViewClient extends HTMLViewWebViewClient{

        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            handlePreviousPictures();
        }
    }

    /**
     * Starts the restore task only when at least one photo question had a stored answer.
     */
    private void handlePreviousPictures(){

        if (previousPictures!=null && !previousPictures.isEmpty()){
            new HandlePreviousUserPicturesTask().execute();
        }
    }

    @SuppressWarnings("unchecked")
    private void handleArgs(Bundle args){

        //Get our serverId for our survey
        this.surveyIds = args != null ? args.getStringArrayList("surveys") : new ArrayList<String>();
        rootSurveyServerId = surveyIds.get(0);
        if (args != null && args.containsKey("otherId")) {
            rootOtherId =  args.getString("otherId");
        } else {
            rootOtherId = null;
        }

        //Just in case they come in with a lead id.
        type = args != null ? args.getString("type") : null;
        // For a lead survey, the lead row's badgeId replaces any otherId argument, so answers are
        // stored per badge.
        if (type != null && type.equals("lead")){

            //Set we have a lead and the lead extras
            this.leadId = args.getLong("leadId");
            // Looks the lead up by rowId and reads its badgeId; the code reads the first row
            // without checking that one exists.
            Cursor lead = UserDatabase.getDatabase(activity).rawQuery("SELECT badgeId FROM leads WHERE rowId = ?", new String[]{Long.toString(leadId)});
            lead.moveToFirst();

            // the lead's badge id becomes the other id of the surveys
            this.rootOtherId = lead.getString(0);

            lead.close();
        }

        //Just in case they come in to a hunt
        if (type != null && type.equals("hunt")){
            surveyHuntId = args.getString("surveyHuntId");
            setTimedSubId(surveyHuntId);
            surveyCode = args.getString("surveyCode");
            surveyGoalId = args.getString("surveyGoalId");
        }
    }

    /**
     * Loads one survey by serverId and appends its intro and questions, in questionIndex order, to
     * the form; the otherId passed in is copied onto every question and so ends up in every field
     * name and stored response.
     */
    private void setupSurvey(String _rootSurveyServerId, String _rootOtherId) {
        Survey survey = Survey.getSurvey(activity, _rootSurveyServerId, _rootOtherId);

        // The title is set only once; the first survey with a name wins, and otherwise, with three
        // surveys, the title reads Survey (1 of 3) in localized words.
        if (getActionBarTitle()==null){
            if (survey.name!=null && survey.name.length()>0){
                setActionBarTitle(survey.name);
            } else {
                setActionBarTitle(SyncEngine.localizeString(activity, "Survey") + " (" + (currentSurvey+1) +  " " + SyncEngine.localizeString(activity, "of") + " " + surveyIds.size() + ")");
            }
        }

        if (survey.hasIntro()) {
            form.createSurveyTextBox(survey.intro,true);
        }

        ArrayList<SurveyQuestion> surveyQuestions = survey.getQuestions(activity);

        for (SurveyQuestion surveyQuestion : surveyQuestions) {
            setupSurveyQuestion(surveyQuestion);
        }
    }

    /**
     * Chooses the control by answerType; each input gets the name from getName so save can map its
     * value back, and an unknown type is reported silently and adds nothing.
     */
    private void setupSurveyQuestion(SurveyQuestion surveyQuestion) {
        //Make questions based on what type they are.
        if (surveyQuestion.answerType.equals(TEXT_ANSWER_TYPE)) {

            form.createSurveyHeading(surveyQuestion.question);
            // Free text is prefilled with the earlier answer, or with the empty string
            // getPreviousTextAnswer returns when none exists.
            form.createMultiline(surveyQuestion.getName(), HINT_TEXT, surveyQuestion.getPreviousTextAnswer(activity), null,false);

        } else if (surveyQuestion.answerType.equals(MULTISELECT_ANSWER_TYPE)) {

            form.createSurveyHeading(surveyQuestion.question);

            // Options are the choice texts in choiceIndex order; the page submits the texts, and
            // save turns them back into indices.
            ArrayList<SurveyQuestionChoice> surveyQuestionChoices = surveyQuestion.getSurveyQuestionChoices(activity);

            JSONArray jsonOptionsArray = new JSONArray();
            for (SurveyQuestionChoice choice : surveyQuestionChoices) {
                jsonOptionsArray.put(choice.text);
            }

            // The stored multiselect answer is the comma-joined choiceIndex list written by
            // parseMultiSelectResponses, for example "0, 2".
            List<String> previousChoices = surveyQuestion.getPreviousMultiSelectAnswer(activity);
            // Sized to the number of stored entries; i counts only the matched ones, so the array
            // can end with unused slots.
            String[] previousChoicesArray = new String[previousChoices.size()];
            int i=0;
            for (String previous : previousChoices){
                // The stored numbers are choiceIndex values and are matched against each choice's
                // choiceIndex. trim removes the space left by the ", " separator: "0, 2" splits
                // to "0" and " 2". Blank or unmatched entries are skipped.
                for (SurveyQuestionChoice choice : surveyQuestionChoices) {
                    if (Integer.toString(choice.choiceIndex).equals(previous.trim())) {
                        previousChoicesArray[i] = choice.text;
                        i++;
                        break;
                    }
                }
            }
            // Drops the unused slots: stored "0, 9" with no choiceIndex 9 yields one selected
            // text.
            previousChoicesArray = Arrays.copyOf(previousChoicesArray, i);
            try {
                form.createMultiSelect(jsonOptionsArray, surveyQuestion.getName(), "myMulitSelectCaption", null,previousChoicesArray, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        } else  if (surveyQuestion.answerType.equals(RATING_ANSWER_TYPE) || surveyQuestion.answerType.equals(RATING_6_ANSWER_TYPE) || surveyQuestion.answerType.equals(RATING_10_ANSWER_TYPE)) {

            // Ratings are stored as text; "3.6" parses and rounds to 4, while empty or unparsable
            // text leaves the preset at 0.
            String previousChoiceString =  surveyQuestion.getPreviousTextAnswer(activity);
            int previousRating = 0;
            if (previousChoiceString!=null && previousChoiceString.length() >0){
                try {
                    float previousRatingFloat = Float.parseFloat(previousChoiceString);
                    previousRating = Math.round(previousRatingFloat);
                }catch (Exception e){e.printStackTrace();}
            }

            // "rating" uses the legacy control; "rating6" and "rating10" use the numbered control
            // with a scale of 6 or 10.
            if (surveyQuestion.answerType.equals(RATING_ANSWER_TYPE)){
                form.createLegacySurveyRating(surveyQuestion.getName(), surveyQuestion.question, previousRating);

            } else if (surveyQuestion.answerType.equals(RATING_6_ANSWER_TYPE)){
                form.createNumberedSurveyRating(surveyQuestion.getName(), surveyQuestion.question, previousRating,6);

            } else if (surveyQuestion.answerType.equals(RATING_10_ANSWER_TYPE)){
                form.createNumberedSurveyRating(surveyQuestion.getName(), surveyQuestion.question, previousRating, 10);
            }

        } else if (surveyQuestion.answerType.equals(SINGLESELECT_ANSWER_TYPE)) {

            form.createSurveyHeading(surveyQuestion.question);

            JSONArray jsonOptionsArray = new JSONArray();
            ArrayList<SurveyQuestionChoice> surveyQuestionChoices = surveyQuestion.getSurveyQuestionChoices(activity);
            for (SurveyQuestionChoice choice : surveyQuestionChoices) {
                jsonOptionsArray.put(choice.text);
            }

            // The stored single-select answer is a list position written by
            // parseSingleSelectResponse, turned back into text here: "1" with options Red, Green,
            // Blue becomes "Green".
            String previousChoiceString = surveyQuestion.getPreviousTextAnswer(activity);
            if (previousChoiceString.length()>0){
                try {
                    // A position past the end makes getString throw a JSONException, which is
                    // caught, and the numeric string is passed on unchanged.
                    previousChoiceString =  jsonOptionsArray.getString(Integer.parseInt(previousChoiceString));
                } catch (JSONException e) {e.printStackTrace();}
            }

            try {
                form.createSingleSelect(jsonOptionsArray, surveyQuestion.getName(), surveyQuestion.question, previousChoiceString, null,false);
            } catch (JSONException e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }


        } else if (surveyQuestion.answerType.equals(INSTRUCTIONSANSWER_TYPE)) {

            // Instructions get a heading and a read-only text box, and no input, so they add
            // nothing to the submitted query.
            form.createSurveyHeading(surveyQuestion.question);
            form.createSurveyTextBox(surveyQuestion.instructionsText,false);

        } else  if (surveyQuestion.answerType.equals(SESSION_DESCRIPTION_ANSWER_TYPE)) {

            // Finds the session behind the schedule whose serverId is rootOtherId; when no row
            // matches, the question is skipped entirely, heading included.
            Cursor sessionDescriptionCursor = FMDatabase.getDatabase(activity).rawQuery("select sessions.description from sessions INNER JOIN schedules WHERE sessions.rowId = schedules.sessionId AND schedules.serverId = ?", new String[]{rootOtherId});
            if (sessionDescriptionCursor.moveToFirst()){

                form.createSurveyHeading(surveyQuestion.question);
                form.createSurveyTextBox(Utils.convertPlainTextToHtml(activity, sessionDescriptionCursor.getString(0), 6),false);
            }
            sessionDescriptionCursor.close();

        } else if (surveyQuestion.answerType.equals(SPEAKERS_ANSWER_TYPE)) {

            // The schedule is found by the question's otherId; each distinct speaker, ordered by
            // role, gets a legacy rating named getName() plus "_" plus the speaker's serverId.
            Cursor schedulesCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId FROM schedules WHERE serverId = ?", new String[] {surveyQuestion.otherId});
            if (schedulesCursor.moveToFirst()) {
                form.createSurveyHeading(surveyQuestion.question);

                if (!schedulesCursor.isNull(0)) {
                    Cursor speakersCursor = FMDatabase.getDatabase(activity).rawQuery("select DISTINCT s.name, s.serverId FROM speakers s, scheduleSpeakers ss WHERE ss.scheduleId = ? AND ss.speakerId = s.rowId ORDER BY upper(ss.role)", new String[] {schedulesCursor.getString(0)});
                    while (speakersCursor.moveToNext()) {

                        // The earlier rating is read by questionIndex and speaker serverId alone,
                        // without filtering by survey response row.
                        Cursor speakerRating = UserDatabase.getDatabase(activity).rawQuery("SELECT value FROM survey_response_answers WHERE questionId = ? AND speakerID = ?", new String[]{Integer.toString(surveyQuestion.questionIndex), speakersCursor.getString(1)});

                        String serverId = speakersCursor.getString(1);

                        int previousRating = 0;
                        // A missing or NULL rating leaves the preset at 0.
                        if (speakerRating.moveToFirst() && !speakerRating.isNull(0))
                            previousRating = speakerRating.getInt(0);

                        speakerRating.close();

                        form.createLegacySurveyRating(surveyQuestion.getName() + "_" + serverId, speakersCursor.getString(0), previousRating);
                    }
                    speakersCursor.close();
                }
            }
            schedulesCursor.close();

        } else if (surveyQuestion.answerType.equals(EXTENDED_SPEAKERS_ANSWER_TYPE)) {

            // grab the child survey id
            Cursor subSurvey = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId, serverId, intro FROM surveys WHERE parentId = ?", new String[] {surveyQuestion.surveyServerId});

            if (subSurvey.moveToFirst()) {
                String subSurveyServerid = subSurvey.getString(1);
                subSurvey.close();

                // we need to set up a new section for each speaker on the otherId param
                if (surveyQuestion.otherId != null) {

                    Cursor scheduleId = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId from schedules WHERE serverId = ?", new String[] {surveyQuestion.otherId});
                    scheduleId.moveToFirst();

                    // Speakers are ordered by role and then by sort text, so the sections come out
                    // grouped by role.
                    Cursor speakers = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT speakers.name, scheduleSpeakers.role, speakers.serverId  FROM speakers INNER JOIN scheduleSpeakers on scheduleSpeakers.speakerId = speakers.rowid WHERE scheduleSpeakers.scheduleId = ? ORDER BY upper(scheduleSpeakers.role), upper(speakers.sort_text)", new String[] {scheduleId.getString(0)});
                    scheduleId.close();
                    while (speakers.moveToNext()) {

                        String speakerServerId = speakers.getString(2);

                        String role = "";
                        // A NULL or empty role falls back to the localized word "Speaker" in the
                        // section heading.
                        if (speakers.isNull(1) || speakers.getString(1).length() == 0 )
                        {
                            role = SyncEngine.localizeString(activity, "Speaker");
                        }
                        else {
                            role = speakers.getString(1);
                        }
                        form.addSeparatorHeading(role + ": " + speakers.getString(0));

                        // Recurses into setupSurvey with the speaker's serverId as otherId, so
                        // every speaker gets separately named fields and their own response row
                        // for the child survey.
                        setupSurvey(subSurveyServerid, speakerServerId);

                    }
                    speakers.close();
                }
            }

            subSurvey.close();

        } else if (surveyQuestion.answerType.equals(PHOTO_UPLOAD_ANSWER_TYPE)){

            //Add a photo
            String photoCaptureURL = SyncEngine.urlscheme(activity) + "://" + PHOTO_CAPTURE_HOST + "?questionid=" + surveyQuestion.questionIndex +
                    "&surveyserverid=" + surveyQuestion.surveyServerId;

            if (surveyQuestion.otherId !=null){
                photoCaptureURL += "&otherid=" + surveyQuestion.otherId;
            }

            //Add it to the survey
            form.createSurveyPicture(photoCaptureURL, surveyQuestion.question, surveyQuestion.getName(), uploadPhotoText);

            //Add to the picture list
            this.pictureQuestions.add(surveyQuestion);

            //If we have previous pictures, now is the time
            String previous = surveyQuestion.getPreviousTextAnswer(activity);
            if (previous!=null && previous.trim().length()>0) {

                //Set array if not set
                if (previousPictures == null) previousPictures = new HashMap<SurveyQuestion, String>();

                //Add to map
                previousPictures.put(surveyQuestion, previous);
            }
        } else if (surveyQuestion.answerType.equals(IMAGE_ANSWER_TYPE)) {

            // render the image
            try {

                // get the content
                Uri imageUri = null;
                // For image questions the question text holds the image URL; a downloaded local
                // copy is preferred, and any failure is reported silently with no image shown.
                if (ImageCaching.imageDownloaded(activity, surveyQuestion.question)) {
                    imageUri = ImageCaching.localURLForURL(activity, surveyQuestion.question, true);
                } else {
                    imageUri = Uri.parse(surveyQuestion.question);
                }

                // render and be done with it
                form.addSurveyImage(imageUri);

            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

        } else {

            // Reported without throwing, so one unknown type does not stop the rest of the form.
            FMApplication.handleSilentException(new UnknownSurveyQuestionType(surveyQuestion.answerType));

        }
    }

    /**
     * Called from the page with the result of Template.formHasChanged(); it acts only after a back
     * press and always clears the flag afterwards.
     */
    @Override
    @SuppressWarnings("unused")
    public void onCompleteCheck(boolean surveyEdited) {

        // handle the back button
        if (backPressed) {
            handleBackButton(surveyEdited);
        }
        backPressed = false;
    }

    @Override
    @SuppressWarnings("unused")
    public void onLoadFinished(WebView view, String url) {
        if (!isLeadSurvey()){
           helpManager.trigger("ch_tmpl_survey");
        }
    }

    /**
     * One question row together with the survey serverId and otherId it is shown under; those two
     * decide its field name and which response row its answer is stored in.
     */
    public static class SurveyQuestion {

        String question;
        String answerType;
        String instructionsText;
        long surveyId;
        long rowId;
        int questionIndex;
        String surveyServerId;
        String otherId;

        /**
         * Choices come back ordered by choiceIndex, and list position can differ from choiceIndex:
         * indices 1, 2, 3 sit at positions 0, 1, 2.
         */
        public ArrayList<SurveyQuestionChoice> getSurveyQuestionChoices (Context ctx) {
            ArrayList<SurveyQuestionChoice> surveyQuestionChoices = new ArrayList<SurveyQuestionChoice>();
            Cursor surveyQuestionChoicesCursor = FMDatabase.getDatabase(ctx).query("surveyQuestionChoices", new String[]{"rowid","choice","choiceIndex"}, "surveyQuestionId = ?", new String[]{Long.toString(rowId)},null, null, "choiceIndex ASC");
            while (surveyQuestionChoicesCursor.moveToNext()) {
                SurveyQuestionChoice choice = new SurveyQuestionChoice();

                choice.rowId = surveyQuestionChoicesCursor.getLong(surveyQuestionChoicesCursor.getColumnIndex("rowid"));
                choice.text = surveyQuestionChoicesCursor.getString(surveyQuestionChoicesCursor.getColumnIndex("choice"));
                choice.choiceIndex = surveyQuestionChoicesCursor.getInt(surveyQuestionChoicesCursor.getColumnIndex("choiceIndex"));
                choice.surveyQuestionId = rowId;

                surveyQuestionChoices.add(choice);
            }
            surveyQuestionChoicesCursor.close();
            return surveyQuestionChoices;
        }

        /**
         * Question 4 of survey S12 with otherId O7 gives "rating_4_S12_O7", and without an otherId
         * "rating_4_S12"; splitParams reverses this by splitting on "_", so a segment that itself
         * contained "_" would shift every later part.
         */
        public String getName(){
           String name = answerType + "_" + questionIndex + "_" + surveyServerId;
            if (otherId!=null){
                name += "_" + otherId;
            }
            return name;
        }

        /**
         * Joins answers to their response row and matches by survey serverId, by question index
         * and, when otherId is non-null, by otherId; it returns the first row's value trimmed with
         * brackets and double quotes removed, or "" when nothing is found.
         */
        public String getPreviousTextAnswer(Context ctx){
            String value = "";
            Cursor previousCursor;

            // Only null counts as missing here, while getPreviousMultiSelectAnswer also treats an
            // empty otherId as missing.
            if (otherId != null) {
                previousCursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? AND questionId = ?",
                        new String[]{ surveyServerId, otherId, Integer.toString(questionIndex) });
            } else {
                previousCursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND questionId = ?",
                        new String[]{ surveyServerId, Integer.toString(questionIndex) });
            }
            if (previousCursor.moveToFirst() && !previousCursor.isNull(0)){
                value = previousCursor.getString(0).trim();
                value =  value.replace("[", "").replace("]", "").replaceAll("\"","");
            }

            previousCursor.close();
            return value;
        }

        /**
         * Splits the first stored value on "," only, so "0, 2" yields "0" and " 2", and the caller
         * trims them; with no row it returns an empty list.
         */
        public List<String> getPreviousMultiSelectAnswer(Context ctx){
            Cursor previousCursor;
            if (otherId != null && otherId.length() > 0) {
                previousCursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? AND questionId = ?",
                        new String[] {surveyServerId, otherId, Integer.toString(questionIndex) });
            } else {
                previousCursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND questionId = ?",
                    new String[] {surveyServerId, Integer.toString(questionIndex) });
            }
            List<String> previouslySelectedItems;
            if (previousCursor.moveToFirst()){
                previouslySelectedItems = Arrays.asList(previousCursor.getString(0).split(","));

            } else {
                previouslySelectedItems = new ArrayList<String>();
            }
            previousCursor.close();
            return previouslySelectedItems;
        }
    }

    /**
     * One option of a question; text is what the page shows and submits, and choiceIndex is what a
     * multiselect answer stores.
     */
    public static class SurveyQuestionChoice {
        String text;
        long rowId;
        long surveyQuestionId;
        int choiceIndex;
    }

    /**
     * A surveys row plus the otherId it is being shown for; getQuestions copies serverId and
     * otherId onto each question.
     */
    public static class Survey {
        public String name;
        public String intro;
        public long rowId;
        public String serverId;
        public String parentId;
        public String otherId;
        boolean live;

        /**
         * Returns null when serverId is null or no survey has that serverId.
         */
        public static Survey getSurvey(Context ctx, String serverId, String otherId){
            Survey survey = null;
            if (serverId!=null) {
                Cursor surveyCursor = FMDatabase.getDatabase(ctx).query("surveys", new String[]{"name", "intro", "rowId", "parentId", "live"}, "serverId = ?", new String[]{serverId}, null, null, null);

                if (surveyCursor.moveToFirst()) {
                    survey = new Survey();
                    survey.serverId = serverId;
                    survey.rowId = surveyCursor.getLong(surveyCursor.getColumnIndex("rowid"));
                    survey.intro = surveyCursor.getString(surveyCursor.getColumnIndex("intro"));
                    survey.name = surveyCursor.getString(surveyCursor.getColumnIndex("name"));
                    survey.parentId = surveyCursor.getString(surveyCursor.getColumnIndex("parentId"));
                    // The live column counts as true only when it holds exactly 1.
                    survey.live = (surveyCursor.getInt(surveyCursor.getColumnIndex("live")) == 1);
                    survey.otherId = otherId;
                }
                surveyCursor.close();
            }
            return survey;
        }

        public boolean hasIntro() {
            return (intro!=null && intro.length()>0);
        }

        /**
         * Questions are read by the survey's rowId in ascending questionIndex, which is the order
         * they appear on the page.
         */
        public ArrayList<SurveyQuestion> getQuestions(Context ctx) {
            ArrayList<SurveyQuestion> surveyQuestions = new ArrayList<SurveyQuestion>();
            Cursor questionsCursor = FMDatabase.getDatabase(ctx).query("surveyQuestions", new String[] {"question","answerType","rowid","questionIndex","instructionsText"}, "surveyId = ?", new String[]{Long.toString(rowId)},null, null, "questionIndex ASC");
            while (questionsCursor.moveToNext()) {
                SurveyQuestion question = new SurveyQuestion();

                question.question = questionsCursor.getString(questionsCursor.getColumnIndex("question"));
                question.answerType = questionsCursor.getString(questionsCursor.getColumnIndex("answerType"));
                question.instructionsText = questionsCursor.getString(questionsCursor.getColumnIndex("instructionsText"));
                question.questionIndex = questionsCursor.getInt(questionsCursor.getColumnIndex("questionIndex"));
                question.rowId = questionsCursor.getLong(questionsCursor.getColumnIndex("rowid"));
                question.surveyId = rowId;
                question.surveyServerId = serverId;
                question.otherId = otherId;

                surveyQuestions.add(question);
            }
            questionsCursor.close();
            return surveyQuestions;
        }
    }

    /**
     * Rebuilds a question from a survey serverId and question index by first finding the survey's
     * rowId; otherId is left null, so callers that need it set it themselves, and both rows are
     * read without checking that they exist.
     */
    public SurveyQuestion getSurveyQuestion(String surveyServerId, long questionIndex) {

        Cursor survey = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId FROM surveys WHERE serverId = ?", new String[] { surveyServerId });
        survey.moveToFirst();

        Cursor questionsCursor = FMDatabase.getDatabase(activity).query("surveyQuestions", new String[] {"question","answerType","rowid","questionIndex","instructionsText","surveyid"}, "questionIndex = ? AND surveyId = ?", new String[]{Long.toString(questionIndex), Long.toString(survey.getLong(0))},null, null, "questionIndex ASC");
        survey.close();
        questionsCursor.moveToFirst();
        SurveyQuestion question = new SurveyQuestion();

        question.question = questionsCursor.getString(questionsCursor.getColumnIndex("question"));
        question.answerType = questionsCursor.getString(questionsCursor.getColumnIndex("answerType"));
        question.instructionsText = questionsCursor.getString(questionsCursor.getColumnIndex("instructionsText"));
        question.questionIndex = questionsCursor.getInt(questionsCursor.getColumnIndex("questionIndex"));
        question.rowId = questionsCursor.getLong(questionsCursor.getColumnIndex("rowid"));
        question.surveyServerId = surveyServerId;

        questionsCursor.close();

        return question;
    }

    /**
     * Returns true for the submit and photo hosts so the WebView does not navigate; any other URL
     * returns false.
     */
    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String urlString) {

        boolean command = false;

        // form submit
        Uri uri = Uri.parse(urlString);

        if (uri.getHost().equals(HOST)) {
           save(uri);
           command = true;
        }else if (uri.getHost().equals(PHOTO_CAPTURE_HOST)){

            // The photo link's parameters give back the question index, the survey serverId and,
            // when present, the otherId used to name the field.
            HashMap<String, String> params = Utils.getUriParameters(activity, uri);
           int questionId = Integer.parseInt(params.get("questionid"));
           String surveyServerId = params.get("surveyserverid");

           SurveyQuestion surveyQuestion = this.getSurveyQuestion(surveyServerId, questionId);
           // getSurveyQuestion leaves otherId null, so it is restored from the link; without it
           // the field name would not match the control on the page.
           if (params.containsKey("otherid"))
               surveyQuestion.otherId = params.get("otherid");

           attachPicture(surveyQuestion);
           command = true;
       }

        return command;
    }

    private boolean isLeadSurvey() {

        return type != null && type.equals("lead");
    }

    private boolean isHuntSurvey(){
        return type != null && type.equals("hunt");
    }

    /**
     * Leaves the survey: a lead either broadcasts quick-capture completion or opens that lead's
     * detail, a hunt shows the goal dialog, and anything else pops the fragment; the UI steps are
     * run on the UI thread.
     */
    private void finish() {

        if (this.isLeadSurvey()) {

            if (Leads.isQuickCaptureEnabled(activity)){

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        broadcaseQuickCaptureSurveyComplete();
                    }
                });
            } else {

                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        Bundle args = new Bundle();
                        args.putLong("id", leadId);
                        LeadDetailFragment leadDetailFragment = new LeadDetailFragment();
                        // The detail fragment receives the lead rowId under "id".
                        leadDetailFragment.setArguments(args);
                        ((PanesActivity) activity).addFragment(SurveyFragment.this, leadDetailFragment);
                    }
                });
            }
        }
        else if (isHuntSurvey()){
            huntSurveyFinish();
        }
        else {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() { popLastFragment(); }
            });
        }
    }

    /**
     * Handles the submitted query: each key is split into type, index, survey and optional
     * otherId, select texts are turned into stored indices, photos take the picked image, and each
     * answer is upserted; each distinct survey serverId is then logged once, and the user leaves
     * through finish.
     */
    private void save(Uri uri) {

        try {

            // determine the survey and response id's
            JSONObject params = SurveyFragment.getQueryParams(uri.toString());
            // A key with fewer than three "_" segments makes splitParams throw, and the per-key
            // catch below skips it, so one bad field does not stop the others.
            Iterator<String> i = params.keys();

            // used to track which surveys we need to mark as edited (can be more than one)
            ArrayList<String> surveysList = new ArrayList<String>();

            while (i.hasNext()) {

                String key = i.next();
                String value = params.getString(key);

                JSONObject splitKey;

                try {

                    splitKey = splitParams(key);
                    String answerType = splitKey.getString("type");
                    String surveyServerId = splitKey.getString("surveyServerId");
                    if (!surveysList.contains(surveyServerId))
                        surveysList.add(surveyServerId);

                    // Speaker ratings go to their own response row per speaker; every other type
                    // goes through saveResponseAnswer.
                    if (answerType.equals(SPEAKERS_ANSWER_TYPE)) {
                        saveSpeakerRatings(splitKey, value);
                    }
                    else {
                        // A field sent several times arrives as "Red&&Blue", joined by
                        // getQueryParams, and is stored as choiceIndex values such as "0, 2".
                        if (answerType.equals(MULTISELECT_ANSWER_TYPE)) {
                            value = parseMultiSelectResponses(splitKey, value);
                        } else if (answerType.equals(SINGLESELECT_ANSWER_TYPE)){
                            value = parseSingleSelectResponse(splitKey, value);
                        }

                        long questionId = Long.parseLong(splitKey.getString("questionIndex"));

                        // look for an other id in the key
                        String otherId = null;
                        // No otherId segment means the answer goes to the response row matched by
                        // survey serverId alone.
                        if (splitKey.has("otherId"))
                            otherId = splitKey.getString("otherId");

                        //Handle picture
                        if (answerType.equals(PHOTO_UPLOAD_ANSWER_TYPE)){

                            SurveyQuestion question = this.getSurveyQuestion(surveyServerId, questionId);
                            // A picture picked in this session replaces whatever the form sent for
                            // that question. The map is keyed by the hash of the field name.
                            if (userSelectedPhotos!=null && userSelectedPhotos.containsKey(key.hashCode())){
                                value = userSelectedPhotos.get(key.hashCode());
                            }
                        }
                        // an updated answer for a normal question
                        saveResponseAnswer(activity, questionId, value, surveyServerId, otherId);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            // log the save for each survey
            for (String oneSurveyServerId : surveysList)
                UserDatabase.logAction(activity, "Survey Saved", oneSurveyServerId);

            // Hunt surveys skip the confirmation dialog and go straight to finish.
            if (isHuntSurvey()){
                finish();
            } else {

                //Confirmation
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(SyncEngine.localizeString(activity, "Survey Submitted"))
                        .setMessage(SyncEngine.localizeString(activity, "surveyConfirmation",
                                "Your survey responses have been saved. They will be sent up to the show organizers the next time you sync this app."))
                        .setCancelable(false)
                        .setNeutralButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                builder.show();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
    }

    /**
     * Reads the fourth name segment under "speakerServerId" and the fifth under "otherId"; for a
     * speaker field built with an otherId these hold the question's otherId and the speaker
     * serverId, so the response row is keyed by survey and that otherId, and the answer row by
     * speakerId.
     */
    private void saveSpeakerRatings(JSONObject splitKey, String value) {

        try {
            String surveyServerId = splitKey.getString("surveyServerId");
            String otherId = splitKey.getString("otherId");
            String speakerServerId = splitKey.getString("speakerServerId");
            int questionIndex = Integer.parseInt(splitKey.getString("questionIndex"));

            Cursor prev = UserDatabase.getDatabase(activity).query("survey_responses", new String[]{"rowid"}, "surveyServerId = ? AND otherId = ?", new String[]{surveyServerId, speakerServerId}, null, null, null);

            try {
                if (prev.moveToFirst()) {
                    // Checks whether this speaker already has an answer for the question in that
                    // response row, and updates it or inserts one.
                    Cursor existingRating = UserDatabase.getDatabase(activity).rawQuery("SELECT surveyId FROM survey_response_answers WHERE surveyId = ? AND questionId = ? AND speakerId = ?",new String[]{prev.getString(0),Integer.toString(questionIndex),otherId});

                    try {
                        if(existingRating.moveToFirst()){
                            UserDatabase.getDatabase(activity).execSQL("UPDATE survey_response_answers SET value = ? WHERE surveyId = ? AND questionId = ? AND speakerId = ?",new String[]{value,prev.getString(0),Integer.toString(questionIndex),otherId});
                        }
                        else {
                            ContentValues values = new ContentValues();
                            values.put("surveyId",prev.getString(0));
                            values.put("questionId",questionIndex);
                            // Inserts store the rating as an integer, so a non-numeric value
                            // throws NumberFormatException here.
                            values.put("value",Integer.parseInt(value));
                            values.put("speakerId",otherId);
                            UserDatabase.getDatabase(activity).insert("survey_response_answers", null, values);
                        }
                    } finally {
                        existingRating.close();
                    }
                }
                else {
                    SQLiteStatement insertResponse = UserDatabase.getDatabase(activity).compileStatement("INSERT INTO survey_responses(surveyServerId, otherId, date, synced) VALUES (?, ?, ?,0)");
                    // The date is stored in whole seconds since the epoch, and synced starts at 0.
                    insertResponse.bindAllArgsAsStrings(new String[]{surveyServerId, speakerServerId, Long.toString(new Date().getTime() / 1000)});
                    long responseId = insertResponse.executeInsert();
                    insertResponse.close();
                    ContentValues values = new ContentValues();
                    values.put("surveyId",responseId);
                    values.put("questionId",questionIndex);
                    values.put("value",Integer.parseInt(value));
                    values.put("speakerId",otherId);
                    UserDatabase.getDatabase(activity).insert("survey_response_answers", null, values);
                }
            } finally {
                prev.close();
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }

    }

    /**
     * Turns submitted option texts into stored indices: "Red&&Blue" with choices Red at index 0
     * and Blue at index 2 gives "0, 2"; the result follows the submitted order and drops unknown
     * texts, and on an exception the value is returned with only brackets and quotes removed.
     */
    private String parseMultiSelectResponses(JSONObject splitKey, String value)  {

        try {

            value = value.replace("[", "");
            value = value.replace("]", "");
            value = value.replaceAll("\"", "");

            // "&&" is the separator getQueryParams puts between repeated values of one key.
            String[] splitValue = value.split("&&");

            long questionId = Long.parseLong(splitKey.getString("questionIndex"));
            String surveyServerId = splitKey.getString("surveyServerId");
            SurveyQuestion question = getSurveyQuestion(surveyServerId, questionId);
            ArrayList<SurveyQuestionChoice> choices = question.getSurveyQuestionChoices(activity);

            // convert the selected item names to their choice indices
            String result = "";
            for (int i = 0; i < splitValue.length; i++) {

                for (SurveyQuestionChoice choice: choices) {

                    if (choice.text.equals(splitValue[i])) {

                        if (result.length() > 0)
                            result += ", ";

                        result += choice.choiceIndex;
                    }
                }
            }

            value = result;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
        return value;
    }

    /**
     * Returns the option's position in the choice list rather than its choiceIndex: "Green "
     * against Red, Green, Blue gives "1"; it returns null when nothing matches or the key cannot
     * be read.
     */
    private String parseSingleSelectResponse(JSONObject splitKey, String value) {

        try {
            long questionId = Long.parseLong(splitKey.getString("questionIndex"));
            String surveyServerId = splitKey.getString("surveyServerId");
            SurveyQuestion question = getSurveyQuestion(surveyServerId, questionId);
            ArrayList<SurveyQuestionChoice> surveyQuestionChoices = question.getSurveyQuestionChoices(activity);
            String trimmedValue = value.trim();
            for (int i = 0; i < surveyQuestionChoices.size(); i++) {
                SurveyQuestionChoice choice = surveyQuestionChoices.get(i);
                if (choice.text.equals(trimmedValue)) {
                    return Integer.toString(i);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }


        return null;
    }
    /**
     * For "text_5_S3" the result holds type "text", questionIndex "5" and surveyServerId "S3"; a
     * fourth segment becomes otherId, and a speaker key keeps its fourth segment as
     * speakerServerId and its fifth as otherId.
     */
    private JSONObject splitParams(String params) { // takes a string of "_" delimited questions and ids and converts it to a key/value array

        JSONObject split = null;

        try {

            // Fewer than three segments throws ArrayIndexOutOfBoundsException, which the
            // JSONException catch below does not handle, so it reaches the caller.
            String[] parts = params.split("_");
            split = new JSONObject();

            String ourType = parts[0];
            split.put("type",parts[0]);
            split.put("questionIndex",parts[1]);
            split.put("surveyServerId",parts[2]);

            if (ourType.equals(SPEAKERS_ANSWER_TYPE)) {
                split.put("speakerServerId",parts[3]);

                try {
                    // An out-of-range index throws here and is caught, so a speaker key with only
                    // four segments gets no otherId entry.
                    split.put("otherId",parts[4]);
                }
                catch (Exception ex) {
                    ex.printStackTrace();

                }
            }
            else {
                try {
                    split.put("otherId",parts[3]);
                }
                catch (Exception ex) {  // other id is optional
                    ex.printStackTrace();
                }

            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
            split = null;
        }

        return split;
    }

    /**
     * Keeps one response row per survey serverId and otherId, or per serverId when otherId is
     * empty, setting synced to 0 and the date to now; a missing row is inserted.
     */
    private void setSurveyUnsynced(Context ctx, String surveyServerId, String otherId) {

        SQLiteDatabase db = UserDatabase.getDatabase(ctx);

        if (otherId!=null && otherId.length()>0) {
            Cursor prev = db.query("survey_responses", new String[]{"rowid"}, "surveyServerId = ? AND otherId = ?", new String[]{surveyServerId, otherId}, null, null, null);
            if (prev.moveToNext()) {
                db.execSQL("UPDATE survey_responses SET synced = 0, date = ? WHERE rowid = ?",new String[]{Long.toString(new Date().getTime() / 1000), Long.toString(prev.getLong(0))});
                prev.close();
            }
            else {
               prev.close();
                db.execSQL("INSERT INTO survey_responses(surveyServerId, otherId, date, synced) VALUES (?, ?, ?,0)",new String[]{surveyServerId, otherId, Long.toString(new Date().getTime() / 1000)});
            }
        } else {

            // Without an otherId this matches the first row with that serverId, whatever otherId
            // that row carries.
            Cursor prev = db.query("survey_responses", new String[]{"rowid"}, "surveyServerId = ?", new String[]{surveyServerId}, null, null, null);
            if (prev.moveToNext()) {
                db.execSQL("UPDATE survey_responses SET synced = 0, date = ? WHERE rowid = ?",new String[]{Long.toString(new Date().getTime() / 1000), Long.toString(prev.getLong(0))});
                prev.close();
            }
            else {
                prev.close();
                db.execSQL("INSERT INTO survey_responses(surveyServerId, date, synced) VALUES (?, ?,0)",new String[]{surveyServerId, Long.toString(new Date().getTime() / 1000)});
            }
        }
    }

    /**
     * setSurveyUnsynced runs first so the response row surely exists before it is looked up; the
     * answer is then updated or inserted by question index and response row.
     */
    private void saveResponseAnswer(Context ctx, long questionId, String value, String surveyServerId, String otherId) {

        SQLiteDatabase db = UserDatabase.getDatabase(ctx);
        setSurveyUnsynced(ctx, surveyServerId, otherId);

        Cursor r;
        if (otherId!=null && otherId.length()>0) {
            r = db.query("survey_responses", new String[]{"rowid"}, "surveyServerId = ? AND otherId = ?", new String[]{surveyServerId, otherId}, null, null, null);
        } else {
            r = db.query("survey_responses", new String[]{"rowid"}, "surveyServerId = ?", new String[]{surveyServerId}, null, null, null);
        }
        r.moveToFirst();
        long responseId = r.getLong(0);
        r.close();

        Cursor prev = db.query("survey_response_answers", new String[]{"rowid"}, "questionId = ? AND surveyId = ?", new String[]{Long.toString(questionId), Long.toString(responseId)}, null, null, null);
        if (prev.moveToNext()) {
            db.execSQL("UPDATE survey_response_answers SET value = ? WHERE rowid = ?", new String[]{value, Long.toString(prev.getLong(0))});
            prev.close();
        }
        else {
            prev.close();
            db.execSQL("INSERT INTO survey_response_answers (surveyId, questionId, value) VALUES (?, ?, ?)", new String[]{Long.toString(responseId), Long.toString(questionId), value});
        }

    }

    public void surveyEditedCheck() {
        // ask the page whether the form was changed; the answer comes back through onCompleteCheck
        templateForm.executeJavascript("Android.onCompleteCheck( Template.formHasChanged() );");
    }

    /**
     * Asks for confirmation only when the form changed and this is not a lead survey; otherwise
     * the fragment is popped at once.
     */
    private void handleBackButton(boolean surveyEdited) {

        if (surveyEdited && !isLeadSurvey()) {

            // build a dialog asking for confirmation
            new AlertDialog.Builder(activity)
                    .setTitle(SyncEngine.localizeString(activity, "Cancel Survey?"))
                    .setMessage(SyncEngine.localizeString(activity, "surveyCancel", "Are you sure you wish to cancel? Your survey responses will not be submitted if you cancel. Click Yes to cancel, or No to remain on this screen."))
                    .setCancelable(false)
                    .setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Popping discards the unsaved answers, since nothing is
                                    // written until a submit.
                                    popLastFragment();
                                }
                            });
                        }
                    })
                    .setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
        else {

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    popLastFragment();
                }
            });
        }
    }

    /**
     * Adds a Submit item that triggers the page's form submit, which loads the action URL and so
     * reaches save through shouldOverrideUrlLoading.
     */
    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        TextView save = new TextView(activity);
        save.setText(SyncEngine.localizeString(activity, "Submit"));
        save.setTextColor(Color.WHITE);
        save.setClickable(true);
        save.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                // initiate the save in javascript
                if (form != null)
                    form.executeJavascript("$('form').submit()");
            }
        });
        menuItems.add(save);
    }

    public static JSONObject getQueryParams(String url) throws JSONException
    {

        JSONObject params = new JSONObject();
        String array[] = url.split("\\?");

        if (array.length>1){

            List<String> rawParams = new ArrayList<String>(Arrays.asList(array[1].split("&")));
            for (String rawParam : rawParams) {
                // The -1 limit keeps a trailing empty value, and a pair with no "=" gets the empty
                // string.
                String[] keyValuePair = rawParam.split("=", -1);

                String key = keyValuePair[0];

                // "+" becomes a space before percent-decoding, so an encoded "%2B" still comes out
                // as "+".
                String value = (keyValuePair.length > 1 ? keyValuePair[1] : "").replaceAll("\\+", " ");
                value = Uri.decode(value);

                // A repeated key, such as a multiselect with several picks, joins its values with
                // "&&".
                if (params.has(key)) {
                    String oldValue = params.getString(key);
                    value = oldValue + "&&" + value;
                    params.put(key, value);
                } else {
                    params.put(key, value);
                }
            }

        }
        return params;
    }

    /**
     * Closes an open menu first; otherwise it marks the back press and starts the asynchronous
     * edited check.
     */
    @Override
    public void onBackPressed(boolean hardwarePressed) {

        final PanesActivity pa = (PanesActivity) activity;

        if (pa.isMenuOpen()) {
            pa.hideMenu();
        }
        else {
            backPressed = true;
            surveyEditedCheck();
        }
    }

    /**
     * Sends the lead rowId with the completion broadcast.
     */
    private void broadcaseQuickCaptureSurveyComplete(){
        // tell the leads activity that it's time to go home...
        Intent intent = new Intent(QUICK_CAPTURE_SURVEY_END);
        intent.putExtra("id", leadId);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * The host activity implements this to run the camera or the gallery; results come back
     * through onImageChosen or onError on the listener passed in.
     */
    public interface SurveyParentActivity {
        void takePicture(ImageChooserListener listener);

        void selectPicture(ImageChooserListener listener);
    }

    /**
     * Encodes the chosen thumbnail for the pending photo question; the negated apiLevelCheck(16)
     * decides whether the preview comes from the chosen path at once or from the re-saved bitmap
     * after encoding.
     */
    @Override public void onImageChosen(ChosenImage chosenImage) {

        if (userSelectedPhotos==null)
            userSelectedPhotos = new HashMap<Integer, String>();

        final String path = chosenImage.getFileThumbnail();
        new EncodeUserPictureTask(surveyPictureQuestion, path,!Utils.apiLevelCheck(16)).execute();
    }

    /**
     * Downsamples and base64-encodes one picked picture off the UI thread, then stores it for save
     * and updates the page preview.
     */
    private class EncodeUserPictureTask extends AsyncTask<Void, Void, Bitmap> {

        private SurveyQuestion surveyQuestion;
        private String imagePath;
        private boolean cachedPath;
        private String imageEncoded;

        public EncodeUserPictureTask(SurveyQuestion surveyQuestion, String imagePath, boolean cachedPath){
            this.surveyQuestion = surveyQuestion;
            this.imagePath = imagePath;
            this.cachedPath = cachedPath;
        }

        /**
         * When cachedPath is false, the preview is set straight from the chosen file before
         * encoding starts.
         */
        @Override public void onPreExecute() {

            //On prexecute do now
            if (!cachedPath)
                updatePhoto(surveyPictureQuestion, imagePath);
        }

        @Override protected Bitmap doInBackground(Void... voids) {

            //Get and base 64 bitmap
            Bitmap bitmap = getThumbnailBitmap(imagePath,250);
            imageEncoded = Utils.base64EncodeBitmap(bitmap);

            return bitmap;
        }

        /**
         * The key is the field name's hashCode, the same key.hashCode() that save looks up, so the
         * picked image replaces the submitted value.
         */
        @Override public void onPostExecute(final Bitmap bmp) {

            //Add to array
            userSelectedPhotos.put(surveyQuestion.getName().hashCode(), imageEncoded);

            // When cachedPath is true, the decoded bitmap is saved to a new URI and the preview is
            // set from that.
            if (bmp!=null && cachedPath){

                Uri newPath = Utils.getImageUri(activity, bmp, "survey");
                updatePhoto(surveyQuestion, newPath.toString());
            }
        }

        /**
         * A bounds-only pass reads the size, then the sample size is the longer side divided by
         * thumbnailSize: 3000 by 2000 gives 12, the decoder may round it down to a power of two,
         * and images smaller than the target give 0, which decodes at full size.
         */
        private Bitmap getThumbnailBitmap(String path,int thumbnailSize) {

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);

            int originalSize = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight
                    : bounds.outWidth;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = originalSize / thumbnailSize;

            Bitmap bmp = BitmapFactory.decodeFile(path, opts);

            return bmp;

        }
    }

    private void updatePhoto(SurveyQuestion surveyQuestion, String imagePath){

        // A null question or path does nothing.
        if (surveyQuestion!=null && imagePath!=null){

            if (imagePath.startsWith("/storage") || imagePath.startsWith("/data")){
                imagePath =  "file://" + imagePath;
            } else if (imagePath.startsWith("content:/media")){
                imagePath = imagePath.replace("content:/","content:///");
            }

            final Uri imagePathFinal = Uri.parse(imagePath);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    templateForm.executeJavascript("Survey.SetPhoto('" + imagePathFinal + "','" + surveyQuestion.getName() + "')");
                }
            });
        }
    }

    /**
     * Shows the chooser's error in a short toast; the whole message, error text included, goes
     * through localizeString.
     */
    @Override
    public void onError(String s) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity,SyncEngine.localizeString(activity,"An error has occurred. Error: " + s),Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Remembers the question and offers two options: position 0 takes a picture and any other
     * position chooses one.
     */
    private void attachPicture(final SurveyQuestion surveyQuestion){

        surveyPictureQuestion = surveyQuestion;

        ArrayList<String> options = new ArrayList<String>(2);
        options.add(SyncEngine.localizeString(activity, "Take Picture"));
        options.add(SyncEngine.localizeString(activity, "Choose Picture"));

        Utils.showMenu(activity, SyncEngine.localizeString(activity, "Picture"), options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            if (i == 0){

                surveyParentActivity.takePicture(SurveyFragment.this);

            } else {

                surveyParentActivity.selectPicture(SurveyFragment.this);
            }
            }
        });
    }

    /**
     * Turns each stored encoded photo back into an image URI and sets it as the preview on the
     * page.
     */
    private class HandlePreviousUserPicturesTask extends AsyncTask<Void, Void, Void> {

        Handler handler;

        /**
         * Created in onPreExecute, which runs on the UI thread, so the runnables posted from
         * doInBackground run there too.
         */
        @Override public void onPreExecute() {
           handler = new Handler();
        }

        @Override protected Void doInBackground(Void... voids) {

            Iterator it = previousPictures.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();

                final SurveyQuestion question = (SurveyQuestion) pairs.getKey();
                String previousEncodedImage = (String) pairs.getValue();

                try {
                    // Any decode or save failure is reported silently and the loop goes on to the
                    // next photo.
                    final Bitmap bmp = Utils.base64DecodeBitmap(previousEncodedImage);
                    if (bmp!=null){
                        final Uri path = Utils.getImageUri(activity, bmp, "survey");

                        // Each preview update is posted 1000 ms later, then run on the UI thread.
                        handler.postDelayed(new Runnable() {
                            @Override public void run() {

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updatePhoto(question, path.toString());
                                    }
                                });
                            }

                        },1000);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
            }
            return null;
        }
    }

    /**
     * Shows the goal-complete dialog; only OK inserts the completedGoals row, with the current
     * time in seconds and synced 0, and then pops the fragment.
     */
    private void huntSurveyFinish(){

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(activity, "codeSuccess", "Success"));
        builder.setMessage(SyncEngine.localizeString(activity, "codeEntrySuccessMessage", "Goal Completed!"));
        builder.setNeutralButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                UserDatabase.getDatabase(activity).execSQL("INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?, ?, ?, ?, 0)", new String[] {
                        surveyHuntId,
                        surveyCode,
                        surveyGoalId,
                        Long.toString(new Date().getTime() / 1000)
                });

                popLastFragment();
            }});
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Carries the unknown answer type in its message for the silent exception report.
     */
    public class UnknownSurveyQuestionType extends Exception {
        public UnknownSurveyQuestionType(final String answerType) {
            super("Unknown answer type: " + answerType);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        fragmentRunning = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        fragmentRunning = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        fragmentRunning = false;
    }

    public class SurveyJavascriptInterface extends FMTemplateFragment.GenericJavascriptInterface {

        public SurveyJavascriptInterface(Activity activity) {
            super(activity);
        }

        @JavascriptInterface
        public void onCompleteCheck(boolean isComplete) {
           SurveyFragment.this.onCompleteCheck(isComplete);
        }
    }

}
