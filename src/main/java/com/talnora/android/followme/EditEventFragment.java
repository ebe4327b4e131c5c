/*
 * Shows a form for creating, viewing and editing a custom schedule item with a title, location,
 * notes, start date and length in minutes, stored in the userScheduleItems table, or read from
 * friendScheduleItems for a friend's item. When the activity is created, init reads the arguments
 * and starts InitializeEditEventTask. That task loads the show's date bounds and checks for a
 * visible device calendar in the background, then fills the fields, builds the date/time overlay
 * and picks read-only or editable mode on the UI thread. Changes to the start pickers or the
 * length field go through updateStartDate and updateEndDate into eventStartDate and eventEndDate,
 * and constrainTimes checks these against the show bounds. Done validates the form, inserts or
 * updates the row, broadcasts the start time and leaves. The navigation controls sit either on a
 * sidebar MessageCenterNav or on the action bar, chosen by inSidebar.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.PanesActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Acts as its own click listener for the delete, exhibitor-row and device-calendar buttons, and as
 * the text watcher on the title field.
 */
public class EditEventFragment extends TimedFragment implements OnClickListener, TextWatcher {
	public static final String TAG = "EditEventFragment";

	/**
	 * Fragment arguments, read in init and again by several methods; keys used include id,
	 * friendserverid, exhibitor, date, inSidebar and fromExhibitorDetail.
	 */
	Bundle extras;

	/**
	 * Row id of the linked exhibitor, kept as a string. It is set from the exhibitor argument or
	 * resolved from a stored exhibitorServerId, and parsed back to a long when the link row is
	 * tapped.
	 */
	private String exhibitorId;
	
	/**
	 * True when opened from an exhibitor's detail screen. The exhibitor link row then stays
	 * hidden, and Cancel in the sidebar also hides the pane menu.
	 */
	private boolean fromExhibitorDetail; 

    TextView done;
    TextView edit;
    TextView cancelButton;

    MessageCenterNav messageCenterNav;

    RelativeLayout rlExhibitor;
    TextView tvExhibitorLabel;
    View exhibitorSeparator;


	LinearLayout dateSelect;
	View.OnTouchListener startDateListener;
	private SimpleDateFormat dateTimeFormatter;
	private SimpleDateFormat dayFormatter;
	private SimpleDateFormat timeFormatter;
	/**
	 * Tracks whether the date/time overlay is showing, so that back closes the overlay before it
	 * leaves the fragment.
	 */
	boolean isDateSelectOpen = false;
	boolean hideHeader = false;


	/**
	 * Callbacks to the host activity; onAttach sets the listener only when the activity implements
	 * this interface. In this class only onScheduleItemDeleted is called.
	 */
	public interface ScheduleItemListener {
	    void onNewScheduleItemAdded(long itemId);
	    void onScheduleItemDeleted();
	}
    ScheduleItemListener onScheduleItemAddedListener;
    boolean isReadOnly = false;
    /**
     * Set at the end of onPostExecute. Before that, both menu builders show Edit for any argument
     * bundle that has an id.
     */
    boolean initialized = false;
    boolean hasEditButton;
    boolean hasCancelButton;
    
    private Date eventStartDate;
    private Date eventEndDate;
    /**
     * Length of the event in milliseconds, as last parsed from the length field or taken from the
     * loaded start and end.
     */
    private long eventDuration;
    /**
     * rowid of the user's own item being edited. It is 0 for a new item and for a friend's item,
     * and that value makes onDone insert rather than update.
     */
    private long editingId;
    boolean deviceHasCalendar;
    Calendar startDateCalendar;
        
    /**
     * Show bounds loaded by the background task: earliestDate is the earliest show date and
     * latestDate the end of the day of the latest one. constrainTimes requires both start and end
     * to lie between them.
     */
    Date earliestDate;
    Date latestDate;
    private Date scheduleStartDate;
    private Date scheduleEndDate;
	private boolean format24;
    /**
     * Localized out-of-bounds message, looked up once on first use and then reused.
     */
    private String outOfBoundsError;

    /**
     * Watches the length field. Each change recomputes eventEndDate from the current start and
     * checks the bounds again, which can show the throttled out-of-bounds toast.
     */
    private TextWatcher eventLengthListener = new TextWatcher() {
		public void beforeTextChanged(CharSequence s,int start,int count,int after) {}
		public void onTextChanged(CharSequence s,int start,int before,int count) {}
		public void afterTextChanged(Editable s) {
			updateEndDate();
			constrainTimes();
		}
    };
	/**
	 * Error text for the title field: the localized word Required in white. It is built in the
	 * background task and used by onTextChanged and onDone.
	 */
	SpannableStringBuilder ssbuilder;

    public EditEventFragment() {
        this.fragmentTag = TAG;
        disableCustomBackground();
    }

   
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// A host that does not implement ScheduleItemListener is allowed. The listener then
			// stays null, and deleteEvent checks for that before calling it.
			onScheduleItemAddedListener = (ScheduleItemListener)activity;
		} catch(ClassCastException e) {
			Log.d("debug", "Exception: "+activity.toString()+" does not implement ScheduleItemAddedListener");
		}

	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates new_schedule_item through the base class overload, then gives the root view a
        // white background.
        View v = onCreateView(inflater, container, savedInstanceState, R.layout.new_schedule_item);
        v.setBackgroundColor(Color.WHITE);
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
        Bundle args = getArguments();
        // A menuFragment argument, whatever its value, turns off use of the action bar for this
        // instance before init builds the navigation.
        if (args != null && args.containsKey("menuFragment")) {
        	this.useActionBar = false;
        }

        init(); 


	}
    
    public void onBackPressed() {
    	// Back first dismisses an open date/time overlay; it pops the fragment only when the
    	// overlay is already closed.
    	if (isDateSelectOpen) {
    		((LinearLayout) this.findViewById(R.id.date_select)).setVisibility(View.GONE);
    		updateDateSelectOpen(false);
    	} else {
    		popLastFragment();
    	}
    }
    
    private void updateDateSelectOpen(boolean isOpen) {
    	// used so that the backpress listener is updated if the date picker is open
    	isDateSelectOpen = isOpen;
    }

    private void init() {
    	// getArguments() must be non-null here, because extras is read without a check. Setup then
    	// continues asynchronously in InitializeEditEventTask.
    	extras = this.getArguments();
    	inSidebar = extras.getBoolean("inSidebar", false);
    	
    	fromExhibitorDetail = extras.getBoolean("fromExhibitorDetail", false);

    	(new InitializeEditEventTask()).execute(); 
    	
    }
	
	/**
	 * Sets the localized label texts and the title field's hint. onPostExecute runs this before it
	 * styles the same labels.
	 */
	private void Localize()
	{
 		TextView What = (TextView)findViewById(R.id.what);
		What.setText(SyncEngine.localizeString(activity, "Title"));
		EditText eventname = (EditText)findViewById(R.id.name);
		eventname.setHint(SyncEngine.localizeString(activity, "Required"));
		TextView Where = (TextView)findViewById(R.id.where);
		Where.setText(SyncEngine.localizeString(activity, "Location"));
		TextView Notes = (TextView)findViewById(R.id.Notes);
		Notes.setText(SyncEngine.localizeString(activity, "Notes"));
		TextView From = (TextView)findViewById(R.id.from);
		From.setText(SyncEngine.localizeString(activity, "Date"));

	}
    
    /**
     * Copies startDateCalendar into the start field and into eventStartDate, then recomputes the
     * end so that the current length in minutes is kept.
     */
    private void updateStartDate() {
    	EditText fromDate = (EditText) findViewById(R.id.fromDate);
		fromDate.setText(dateTimeFormatter.format(startDateCalendar.getTime()));		
		eventStartDate = startDateCalendar.getTime();
		
		updateEndDate();
    }
    
    private void updateEndDate() {
    	EditText eventLength = (EditText) findViewById(R.id.eventLength);
		// Length is read as minutes, with 60 used when the field is empty: 45 gives 45 * 60 * 1000
		// = 2,700,000 ms. Text that Float.valueOf cannot parse throws NumberFormatException.
		eventDuration = (long) (Float.valueOf(eventLength.length()>0?eventLength.getText().toString():"60") * 60 * 1000);
		eventEndDate = new Date();
		eventEndDate.setTime(eventStartDate.getTime()+eventDuration);		
    }
    
    /**
     * Asks for confirmation, and on Yes removes the item and leaves; without an id argument it
     * does nothing. For a friend's item (friendserverid set) no row is deleted, but the log entry,
     * dashboard reload, callback and navigation still run.
     */
    public void deleteEvent() {
		Bundle extras = this.getArguments();
		if (extras!=null && extras.containsKey("id")) {
        	final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        	builder.setMessage(SyncEngine.localizeString(activity, "scheduleDelete", "Are you sure you want to delete this item?"));
        	builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes", "Yes"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
		    		if (extras.getString("friendserverid") == null)
		    			UserDatabase.getDatabase(activity).execSQL("DELETE FROM userScheduleItems WHERE rowid = ?", new String[] {Long.toString(extras.getLong("id"))});
		    		UserDatabase.logAction(activity, "Removed Custom Schedule Item");
		    		ScreenRendererActivity.reloadDashboard(activity);
		    		if(onScheduleItemAddedListener != null)
		    			onScheduleItemAddedListener.onScheduleItemDeleted();
		    		if(inSidebar)
		    			messageCenterNav.back();
		    		else
		    			popLastFragment();
				}
			});
        	builder.setNegativeButton(SyncEngine.localizeString(activity, "No", "No"), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {					
				}
			});
        	
        	builder.show();
		}
    }
    
    /**
     * Returns true only when both start and end lie within earliestDate to latestDate, endpoints
     * included. Any other case shows the throttled error and returns false. For example, a start
     * shortly before latestDate with a 60-minute length ends after it and fails.
     */
    private boolean constrainTimes() {
    	boolean validLength = false;
    	int dateStartCompare = eventStartDate.compareTo(earliestDate);
    	int dateEndCompare = eventEndDate.compareTo(latestDate);
    	if (dateStartCompare >= 0 &&
    			eventStartDate.compareTo(latestDate) <= 0) {
    		if (dateEndCompare <= 0 &&
    				eventEndDate.compareTo(earliestDate) >= 0) {
    			validLength = true;
    		} else {
    			showOutOfShowBoundsError();
    		}
    	} else {
    		showOutOfShowBoundsError();
    	}

		return validLength;
    }
    
    /**
     * Throttles the toast to once per 3000 ms using a time stamp kept in the Prefs shared
     * preferences, so the limit also holds across fragment instances. If it is shown at t, a call
     * at t + 2000 is skipped and one at t + 3500 shows it again.
     */
    private void showOutOfShowBoundsError() {
    	if (outOfBoundsError == null) {
    		outOfBoundsError = SyncEngine.localizeString(activity, "Make sure your event happens within the show!");
    	}
		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", 0);
		long now = new Date().getTime();
		long lastErrorDisplayed = prefs.getLong("outOfBoundsErrorDisplayed", -1);
		if (lastErrorDisplayed == -1 || now - lastErrorDisplayed > 3000) {
			Toast.makeText(activity, outOfBoundsError, Toast.LENGTH_SHORT).show();
			prefs.edit().putLong("outOfBoundsErrorDisplayed", now).commit();
		}
    }
    
    /**
     * Shows a long toast for each non-deleted, dated item in userScheduleItems that overlaps the
     * given span. It only warns and returns nothing, so the caller saves either way. When an id
     * argument exists, the row editingId is excluded so that an item does not clash with itself.
     */
    private void eventScheduleCheck(Date startDate, Date endDate)
    {
    	SQLiteDatabase db = UserDatabase.getDatabase(activity);
        Cursor c;
        Bundle extras = this.getArguments();
		if (extras!=null && extras.containsKey("id")) {
			c = db.rawQuery("SELECT date, duration, name FROM userScheduleItems WHERE rowid IS NOT ? AND (isDeleted IS NULL OR isDeleted <> 1) AND date >0", new String[] {Long.toString(editingId)});	
		}
		else
		{
			c = db.rawQuery("SELECT date, duration, name FROM userScheduleItems WHERE  (isDeleted IS NULL OR isDeleted <> 1) AND date >0", null);
		}	        
    	if (c.moveToFirst()) {
        	while (!c.isAfterLast()) {    		
        		// The stored date is in seconds and the duration in minutes, so date 3600 with
        		// duration 30 ends at 3600 + 30 * 60 = 5400.
        		Long storedStartTime = c.getLong(c.getColumnIndex("date"));
        		Long storedEndTime = storedStartTime + c.getLong(c.getColumnIndex("duration")) * 60;
        		
                Long newStartTime = startDate.getTime() / 1000;
                Long newEndTime = endDate.getTime() / 1000;
               
            
                // Half-open overlap test: spans that only touch, such as one ending at 5400 and
                // the next starting at 5400, do not count.
                if(storedStartTime < newEndTime && newStartTime < storedEndTime ) {
                    GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
        			cal.setTime(new Date(storedStartTime*1000));
        			Date start = cal.getTime();
              
        			cal.setTime(new Date(storedEndTime*1000));
        			Date end = cal.getTime();
        			String name;
        			// An empty stored name is replaced by a generic phrase in the message.
        			if (c.getString(2).length() == 0)
        			{
        				name = "an event";
        			}
        			else
        			{
        				name = c.getString(2);
        			}
        			String errorMessage = SyncEngine.localizeString(activity, "Your schedule already contains") + " " + name +" " + SyncEngine.localizeString(activity, "between") + " " + timeFormatter.format(start) + " " + SyncEngine.localizeString(activity, "and") + " " + timeFormatter.format(end);
	    			Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
        			c.moveToNext();
                	continue;		
                }
          
                c.moveToNext();
    	 	}
    	 	c.close();
        }
    	else
    	{
    		c.close();
    	}
    }
    
    /**
     * Shows the exhibitor row with the exhibitor's name underlined, and sends taps on the row to
     * onClick.
     */
    private void setupExhibitorLink(String exhibitorId, String title) {
    	rlExhibitor.setVisibility(View.VISIBLE);
    	rlExhibitor.setOnClickListener(this);
    	tvExhibitorLabel.setVisibility(View.VISIBLE);
    	exhibitorSeparator.setVisibility(View.VISIBLE);
    	TextView tvExhibitorTitle = (TextView) findViewById(R.id.tvExhibitorTitle);
    	SpannableString exhibitorTitle = new SpannableString(title);
    	exhibitorTitle.setSpan(new UnderlineSpan(), 0, exhibitorTitle.length(), 0);
    	tvExhibitorTitle.setText(exhibitorTitle);
    }
    
    /**
     * Locks every input and removes the start field's touch listener so the overlay cannot open.
     * It offers Copy to Device Calendar only when a visible device calendar was found and the item
     * has an id. With isReadOnly now true, the action bar is rebuilt to show Edit.
     */
    private void setReadOnly() {
    	isReadOnly = true;
    	
    	((EditText) findViewById(R.id.name)).setFocusable(false);
    	((EditText) findViewById(R.id.location)).setFocusable(false);
    	((EditText) findViewById(R.id.notes)).setFocusable(false);
    	
    	((EditText) findViewById(R.id.fromDate)).setFocusable(false);
    	((EditText) findViewById(R.id.fromDate)).setOnTouchListener(null); // disable date picker
    	
    	((EditText) findViewById(R.id.eventLength)).setFocusable(false);
    	
    	Button deleteButton = (Button) findViewById(R.id.delete_btn);
    	deleteButton.setVisibility(View.VISIBLE);
    	    		
    	if(deviceHasCalendar && extras!=null && extras.containsKey("id"))
    	{
        	Button cal = (Button) findViewById(R.id.add_device_cal_btn);
        	cal.setVisibility(View.VISIBLE);
        	cal.setText(SyncEngine.localizeString(activity, "Copy to Device Calendar"));

    	}
    	if (cancelButton != null){
    		removeCancelButton();
    	}
    	enableBackButton = true;
    	if(!inSidebar)
    		updateActionBarMenuItems();
    }
    
    /**
     * Unlocks the inputs and reattaches startDateListener so the overlay opens again, then
     * replaces Edit with Done and adds Cancel. setupDateSelect must have run first, or
     * startDateListener is still null.
     */
    private void setEditable() {
    	isReadOnly = false;
    	
    	((EditText) findViewById(R.id.name)).setFocusable(true);
    	((EditText) findViewById(R.id.name)).setFocusableInTouchMode(true);
    	((EditText) findViewById(R.id.location)).setFocusable(true);
    	((EditText) findViewById(R.id.location)).setFocusableInTouchMode(true);
    	((EditText) findViewById(R.id.notes)).setFocusable(true);
    	((EditText) findViewById(R.id.notes)).setFocusableInTouchMode(true);
    	
    	((EditText) findViewById(R.id.fromDate)).setFocusable(true);
    	((EditText) findViewById(R.id.fromDate)).setFocusableInTouchMode(true);
    	((EditText) findViewById(R.id.fromDate)).setOnTouchListener(startDateListener); // enable date picker
    	
    	((EditText) findViewById(R.id.eventLength)).setFocusable(true);
    	((EditText) findViewById(R.id.eventLength)).setFocusableInTouchMode(true);
    	
    	
    	Button deleteButton = (Button) findViewById(R.id.delete_btn);
    	deleteButton.setVisibility(View.VISIBLE);

    	enableBackButton = false;
    	if(inSidebar) {
    		addNavbarItems();
    	} else {
    		updateActionBarMenuItems();
    	}
    	addCancelButton();

    }
    
    /**
     * Builds the Cancel view once and reuses it on later calls. Each call attaches it to the
     * sidebar nav or the action bar and disables that bar's icon. Tapping Cancel removes it and
     * leaves without saving.
     */
    private void addCancelButton(){

    	if (cancelButton == null){

    		cancelButton = new TextView(activity);

        	cancelButton.setText(SyncEngine.localizeString(activity, "Cancel"));
        	cancelButton.setTextColor(0xFFFFFFFF);
        	hasCancelButton =true;

    		cancelButton.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				removeCancelButton();
    				if(inSidebar) {
    					messageCenterNav.back();
    					if (fromExhibitorDetail){
    						((PanesActivity) activity).hideMenu();
    					}
    				} else {
    					popLastFragment();
    				}
    			}
    		});

    	}

    	if (inSidebar){
    		messageCenterNav.setIconEnabled(false);
    		messageCenterNav.addRightMenuItem(cancelButton);
    	}else{	
    		defaultBar.setIconEnabled(false);
    		defaultBar.addViewToRight(cancelButton);
    	}
    }
    
    /**
     * Detaches Cancel and re-enables the nav icon. The view itself is kept, so a later
     * addCancelButton reuses it.
     */
    private void removeCancelButton(){
    	if(cancelButton != null) {
    		if (inSidebar){
    			messageCenterNav.setIconEnabled(true);
    			messageCenterNav.removeRightMenuItem(cancelButton);
    		}else{
    			defaultBar.setIconEnabled(true);
    	    	defaultBar.removeViewFromRight(cancelButton);
    		}
    	}
    }
    
    /**
     * Saves only when the title is non-empty, the span is at least 15 minutes (1000 * 60 * 15 =
     * 900,000 ms) and constrainTimes passes; otherwise it shows a toast and stays open. The title
     * check uses the raw text, while onTextChanged trims it.
     */
    private void onDone() {
    	EditText name = (EditText) findViewById(R.id.name);
    	EditText location = (EditText) findViewById(R.id.location);
    	EditText notes = (EditText) findViewById(R.id.notes);
    	System.out.println(name.getText().toString());
    	if (name.getText().toString().length() > 0) {

            if(eventEndDate.getTime() - eventStartDate.getTime() < (1000*60*15)) {
            	Toast.makeText(activity, SyncEngine.localizeString(activity, "Events must be at least 15 minutes long"), Toast.LENGTH_SHORT).show();
            	
            } else if (constrainTimes()) {
            
            	// Overlap warnings are only toasts; the write below goes ahead either way.
            	eventScheduleCheck(eventStartDate, eventEndDate);
                // An editingId of 0 means a new item. It is only set when an "id" argument was
                // given for an own item.
                if (editingId != 0) {
                	// Update the existing schedule item
                	UserDatabase.getDatabase(activity).execSQL("UPDATE userScheduleItems SET synced = 0, name = ?, date = ?, duration = ? , notes = ?, location = ? where rowid = ?", 
                			new String[] { 
                				name.getText().toString(), 
                				Long.toString(eventStartDate.getTime() / 1000),
                				Float.toString(((eventEndDate.getTime() - eventStartDate.getTime()) / 60f / 1000f)),
                				notes.getText().toString(), 
                				location.getText().toString(), 
                				Long.toString(editingId)});
                } else {
                	eventScheduleCheck(eventStartDate, eventEndDate);
                	String exhibitorServerId = "";
                    	if (exhibitorId != null) {
                    		// Translates the exhibitor's local rowId into its serverID, which is
                    		// the key stored in userScheduleItems.
                    		Cursor exhibitor = FMDatabase.getDatabase(activity).rawQuery("SELECT serverID from exhibitors WHERE rowId = ?", new String[] {exhibitorId});
                    		if (exhibitor.moveToFirst()) {
                    			exhibitorServerId = exhibitor.getString(0);
                    		}
                    		exhibitor.close();
                    	}
                    	// Writes the date in seconds and the duration as float minutes, so
                    	// 5,400,000 ms becomes "90.0". It also writes a fixed color value and the
                    	// exhibitor's serverID, which is an empty string when no exhibitor is
                    	// linked or the rowId is not found.
                    	UserDatabase.getDatabase(activity).execSQL("INSERT INTO userScheduleItems (name, date, duration, color, notes, location, exhibitorServerId) values (?, ?, ?, ?, ?, ?, ?)",
                        	new String[] { 
                            	name.getText().toString(), 
                            	Long.toString(eventStartDate.getTime() / 1000),
                            	Float.toString(((eventEndDate.getTime() - eventStartDate.getTime()) / 60f / 1000f)),
                            	Integer.toString(0x000020c1),
                            	notes.getText().toString(),
                            	location.getText().toString(),
                            	exhibitorServerId
                        });
                    UserDatabase.logAction(activity, "Added Custom Schedule Item");
                }
                // When any friend has shareSchedule set, this starts the schedule update timer in
                // SyncEngine.
                if (UserDatabase.queryHasResults(activity, "SELECT rowid FROM friends WHERE shareSchedule = 1", null)) {
                    SyncEngine.setScheduleUpdateTimer(activity);
                }

                // Sends the saved start, in epoch milliseconds, under currentDate to local
                // receivers of setMyScheduleDate.
                Intent intent2 = new Intent("setMyScheduleDate");
                intent2.putExtra("currentDate", eventStartDate.getTime());
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent2);
                
            	
                ScreenRendererActivity.reloadDashboard(activity);
        		if(inSidebar) {
        			messageCenterNav.back();
        		} else {
        			popLastFragment();
        		}
            }
    	} else {
    		Toast.makeText(activity, SyncEngine.localizeString(activity, "Your event must have a title"), Toast.LENGTH_SHORT).show();
    		name.setError(ssbuilder);
    	}
    }

	// Handles the delete, exhibitor link and device calendar buttons.
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.delete_btn:
				deleteEvent();
				break;
			case R.id.rlExhibitor:
				if (exhibitorId != null) {
					ExhibitorDetailFragment exhibitorDetailFragment  = new ExhibitorDetailFragment();
					Bundle args = new Bundle();
					// exhibitorId always holds a decimal rowId string, so parseLong turns it back
					// into the long passed as the id argument.
					args.putLong("id", Long.parseLong(exhibitorId));
					exhibitorDetailFragment.setArguments(args);
					this.addFragment(exhibitorDetailFragment);
				} else {
					System.out.println("Error linking to exhibitor");
				}
				break;
			case R.id.add_device_cal_btn:
				addToDeviceCalendar();
				break;
		}

	}
	
	/**
	 * Opens the device calendar's insert screen through ACTION_INSERT, with begin and end in epoch
	 * milliseconds and the show's time zone ID. The event is entered there; nothing is written to
	 * the local database.
	 */
	private void addToDeviceCalendar() {
		
        final TimeZone timeZone = FMDatabase.getTimeZone(activity);
        final EditText name = (EditText) findViewById(R.id.name);
        final EditText location = (EditText) findViewById(R.id.location);
        final EditText notes = (EditText) findViewById(R.id.notes);	
		
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eventStartDate.getTime());
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, eventEndDate.getTime());
		intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
		intent.putExtra(CalendarContract.Events.ALL_DAY, false);
		intent.putExtra(CalendarContract.Events.TITLE, name.getText().toString());
		intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location.getText().toString());
		intent.putExtra(CalendarContract.Events.DESCRIPTION, notes.getText().toString());
		startActivity(intent);
	}

	// Adds the "Done" or "Edit" item to the sidebar navbar.
    protected void addNavbarItems() {
    	int padding = Utils.dpToPx(activity, 10);
		Bundle args = getArguments();
        // Shows Edit when read-only, or before initialization when there is an id argument;
        // otherwise it shows Done. Edit removes itself before setEditable calls this method again,
        // so the bar ends up with Done and not both.
        if (isReadOnly || (!initialized && args!= null && args.containsKey("id"))) {

        	edit = new TextView(activity);
	    	edit.setText(SyncEngine.localizeString(activity, "Edit"));
	    	edit.setTextColor(0xFFFFFFFF);
	    	edit.setPadding(padding, 0, padding, 0);
	    	
	    	edit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					messageCenterNav.removeMenuItem(v);
		    		setEditable();
				}
			});
	    	hasEditButton = true;
	    	
	    	messageCenterNav.addMenuItem(edit);
    	} else {

        	done = new TextView(activity);
        	done.setText(SyncEngine.localizeString(activity, "Done"));
	    	done.setTextColor(0xFFFFFFFF);
	    	done.setPadding(padding, 0, padding, 0);
        	
        	done.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onDone();
				}
			}); 	
        	
        	messageCenterNav.addMenuItem(done);
    	}
    }

    /**
     * Replaces the action bar's items with a fresh set from populateActionBarMenuItems, so the
     * Edit/Done choice follows the current isReadOnly.
     */
    private void updateActionBarMenuItems() {
    	defaultBar.removeViews(actionbarMenuItems);
    	actionbarMenuItems.clear();

    	populateActionBarMenuItems(actionbarMenuItems);
    	defaultBar.addViews(actionbarMenuItems);
    }

    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
    	Bundle args = getArguments();
        // Same rule as addNavbarItems. The !initialized clause means any call made before
        // onPostExecute finishes shows Edit for an existing item, since isReadOnly is only set
        // later by setReadOnly.
        if (isReadOnly || (!initialized && args!= null && args.containsKey("id"))) {

			edit = new TextView(activity);
			edit.setText(SyncEngine.localizeString(activity, "Edit"));
			edit.setTextColor(0xFFFFFFFF);

			edit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
		    		setEditable();
				}
			});
			menuItems.add(edit);
			hasEditButton = true;
    	} else {

			done = new TextView(activity);
			done.setText(SyncEngine.localizeString(activity, "Done"));
			done.setTextColor(0xFFFFFFFF);

			done.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onDone();
				}
			});

			menuItems.add(done);
    	}
    }

	@Override
	public void beforeTextChanged(CharSequence s,int start,int count,int after) {}

	@Override
	public void onTextChanged(CharSequence s,int start,int before,int count) {
    	// Flags the title as required while it is blank after trimming, and clears the flag once
    	// any visible character is typed. This watcher is only added in onPostExecute, after
    	// ssbuilder exists.
    	EditText name = (EditText) findViewById(R.id.name);
    	if(name.getText().toString().trim().length() < 1) {
    		name.setError(ssbuilder);
    	} else {
    		name.setError(null);
    	}

	}
	
	@Override
	public void afterTextChanged(Editable s) {}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		LinearLayout dateSelect = (LinearLayout) findViewById(R.id.date_select);
		android.widget.DatePicker datePicker = (android.widget.DatePicker) dateSelect.findViewById(R.id.date_picker);
		TimePicker timePicker = (TimePicker) dateSelect.findViewById(R.id.time_picker);

		LinearLayout.LayoutParams dPopParams;
		LinearLayout.LayoutParams tPopParams;
		
		
		// Each picker gets half the parent width minus 10 px, so a 1080 px parent gives
		// round(540.0) - 10 = 530.
		int newWidth = Math.round((parentView.getWidth()/2.0f)) - 10;
		if (datePicker.getLayoutParams() != null) {
			dPopParams = (LinearLayout.LayoutParams) datePicker.getLayoutParams();
		} else {
			dPopParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		dPopParams.width = newWidth;
		datePicker.setLayoutParams(dPopParams);
		
		if (timePicker.getLayoutParams() != null) {
			tPopParams = (LinearLayout.LayoutParams) timePicker.getLayoutParams();
		} else {
			tPopParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		tPopParams.width = newWidth;
		timePicker.setLayoutParams(tPopParams);
		
		// Outside the tablet pane layout, set the height of the outer container
		if (!isPanesTablet()) {
			RelativeLayout header = (RelativeLayout) dateSelect.findViewById(R.id.header);
			RelativeLayout.LayoutParams dsLayoutParams;
			if (dateSelect.getLayoutParams() != null) {
				dsLayoutParams = (RelativeLayout.LayoutParams) dateSelect.getLayoutParams();
			} else {
				dsLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			}
			// In portrait the overlay wraps its content and shows its header; in landscape it
			// fills the height and hides the header.
			if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ) { 
				dsLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				header.setVisibility(View.VISIBLE);
				hideHeader = false;
			} else {
				dsLayoutParams.height = RelativeLayout.LayoutParams.FILL_PARENT;
				header.setVisibility(View.GONE);
				hideHeader = true;
				
			}
			dateSelect.setLayoutParams(dsLayoutParams);
		}
	}
	
	/**
	 * Sets the date and time pickers from eventStartDate in the show's time zone, routes their
	 * changes into startDateCalendar, and makes the start field open and close the overlay.
	 * eventStartDate and format24 must be set before this call, and startDateCalendar before the
	 * first picker change.
	 */
	public void setupDateSelect() {
		dateSelect = (LinearLayout) findViewById(R.id.date_select);
		android.widget.DatePicker datePicker = (android.widget.DatePicker) dateSelect.findViewById(R.id.date_picker);                                        
		TimePicker timePicker = (TimePicker) dateSelect.findViewById(R.id.time_picker);
		timePicker.setVisibility(View.VISIBLE);
		Calendar c = Calendar.getInstance(FMDatabase.getTimeZone(activity));
		c.setTime(eventStartDate);
		LinearLayout.LayoutParams dPopParams;
		LinearLayout.LayoutParams tPopParams;
		
		datePicker.setSpinnersShown(true);
		datePicker.setCalendarViewShown(false);
		// DatePicker months are 0-based like Calendar.MONTH, so the values pass through unchanged.
		// set(year, month, day) keeps the hour and minute already in startDateCalendar.
		datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new android.widget.DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				startDateCalendar.set(year, monthOfYear, dayOfMonth);			
				updateStartDate();
				constrainTimes();
			}
		});
		
		timePicker.setIs24HourView(format24);
		timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Only hour and minute change here, so the selected day is kept; updateStartDate
				// then moves the end by the same amount.
				startDateCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				startDateCalendar.set(Calendar.MINUTE, minute);
				updateStartDate();
				constrainTimes();
			}
		});
		
		RelativeLayout header = (RelativeLayout) dateSelect.findViewById(R.id.header);
		header.setVisibility(View.GONE);
		
		final EditText date = (EditText) parentView.findViewById(R.id.fromDate);
		
		startDateListener = new View.OnTouchListener(){
	    	// Consumes the touch (returns true) only when the form is editable, opening the
	    	// overlay above the form. In read-only mode the touch is not consumed.
	    	public boolean onTouch(View v, MotionEvent event){
	    		boolean hasFrag = false;
	    		if (!isReadOnly) {
		    		hideKeyboard();
		    		date.requestFocus();
		    		dateSelect.setVisibility(View.VISIBLE);
		    		dateSelect.bringToFront();
		    		hasFrag = true;
		    		updateDateSelectOpen(true);
	    		}
	    		return hasFrag;
	    	}
	    };
	    
		date.setOnTouchListener(startDateListener);
		date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus on the start field closes the overlay and clears the back-press
				// flag.
				if (hasFocus == false) {
		    		dateSelect.setVisibility(View.GONE);
		    		updateDateSelectOpen(false);
				}
			}
		});

		int newWidth = Math.round((parentView.getWidth()/2.0f)) - 10;
		if (datePicker.getLayoutParams() != null) {
			dPopParams = (LinearLayout.LayoutParams) datePicker.getLayoutParams();
		} else {
			dPopParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		dPopParams.width = newWidth;
		datePicker.setLayoutParams(dPopParams);
		
		if (timePicker.getLayoutParams() != null) {
			tPopParams = (LinearLayout.LayoutParams) timePicker.getLayoutParams();
		} else {
			tPopParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		tPopParams.width = newWidth;
		timePicker.setLayoutParams(tPopParams);

	}
	
	
	
	/**
	 * Setup runs in three steps: onPreExecute builds the navigation on the UI thread,
	 * doInBackground reads the show dates and device calendars, and onPostExecute fills and wires
	 * the views using those results.
	 */
	private class InitializeEditEventTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
	    	// In the sidebar, the MessageCenterNav must exist before addNavbarItems adds to it.
	    	// Otherwise the nav view is hidden and the action bar title is set instead.
	    	if(inSidebar) {
	    		messageCenterNav = new MessageCenterNav(EditEventFragment.this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Schedule Item"), false);
	    		addNavbarItems();
	    	} else {
	    		View navbar = findViewById(R.id.message_center_navbar);
	    		navbar.setVisibility(View.GONE);
	    		setActionBarTitle(SyncEngine.localizeString(activity, "Schedule Item"));
	    	}
		}

		@Override
		protected Void doInBackground(Void... params) {
	        earliestDate = FMDatabase.getEarliestDate(activity);
	        // latestDate is extended to the end of its day, so events on the last show day are in
	        // range.
	        latestDate = FMDatabase.endOfDay(activity, FMDatabase.getLatestDate(activity));
	        scheduleStartDate = FMDatabase.getEarliestScheduleDate(activity);
	        scheduleEndDate = FMDatabase.getShowEndDate(activity);
	        int ecolor=Color.WHITE;
	        String estring=SyncEngine.localizeString(activity, "Required");
	        ForegroundColorSpan fgcspan = new ForegroundColorSpan(ecolor);
	        ssbuilder = new SpannableStringBuilder(estring);

	        ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
	        
        	// scheduleEndDate moves one day later, counted in the show's time zone.
        	Calendar calendar = Calendar.getInstance(FMDatabase.getTimeZone(activity));
        	calendar.setTime(scheduleEndDate);
        	calendar.add(Calendar.DATE, 1);
        	scheduleEndDate = calendar.getTime();

        	String calendarProjection[] = new String[] {
        			"_id",
        			"name",
        			"account_name",
        			"account_type"
        	};

        	Cursor calCursor =
        			activity.getContentResolver().query( CalendarContract.Calendars.CONTENT_URI,
        					calendarProjection,
        					"visible = 1", // selection
        					null, // selection args
        					"_id ASC"); // sort order


        	// Counts visible device calendars. A null cursor or a count of zero means no Copy to
        	// Device Calendar button is offered.
        	deviceHasCalendar = calCursor != null && calCursor.getCount() > 0;
        	if (calCursor != null) {
        		calCursor.close();
        	}
		
			return null;
		}
		
		@Override
		public void onPostExecute(Void v) {
			Localize();

	        int textSize = 18;
	        int textColor = Color.parseColor("#33B5E5");
	        int textHintColor=Color.parseColor("#EEEEEE");
	        Context c = activity;
	        EditText name = (EditText)findViewById(R.id.name);
	        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(c,textSize));
	        EditText notes = (EditText)findViewById(R.id.notes);
	        notes.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(c,textSize));
	        EditText location = (EditText)findViewById(R.id.location);
	        location.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(c,textSize));
	        EditText fromdate = (EditText)findViewById(R.id.fromDate);
	        fromdate.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(c,textSize));
	        EditText eventlength = (EditText)findViewById(R.id.eventLength);
	        eventlength.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(c,textSize));
	        // Registered before the length text is set further down, so that setText already runs
	        // updateEndDate and constrainTimes once.
	        eventlength.addTextChangedListener(eventLengthListener);
	        
	        //setup the title labels
	        View separator = findViewById(R.id.separator_what);
	        separator.setBackgroundColor(textHintColor);
	        TextView tv = (TextView) findViewById(R.id.what);
	        tv.setText(SyncEngine.localizeString(c, tv.getText().toString()));
	        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(c,textSize));
	        tv.setTextColor(textColor);
	        
	        separator = findViewById(R.id.separator_where);
	        separator.setBackgroundColor(textHintColor);
	        tv = (TextView) findViewById(R.id.where);
	        tv.setText(SyncEngine.localizeString(c, tv.getText().toString()));
	        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(c,textSize));
	        tv.setTextColor(textColor);
	        
	        separator = findViewById(R.id.separator_notes);
	        separator.setBackgroundColor(textHintColor);
	        tv = (TextView) findViewById(R.id.Notes);
	        tv.setText(SyncEngine.localizeString(c, tv.getText().toString()));
	        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(c,textSize));
	        tv.setTextColor(textColor);

	        tv = (TextView) findViewById(R.id.from);
	        tv.setText(SyncEngine.localizeString(c, tv.getText().toString()));
	        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(c,textSize));
	        tv.setTextColor(textColor);

	        separator = findViewById(R.id.separator_length);
	        separator.setBackgroundColor(textHintColor);
	        tv = (TextView) findViewById(R.id.length);
	        tv.setText(SyncEngine.localizeString(c, tv.getText().toString()));
	        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(c,textSize));
	        tv.setTextColor(textColor);
	        
	        TextView tvLengthUnits = (TextView) findViewById(R.id.lengthUnits);
	        tvLengthUnits.setText(SyncEngine.localizeString(c, "minutes"));
	        tvLengthUnits.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(c,textSize));
	        
	        
	        separator = findViewById(R.id.separator_delete);
	        separator.setBackgroundColor(textHintColor);
	        
	        //setup the add to device calendar button
	        Button addCalButton = (Button) findViewById(R.id.add_device_cal_btn);
	        addCalButton.setOnClickListener(EditEventFragment.this);
	    	
	        //setup the delete calendar button
	        Button delete = (Button) findViewById(R.id.delete_btn);
	        delete.setOnClickListener(EditEventFragment.this);

	        name.addTextChangedListener(EditEventFragment.this);
	    
	        //grab the exhibitor row and exhibitor text box
	        rlExhibitor = (RelativeLayout) findViewById(R.id.rlExhibitor);
	        tvExhibitorLabel = (TextView) findViewById(R.id.tvExhibitorLabel);
	        exhibitorSeparator = findViewById(R.id.exhibitorSeparator);
	        exhibitorSeparator.setBackgroundColor(textHintColor);
	        
	        // hidden until an exhibitor is linked
	        rlExhibitor.setVisibility(View.GONE);
	        tvExhibitorLabel.setVisibility(View.GONE);
	        exhibitorSeparator.setVisibility(View.GONE);
	        
	        // Set up the exhibitor link (non-edit field) if an exhibitor is specified
	        if (extras != null && extras.containsKey("exhibitor")) {
	        	exhibitorId = Long.toString(extras.getLong("exhibitor"));
	        	Cursor c2 = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM exhibitors WHERE rowId = ?", new String[] {exhibitorId});
	        	c2.moveToFirst();
	        	if (!fromExhibitorDetail) {
	        		setupExhibitorLink(exhibitorId, c2.getString(0));
	        	}
	        	location.setText(c2.getString(0));
	        	c2.close();
	        }
	        
	        // the delete button is only shown for an existing item
	        if(extras!=null && extras.containsKey("id")) {
	        	delete.setText(SyncEngine.localizeString(c, "Delete Schedule Item", "Delete Schedule Item"));
	        } else {
	        	delete.setVisibility(View.GONE);
	        }

	        // load the existing item, or default to noon to one on the start day
			if (extras!=null && extras.containsKey("id")) {
				Cursor c2;
				// Friend items are read from friendScheduleItems and get editingId 0, so they
				// never reach the UPDATE in onDone.
				editingId = extras.getString("friendserverid") != null ? 0 : extras.getLong("id");
				if(extras.getString("friendserverid")!=null) {
					c2 = UserDatabase.getDatabase(activity).rawQuery("SELECT name, duration, date, notes, location, exhibitorId FROM friendScheduleItems WHERE rowId = ?", new String[] { Long.toString(extras.getLong("id")) });
				} else {
					c2 = UserDatabase.getDatabase(activity).rawQuery("SELECT name, duration, date, notes, location, exhibitorServerId FROM userScheduleItems WHERE rowid = ?", new String[] { Long.toString(editingId) });
				}
				c2.moveToFirst();
				eventStartDate = new Date(c2.getLong(2) * 1000);
				// The cast applies to the float before the multiplication, so fractional minutes
				// are dropped: a stored 90.5 becomes 90, which is 5,400,000 ms.
				eventEndDate = new Date(eventStartDate.getTime() + ((long) c2.getFloat(1) * 60 * 1000));
				name.setText(c2.getString(0));
				notes.setText(c2.getString(3));
				location.setText(c2.getString(4));
				// A stored exhibitor server id is mapped back to a local rowId for the link. When
				// no exhibitor matches, no link is shown.
				if (!c2.isNull(5) && c2.getString(5).length() > 0) {
					Cursor exhibitor = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId, name FROM exhibitors WHERE serverId = ?", new String[] {c2.getString(5)});
					if (exhibitor.moveToFirst()) {
						exhibitorId = exhibitor.getString(0);
						setupExhibitorLink(exhibitorId, exhibitor.getString(1));
					}
					exhibitor.close();
				}
				c2.close();
			} else {
				// New items default to 12:00 to 13:00 in the show's time zone, on the date
				// argument (epoch ms) or, without one, on the effective date.
				GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
				if (extras!=null && extras.containsKey("date")) {
					eventStartDate = new Date(extras.getLong("date"));
				} else {
			    	eventStartDate = FMDatabase.getEffectiveDate(activity);
				}
				cal.setTime(eventStartDate);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				cal.set(Calendar.HOUR_OF_DAY, 12);
		    	eventStartDate = cal.getTime();
				cal.set(Calendar.HOUR_OF_DAY, 13);
		    	eventEndDate = cal.getTime();
			}
			eventDuration = eventEndDate.getTime() - eventStartDate.getTime();
			// Shown in whole minutes, so 3,600,000 ms gives 60.
			eventlength.setText(Long.toString((long) (eventDuration / 60f / 1000f)));
			
	    	// The formatters use the show's time zone, so the start field and the overlap messages
	    	// show times local to the show.
	    	dateTimeFormatter = Utils.getDateTimeFormat(activity);
	        dateTimeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
	    	dayFormatter = Utils.getDateFormat(activity);
	        dayFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
	    	format24 = DateFormat.is24HourFormat(activity);
	    	timeFormatter = Utils.getTimeFormat(activity);
		    timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

			// Needs eventStartDate and format24 from above. startDateCalendar is created next,
			// before any picker change can use it.
			setupDateSelect();
			
			startDateCalendar = Calendar.getInstance(FMDatabase.getTimeZone(activity));
			startDateCalendar.setTime(eventStartDate);
			// Writes the formatted start into the field and recomputes the end from the length
			// field.
			updateStartDate();
	    	// Any id argument opens the form read-only with Edit; otherwise it opens editable with
	    	// Cancel.
	    	if((extras!=null && extras.containsKey("id")) || (extras!=null && extras.getString("friendserverid")!=null)) {
	    		setReadOnly();
	    	} else {
	    		addCancelButton();
	    	}
	    	
	    	// From this point the menu builders follow isReadOnly alone.
	    	initialized = true;
	    	if(!inSidebar) {
	    		updateActionBarMenuItems();
	    	}
	    	helpManager.trigger("ch_tmpl_my_schedule_add");
		} // end of post execute
	}
	

}
