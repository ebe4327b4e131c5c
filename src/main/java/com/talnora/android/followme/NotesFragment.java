/*
 * Edits one free-text note tied to an exhibitor, event, friend, meeting, lead or map position, and
 * stores it in the local user database. The arguments name the note's target; an AsyncTask reads
 * them and any stored text off the main thread, then fills the edit field. Save buttons, back
 * handling and the map action menu all write through saveNote (table userNotes, keyed by linkedId
 * and noteType) or saveMapNote (table userMapNotes, keyed by row id). Before leaving, the screen
 * compares the field with the stored text and asks whether to save when they differ.
 * handleNotesFragment turns a parameter map into the argument bundle and opens the screen.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.MapNote;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * The fields below type are filled by InitializeNotesTask.doInBackground; button, back and dialog
 * handlers read them later, so they are only meaningful once that task has run.
 */
public class NotesFragment extends TimedFragment implements MessageCenterNav.Callback {

    public final static String TAG = "NotesFragment";
	MessageCenterNav messageCenterNav;
	/**
	 * captionContext is "Maps" for map notes and null otherwise, and is passed to every
	 * localizeString call as its context. noteXY joins noteX and noteY as "x,y" and is only passed
	 * as a log argument.
	 */
	private String type, linkedId, linkedName, friendServerId, placeServerId, captionContext,
            noteX, noteY, noteXY;
	/**
	 * exhibitorId comes from Bundle.getLong, which yields 0 when the key is absent. mapNoteId is
	 * -1 when the map note has no stored row yet.
	 */
	private Long exhibitorId, mapNoteId;
    private boolean moveMapNoteOnClose = false;
	
	
	/**
	 * Sets the TimedFragment tag and marks the fragment as not belonging in the left pane.
	 */
	public NotesFragment(){
        super();
        fragmentTag = TAG;
        leftPaneFragment = false;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Drops the custom background; the white background is set in onActivityCreated instead.
        disableCustomBackground();
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.notes);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // Records time spent on this screen under "Notes".
        setTimedAction("Notes");
        parentView.setBackgroundColor(Color.WHITE);

        Bundle args = getArguments();
        // A "menuFragment" argument switches from the action bar to the in-layout MessageCenterNav
        // bar; this must be decided before init, because the task's onPreExecute reads
        // useActionBar.
        if(args != null && args.containsKey("menuFragment")) {
            useActionBar = false;
        }
        init();

    }

    private void init() {
        InitializeNotesTask initNotes = new InitializeNotesTask();
        initNotes.execute();
    }

    /**
     * onPreExecute builds the title or navbar on the UI thread, doInBackground reads arguments and
     * both databases on a worker thread, and onPostExecute puts the stored text into the field.
     */
    private class InitializeNotesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays null when no stored note is found, so the edit field is left empty.
         */
        String previousNoteText;

        @Override
        protected void onPreExecute() {
            if(useActionBar) {
                setActionBarTitle(SyncEngine.localizeString(activity, "Notes", "Notes", captionContext));
            } else {
                // In navbar mode this task creates messageCenterNav; the Save, No and Yes handlers
                // call back on it, so those paths rely on this having run.
                messageCenterNav = new MessageCenterNav(NotesFragment.this,
                        parentView.findViewById(R.id.message_center_navbar),
                        SyncEngine.localizeString(activity, "Notes", "Notes", captionContext), false);
                messageCenterNav.setCallback(NotesFragment.this);
                addNavbarItems();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The arguments are required here; type in particular is dereferenced by every later
            // save and back path.
            Bundle extras = getArguments();
            type = extras.getString("type");
            linkedId = extras.getString("linkedId");
            exhibitorId = extras.getLong("exhibitorId");

            if (extras.containsKey("linkedName"))
                linkedName = extras.getString("linkedName");

            // Falls back to the exhibitor's name from the content database when no usable
            // linkedName was passed but an exhibitorId was.
            if ((linkedName == null || linkedName.trim().length() == 0)
                    && extras.containsKey("exhibitorId")) {
                Cursor c = FMDatabase
                        .getDatabase(activity)
                        .rawQuery(
                                "SELECT name FROM exhibitors WHERE rowId = ?",
                                new String[]{Long.toString(exhibitorId)});
                if (c.moveToFirst()) {
                    if (!c.isNull(0))
                        linkedName = c.getString(0);
                }
                c.close();
            }

            Cursor previous;

            // A map note is found by its row id. When "mapNoteId" is absent the id becomes -1 and
            // the tap position is kept instead, for example noteX "120" and noteY "45" give noteXY
            // "120,45". The query by rowid is still run with -1.
            if (type.equals(Type.MAP)) {
                mapNoteId = extras.containsKey("mapNoteId") ?
                        Long.valueOf(extras.getString("mapNoteId")) : -1;
                placeServerId = extras.getString("placeServerId");
                // Map notes carry no linked name; the email subtitle and saved row use this empty
                // value.
                linkedName = "";
                captionContext = "Maps";
                if (mapNoteId == -1) {
                    noteX = extras.getString("noteX");
                    noteY = extras.getString("noteY");
                    noteXY = noteX + "," + noteY;
                }

                previous = UserDatabase
                        .getDatabase(activity)
                        .rawQuery("SELECT notes from userMapNotes WHERE rowid = ?",
                                new String[]{Long.toString(mapNoteId)});
            } else {
                captionContext = null;

                // Other notes are found by the pair linkedId and noteType, so each target has at
                // most one note that this screen reads.
                previous = UserDatabase
                        .getDatabase(activity)
                        .rawQuery("SELECT notes from userNotes WHERE linkedId = ? AND noteType = ?",
                                new String[]{linkedId, type});
            }

            // Only the first matching row is used.
            if (previous.moveToNext())
                previousNoteText = previous.getString(0);

            previous.close();

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            EditText noteField = (EditText) parentView.findViewById(R.id.noteEditText);
            if (previousNoteText != null)
                noteField.setText(previousNoteText);

            // Moves the cursor to the end of any restored text and opens the soft keyboard, but
            // only if the field actually took focus.
            if (noteField.requestFocus()) {
                noteField.setSelection(noteField.getText().length());

                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(noteField, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }


    /**
     * Buttons for navbar mode: map notes get a settings icon opening the Email/Move/Delete menu,
     * other notes get an email icon. The type is read from the arguments because the type field is
     * not set until doInBackground runs; the Save handler reads the field later, after loading.
     */
    protected void addNavbarItems() {
        if(getArguments().getString("type").equals("map")) {
            ImageView actions = new ImageView(activity);
            actions.setClickable(true);
            actions.setImageDrawable(Utils.getActionBarDrawable(activity, R.drawable.settings_small));
            actions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayNoteActionMenu();
                }
            });
            messageCenterNav.addMenuItem(actions);
        } else {
            ImageView send = new ImageView(activity);
            send.setClickable(true);
            send.setImageDrawable(Utils.getActionBarDrawable(activity, R.drawable.messages));
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emailNotes();
                }
            });
            messageCenterNav.addMenuItem(send);
        }
        TextView save = new TextView(activity);
        save.setText(SyncEngine.localizeString(activity, "Save", "Save", captionContext));
        save.setTextColor(Color.WHITE);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText noteField = (EditText) parentView.findViewById(R.id.noteEditText);
                if (type.equals(Type.MAP))
                    saveMapNote(noteField.getText().toString());
                else
                    saveNote(type, linkedId, noteField.getText().toString());

                // Leaves through the navbar after saving, without the unsaved-changes check, since
                // the text was just stored.
                messageCenterNav.back();
            }
        });
        messageCenterNav.addMenuItem(save);
    }
	
	/**
	 * Same buttons as addNavbarItems for action-bar mode; Save leaves by popping this fragment, or
	 * through the navbar when the action bar is not used.
	 */
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		if (getArguments().getString("type").equals("map")) {
			ImageView actions = new ImageView(activity);
			actions.setClickable(true);
			actions.setImageDrawable(Utils.getActionBarDrawable(activity, R.drawable.settings_small));
			actions.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					displayNoteActionMenu();
				}
			});
			menuItems.add(actions);
		} else {
			ImageView send = new ImageView(activity);
			send.setClickable(true);
			send.setImageDrawable(Utils.getActionBarDrawable(activity, R.drawable.messages));
			send.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					emailNotes();
				}
			});
			menuItems.add(send);
		}
		TextView save = new TextView(activity);
		save.setText(SyncEngine.localizeString(activity, "Save", "Save", captionContext));
		save.setTextColor(Color.WHITE);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText noteField = (EditText) parentView.findViewById(R.id.noteEditText);
				if (type.equals(Type.MAP))
					saveMapNote(noteField.getText().toString());
				else
					saveNote(type, linkedId, noteField.getText().toString());

				if(useActionBar)
					popLastFragment();
				else
					messageCenterNav.back(true);
			}
		});
		menuItems.add(save);
	}


	/**
	 * String values stored in the noteType column and passed as the "type" argument.
	 */
	public class Type {
		public static final String EXHIBITOR = "exhibitor";
		public static final String EVENT = "event";
		public static final String FRIEND = "friend";
		public static final String MEETING = "meeting";
		public static final String LEAD = "lead";
		public static final String MAP = "map";
	}
	

	
	/**
	 * An open side menu is closed first and the screen stays; otherwise the change check decides
	 * whether to prompt before leaving.
	 */
	public void onBackPressed() {
		if(((PanesActivity) activity).isMenuOpen()) {
        	((PanesActivity) activity).hideMenu();
        } else if (type.equals(Type.MAP)) {
            checkMapNoteChanges();
        } else {
            saveChangesAndFinish();
        }
	}

    /**
     * Returns false in all cases; leaving happens only from the change check or its dialog
     * buttons, so a prompt can keep the user here.
     */
    @Override
    public boolean onBack() {
        if (type.equals(Type.MAP)) {
            checkMapNoteChanges();
        } else {
            saveChangesAndFinish();
        }
        return false;
    }

    /**
     * Same as onBack: the change check does the navigation and the default back step is always
     * refused.
     */
    @Override
    protected boolean shouldContinueBack() {
        if (type.equals(Type.MAP)) {
            checkMapNoteChanges();
        } else {
            saveChangesAndFinish();
        }
        return false;
    }

    /**
     * Prompts when the field differs from storage and leaves directly otherwise. No stored row and
     * field "abc" prompts; stored "abc" and empty field prompts; stored "abc" and field "abd"
     * prompts; stored "abc" and field "abc", or no row and empty field, logs a cancelled edit and
     * leaves.
     */
    private void saveChangesAndFinish() {
        final EditText noteField = (EditText) findViewById(R.id.noteEditText);

        // Re-reads the stored text instead of reusing the value from loading, so a save made
        // earlier on this screen counts as unchanged.
        Cursor previousNote = UserDatabase.getDatabase(activity).rawQuery(
                "SELECT notes from userNotes WHERE linkedId = ? AND noteType = ?",
                new String[]{linkedId, type});

        boolean displayDialog = false;
        boolean prevExists = previousNote.moveToFirst();
        String noteText = null;

        if (noteField.getText() != null)
            noteText = noteField.getText().toString();

        // Without a stored row, any non-empty text counts as a change.
        if (noteText != null && noteText.length() > 0 && !prevExists)
            displayDialog = true;
        else if (prevExists)
            if ((noteText == null || noteText.length() == 0)
                    && !previousNote.isNull(0)
                    && previousNote.getString(0).length() > 0)
                displayDialog = true;
            else if (noteText != null
                    && noteText.length() > 0
                    && (previousNote.isNull(0)
                    || !noteText.equals(previousNote.getString(0)))) {
                displayDialog = true;
            }

        // Cancel only closes the dialog and stays on the screen; No logs a cancelled edit and
        // leaves without saving; Yes saves the field and then leaves.
        if (displayDialog) {
            AlertDialog d = new AlertDialog.Builder(activity)
                    .setTitle(SyncEngine.localizeString(activity, "Save Changes", "Save Changes", captionContext))
                    .setMessage(SyncEngine.localizeString(activity, "discardNotePrompt", "You have made changes to your notes without saving them. Would you like to save them?", captionContext))
                    .setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel", captionContext),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                    .setNeutralButton(SyncEngine.localizeString(activity, "No", "No", captionContext),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    UserDatabase.logAction(activity,
                                            "Note Edit Cancelled", linkedId);
                                    dialog.dismiss();
                                    if(useActionBar)
                                        popLastFragment();
                                    else
                                        messageCenterNav.back(true);
                                }
                            })
                    .setPositiveButton(SyncEngine.localizeString(activity, "Yes", "Yes", captionContext),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    // Defaults to an empty string so saveNote gets a non-null
                                    // note.
                                    String text = "";
                                    if (noteField.getText() != null)
                                        text = noteField.getText().toString();

                                    saveNote(type, linkedId, text);
                                    dialog.dismiss();
                                    if(useActionBar)
                                        popLastFragment();
                                    else
                                        messageCenterNav.back(true);
                                }
                            }).create();
            d.show();
        } else {
            UserDatabase.logAction(activity, "Note Edit Cancelled", linkedId);
            if(useActionBar)
                popLastFragment();
            else
                messageCenterNav.back(true);
        }
        // The dialog handlers read only the edit field, so the cursor can be closed as soon as the
        // dialog is shown.
        previousNote.close();
    }

	
	
	/**
	 * Checks the keys "exhibitor", "event" and "map" in that order and opens a screen for the
	 * first one present; with none present nothing opens. Exhibitor and event screens open through
	 * the menu, map screens are added after currentFragment. Nothing opens when activity is null
	 * or not a FragmentLauncher.
	 */
	static public void handleNotesFragment(Activity activity, HashMap<String, String> parameters, Fragment currentFragment) {
		Bundle args = new Bundle();
		// Copied first so the exhibitor and event branches keep it; the map branch overwrites it
		// with the parameter's value, which may be null.
		if (parameters.containsKey("linkedName"))
			args.putString("linkedName", parameters.get("linkedName"));

		if (parameters.containsKey("exhibitor")) {
			TimedFragment f = new NotesFragment();
			args.putString("linkedId", parameters.get("exhibitor"));
			args.putString("type", Type.EXHIBITOR);
			f.setArguments(args);
			if (activity != null && activity instanceof FragmentLauncher)
				PanesURILauncher.openInMenu(activity, f);
		}
		else if (parameters.containsKey("event")) {
			TimedFragment f = new NotesFragment();
			args.putString("linkedId", parameters.get("event"));
			args.putString("type", Type.EVENT);
			f.setArguments(args);
			if (activity != null && activity instanceof FragmentLauncher)
				PanesURILauncher.openInMenu(activity, f);
		} else if (parameters.containsKey("map")) {
			TimedFragment f = new NotesFragment();
			args.putString("linkedId", parameters.get("map"));
			// An existing map note is opened by its row id; a new one needs the tap coordinates
			// instead, and the loading task reads them only in that case.
			if (parameters.containsKey("mapNoteId"))
				args.putString("mapNoteId", parameters.get("mapNoteId"));
			else {
				args.putString("noteX", parameters.get("noteX"));
				args.putString("noteY", parameters.get("noteY"));
			}
			args.putString("linkedName", parameters.get("linkedName"));
			args.putString("placeServerId", parameters.get("placeServerId"));

			args.putString("type", Type.MAP);
			f.setArguments(args);
			if (activity != null && activity instanceof FragmentLauncher)
                ((PanesActivity)activity).addFragment(currentFragment, f);
		}
	}
	
	
	
	
	/**
	 * Logs the email, saves the current text, then fills the notes email template and hands it to
	 * the mail app. Any exception during template work or sending shows a "no email application"
	 * toast.
	 */
	private void emailNotes() {
		if(type.equals(Type.MAP)) {
            UserDatabase.logAction(activity, "Map Note Emailed", placeServerId, noteXY);
        } else {
            UserDatabase.logAction(activity, "Note Emailed", linkedId);
        }


		EditText noteField = (EditText) parentView.findViewById(R.id.noteEditText);
        // Saves before sending so the stored note matches what is emailed.
        saveNote(type, linkedId, noteField.getText().toString());
		
		// Converts line breaks for the HTML template, for example "a\nb" becomes "a<br>b".
		String body = noteField.getText().toString().replaceAll("\\n", "<br>");
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

		try {
			// Blocks are parsed from the innermost outward, so each nested block's output is in
			// place before its parent is parsed.
			Template tpl = FMTemplateTheme.getTemplate(activity, captionContext, getNotesTemplateName(), null);
			tpl.assign("TITLE", "");
			tpl.assign("SUBTITLE", linkedName + " " + SyncEngine.localizeString(activity, "Notes") + ": ");
			tpl.assign("TEXT", body);
			tpl.parse("main.note.note_page");
			tpl.parse("main.note");
			tpl.parse("main");
			
			// Lead notes are titled with the lead's name alone; other types get the localized
			// "Note on" followed by the linkedName argument.
			if (type.equals("lead"))
				tpl.assign("NOTETITLE", linkedName);
			else
				tpl.assign("NOTETITLE", SyncEngine.localizeString(activity, "Note on") + " " + this.getArguments().getString("linkedName"));

			tpl.parse("main.group.note.note_regular.header");
			tpl.assign("NOTESUBTITLE", type);
			tpl.parse("main.group.note.note_regular.subtitle");
			tpl.assign("TEXT", body);
			tpl.parse("main.group.note.note_regular");
			tpl.parse("main.group.note");
			tpl.parse("main.group");
			tpl.parse("main");
			
			// Set email message body
			Utils.startEmailIntent(activity, tpl.out());
		} catch (Exception e) {
			Toast.makeText(
					activity,
					SyncEngine.localizeString(activity, "NoEmailApp",
							"No email application found on this device"),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	}
	
	/**
	 * Options are identified by comparing the tapped label with freshly localized text, so the
	 * three localized labels must stay distinct for each option to be reached.
	 */
	private void displayNoteActionMenu() {
		final String[] items = {
                SyncEngine.localizeString(activity, "Email Note", "Email Note", captionContext),
                SyncEngine.localizeString(activity, "Move Note", "Move Note", captionContext),
                SyncEngine.localizeString(activity, "Delete Note", "Delete Note", captionContext)};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int item) {
				String title = items[item];
				if (title.equals(SyncEngine.localizeString(activity, "Email Note", "Email Note", captionContext))) {
					emailNotes();
				} else if (title.equals(SyncEngine.localizeString(activity, "Move Note", "Move Note", captionContext))) {
					moveMapNote();
				} else if (title.equals(SyncEngine.localizeString(activity, "Delete Note", "Delete Note", captionContext))) {
                    confirmNoteDelete();
                }
			}
		});

		builder.show();
	}
	
	/**
	 * Updates the existing row for this linkedId and type only when the text changed, otherwise
	 * inserts a new row; both write synced = 0 and a date stamp. An empty text is stored as an
	 * empty note and logged as a deletion, and the row is kept.
	 */
	private void saveNote(String type, String linkedId, String note) {
		Calendar cal = Calendar.getInstance(); 
		// Subtracts the default zone's offset to get UTC clock time, formatted as yyMMddHHmm; for
		// example 14:30 local in a zone two hours ahead of UTC is stored as 12:30.
		Date timeStamp = new Date(cal.getTimeInMillis() - TimeZone.getDefault().getOffset(cal.getTimeInMillis()));
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmm");
		
		Cursor previous = UserDatabase
			.getDatabase(activity)
			.rawQuery("SELECT rowId, notes from userNotes WHERE linkedId = ? AND noteType = ?", new String[] { linkedId, type });
		if (previous.moveToNext()) {
			if (note.compareTo(previous.getString(1)) != 0) {
				UserDatabase.getDatabase(activity)
					.execSQL("UPDATE userNotes SET notes = ?, synced = 0, date = ? WHERE rowid = ?",
						new String[] {
							note, 
							dateFormat.format(timeStamp), 
							Long.toString(previous.getLong(0))
						});
				if(note != null && note.length() > 0){
					UserDatabase.logAction(activity, "Note Saved", linkedId);
				} else {
					UserDatabase.logAction(activity, "Note Deleted", linkedId);
				}
			}
		} else {
			// A new row needs a linkedName: exhibitors take it from the content database by
			// exhibitorId, the listed other types from the arguments, and any remaining type keeps
			// the value set while loading.
			if (type.equals("exhibitor")) {
				Cursor exhibitorName = FMDatabase.getDatabase(activity)
						.rawQuery("SELECT name FROM exhibitors WHERE rowid = ?",
								new String[] { Long.toString(exhibitorId) });
				if (exhibitorName.moveToFirst())
					linkedName = exhibitorName.getString(0);
				exhibitorName.close();
			} else if (type.equals("event") || type.equals("friend") || type.equals("meeting") || type.equals(Type.MAP)) {
				linkedName = this.getArguments().getString("linkedName");
			}


            if(!type.equals(Type.MAP)) {
			    UserDatabase.logAction(activity, "Note Created", linkedId);
            } else {
                UserDatabase.logAction(activity, "Map Note Created", placeServerId, noteXY);
            }
			UserDatabase
				.getDatabase(activity)
				.execSQL("INSERT INTO userNotes (linkedId, noteType, notes, linkedName, synced, date) VALUES(?,?,?,?,?,?)",
						new String[] {
								linkedId,
								type, 
								note, 
								linkedName, 
								"0",
								dateFormat.format(timeStamp) 
							});
		}
		
		// Marks the matching lead unsynced after every save of a lead note, whether or not the
		// text changed.
		if (type.equals("lead")) {
			UserDatabase.getDatabase(activity)
				.execSQL("UPDATE leads SET synced = 0 WHERE badgeId = ?", new String[] { linkedId });
		}
		
		previous.close();
        // Tells lists showing this note type to refresh.
        invalidateList(type);
	}

    /**
     * Updates the stored map note when its text changed, otherwise inserts a new row at the tapped
     * position with linkedId as placeId. A null stored text compares as "", so an empty field over
     * a null note writes nothing. The map for placeServerId is redrawn in every case.
     */
    private void saveMapNote(String note) {
        Cursor previous = UserDatabase
                .getDatabase(activity)
                .rawQuery("SELECT rowid, notes from userMapNotes WHERE rowid = ?",
                        new String[] { mapNoteId.toString() });
        if (previous.moveToNext()) {
            // Null is read as "" so equals has a non-null value to compare against.
            String text = !previous.isNull(1) ? previous.getString(1) : "";
            if (!note.equals(text)) {
                UserDatabase.getDatabase(activity).execSQL("UPDATE userMapNotes SET notes = ? WHERE rowid = ?",
                        new String[] { note, previous.getString(0) });
                UserDatabase.logAction(activity, "Map Note Saved", placeServerId, noteXY);
            }
        } else {
            Calendar cal = Calendar.getInstance();
            Date timeStamp = new Date(cal.getTimeInMillis() - TimeZone.getDefault().getOffset(cal.getTimeInMillis()));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmm");
            UserDatabase
                    .getDatabase(activity)
                    .execSQL("INSERT INTO userMapNotes (notes,date,placeId,x,y) VALUES(?,?,?,?,?)",
                    new String[] { note, dateFormat.format(timeStamp), linkedId, noteX, noteY });
            UserDatabase.logAction(activity, "Map Note Created", placeServerId, noteXY);
        }

        TileMapFragment.redrawMap(activity, placeServerId);

        previous.close();
    }
	
	/**
	 * Hands the note id to the accelerated map if that fragment exists, else to the tile map, then
	 * closes this screen so the user can place the note.
	 */
	private void moveMapNote() {
		PanesActivity panesActivity = (PanesActivity) activity;
		AcceleratedMapWrapperFragment newMap = (AcceleratedMapWrapperFragment) panesActivity.getFragmentByTag(
				"AcceleratedMapWrapperFragment");
		if(newMap != null) {
			newMap.setMoveNoteId(mapNoteId);
		} else {
			TileMapFragment tileMap = (TileMapFragment) panesActivity.getFragmentByTag(
					"TileMapFragment");
			if(tileMap != null) {
				tileMap.moveNote(activity, mapNoteId);
			}
		}
		popLastFragment();
	}
	
	/**
	 * Redraws the tile map, when present, so saved or discarded edits show, then closes this
	 * screen.
	 */
	private void mapNoteFinish() {
        TileMapFragment tileMap = (TileMapFragment) ((PanesActivity) activity)
                .getFragmentByTag("TileMapFragment");
        if(tileMap != null)
            tileMap.redraw();

        popLastFragment();
	}
	
	/**
	 * Prompt starts true, so a new map note prompts even when the field is empty, and an existing
	 * note prompts unless its stored text is non-null and equal to the field. A missing row also
	 * prompts. Stored "Gate B" with field "Gate B" closes directly; field "Gate C" prompts.
	 */
	public void checkMapNoteChanges() {
		EditText noteField = (EditText) parentView.findViewById(R.id.noteEditText);
		final String noteText = noteField.getText().toString();
		
		boolean prompt = true;
		
		if(mapNoteId == null || mapNoteId == -1) {
			if (noteText != null & (noteText.length() > 0))
				prompt = true;
		} else {
			Cursor previous = UserDatabase
	                .getDatabase(activity)
	                .rawQuery("SELECT rowid, notes from userMapNotes WHERE rowid = ?",
	                        new String[] { mapNoteId.toString() });
	        if (previous.moveToNext()) {
	            if ((noteText != null) && !previous.isNull(1) && 
	            	noteText.compareTo(previous.getString(1)) == 0) {
	            	prompt = false;
	            }
	        }
		}
		
		if(prompt) {
			AlertDialog d = new AlertDialog.Builder(activity)
    		.setTitle(SyncEngine.localizeString(activity, "Save Changes", "Save Changes", captionContext))
    		.setMessage(SyncEngine.localizeString(activity, "discardNotePrompt", "You have made changes to your notes without saving them. Would you like to save them?", captionContext))
    		.setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel", captionContext), 
    			new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
    					// Cancel keeps the screen open and clears the move flag.
    					if (moveMapNoteOnClose) {
    						moveMapNoteOnClose = false;
    					}
    					dialog.dismiss();
    				}
				})
			.setNeutralButton(SyncEngine.localizeString(activity, "No", "No", captionContext), 
		    		new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							UserDatabase.logAction(activity, "Map Note Edit Cancelled", placeServerId, noteXY);
							mapNoteFinish();
		    			}
					})
			.setPositiveButton(SyncEngine.localizeString(activity, "OK", "OK", captionContext), 
	    		new DialogInterface.OnClickListener() {
					// OK saves the captured text, then redraws and closes.
					public void onClick(DialogInterface dialog, int whichButton) {
						saveMapNote(noteText);
						dialog.dismiss();
						mapNoteFinish();
	    			}
				}).create();
			d.show();
		} else {
			mapNoteFinish();
		}
	}
	
	/**
	 * Looks up the note's place so the deletion log carries that place's server id. OK deletes the
	 * row by mapNoteId, redraws the map and leaves; Cancel stays.
	 */
	private void confirmNoteDelete() {
		MapNote note = MapNote.getMapNote(activity, mapNoteId);
		final Place place = Place.getPlaceMatching(activity, "WHERE rowid = ?",
				new String[] { Long.toString(note.placeId) });

		AlertDialog d = new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Delete Note", "Delete Note", captionContext))
				.setMessage(SyncEngine.localizeString(activity,
						"Delete Map Note Confirm", "Are you sure you wish remove this note from the map?", captionContext))
				.setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel", captionContext),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						})

				.setPositiveButton(SyncEngine.localizeString(activity, "OK", "OK", captionContext),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								UserDatabase.logAction(activity, "Map Note Deleted", place.serverId, noteXY);
								UserDatabase
										.getDatabase(activity)
										.execSQL(
												"DELETE FROM userMapNotes WHERE rowid = ?",
												new String[] { Long
														.toString(mapNoteId) });

								TileMapFragment.redrawMap(activity, placeServerId);

                                if(useActionBar)
                                    popLastFragment();
                                else
                                    messageCenterNav.back();
							}
						}).create();

		d.show();
	}
	
	/**
	 * Template used by emailNotes.
	 */
	public static String getNotesTemplateName() {
		return "simple_group_notes_email";
	}

    /**
     * Sends a local broadcast with action "invalidateList" and the note type in the "list" extra;
     * receivers registered for that action in this process get it.
     */
    private void invalidateList(String list) {
        Intent intent = new Intent("invalidateList");
        intent.putExtra("list", list);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
}
