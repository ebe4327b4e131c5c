package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.rollbar.android.Rollbar;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for profile sync: building the upload JSON for local profile edits, storing a
 * server profile into preferences, and pulling changed person records into the local people
 * tables.
 */
public class SyncEngine {

  public static boolean cancelled = false;
  static JSONObject showRecord;
  
  
  /**
   * Returns an empty object unless the profile is flagged as edited. If an exception is thrown,
   * the keys put so far are still returned.
   */
  public static JSONObject getProfileUpdateJson( Context ctx, boolean onBlurb ) {
    JSONObject j = new JSONObject();
    SharedPreferences prefs = MyProfileFragment.getProfileData( ctx, onBlurb );
    try {
      if( prefs.getBoolean( "profile_edited", false ) ) {
        j.put( "fn", prefs.getString( "first_name", null ) );
        j.put( "ln", prefs.getString( "last_name", null ) );
        j.put( "e", prefs.getString( "email", null ) );
        if( prefs.contains( "profile_version" ) ) {
          j.put( "v",  prefs.getInt( "profile_version", 0 ) );
        } else {
          // JSONObject.put with a null value removes the key, so "v" is left out rather than sent
          // as JSON null. The same applies to "pub" and any null string above.
          j.put( "v", null );
        }
        j.put( "s", prefs.getString( "status", null ) );
        j.put( "sd", prefs.getString( "status_date", null ) );
        if( prefs.contains( "publish_profile" ) ) {
          j.put( "pub", prefs.getBoolean( "publish_profile", false ) );
        } else {
          j.put( "pub", null );
        }
        j.put( "language_code", getLanguageCode( ctx ));
        j.put( "t", prefs.getString( "title", null ) );
        j.put( "c", prefs.getString( "company", null ) );
        j.put( "p", prefs.getString( "phone", null ) );
        j.put( "tp", prefs.getString( "twitter_profile", null ) );
        j.put( "fp", prefs.getString( "facebook_profile", null ) );
        j.put( "lp", prefs.getString( "linkedin_profile", null ) );
        // other prefs go in the custom fields
        // first get field names
        JSONObject showRecord = getShowRecord( ctx );
        if( showRecord.has( "profile_fields" ) ) {
          JSONArray fields;
          fields = showRecord.getJSONArray( "profile_fields" );
          JSONObject customFields = new JSONObject();
          List<String> staticNames = MyProfile.getStaticFieldNames();
          for( int i = 0; i<fields.length(); i++ ) {
            JSONObject f = fields.getJSONObject( i );
            if( !f.getString( "type" ).equals( "separator" ) ) {
              String name = f.getString( "name" );
              // A "custom" field is keyed by its custom_name.
              if( "custom".equals( name )) {
                name = f.getString( "custom_name" );
              }
              // Names returned by getStaticFieldNames are left out of "cu".
              if( !staticNames.contains( name ) ) {
                // a multiselect field is stored comma-separated and sent as an array
                if( !f.getString( "type" ).equals( "multiselect" )) {
                  customFields.put( name, prefs.getString( name, null ) );
                } else {
                  JSONArray multivalues = new JSONArray();
                  String multi = prefs.getString( name, "" );
                  // An empty or unset value splits to one empty string, so it is sent as [""], not
                  // []. "a,b" is sent as ["a","b"].
                  String[] val = multi.split( "," );
                  for ( String v : val ) {
                    multivalues.put( v );
                  }
                  customFields.put( name, multivalues );
                }
              }
            }
          }
          j.put( "cu", customFields );
        }
      }
      
    }
    catch ( Exception e ) {
      e.printStackTrace();
      Rollbar.reportException(e);
    }
    return j;
  }
  

  /**
   * With a null editor, this opens its own editor and commits it. A caller that passes an editor
   * must commit it. Fields missing from newProfile are stored as empty strings. language_code and
   * publish_profile are only overwritten when present.
   */
  public static void setProfileData( Context ctx, JSONObject newProfile, SharedPreferences.Editor editor, boolean isSharedProfile, int revision ) {
    if( newProfile != null ) {
      try {
        boolean doCommit = editor == null;
        if( editor == null ) {
          SharedPreferences prefs = MyProfileFragment.getProfileData( ctx, isSharedProfile ); 
          editor = prefs.edit();
        }

        if( newProfile.has( "language_code" )) {
          editor.putString( "language_code", newProfile.optString( "language_code" ));   
        }

        editor.putString( "first_name", newProfile.optString( "first_name" ) );   
        editor.putString( "last_name", newProfile.optString( "last_name" ) );   
        editor.putString( "email", newProfile.optString( "email" ) );   
        editor.putString( "title", newProfile.optString( "title" ) );   
        editor.putString( "company", newProfile.optString( "company" ) );   
        editor.putString( "phone", newProfile.optString( "phone" ) );   
        editor.putString( "twitter_profile", newProfile.optString( "twitter_profile" ) );   
        editor.putString( "facebook_profile", newProfile.optString( "facebook_profile" ) );   
        editor.putString( "linkedin_profile", newProfile.optString( "linkedin_profile" ) );
        if( newProfile.has( "publish_profile" )) {
          editor.putBoolean( "publish_profile", newProfile.optBoolean( "publish_profile", false ));
        }
        JSONObject showRecord = getShowRecord( ctx );
        if( showRecord != null && showRecord.has( "profile_fields" ) ) {
          JSONArray fields = showRecord.getJSONArray( "profile_fields" );
          List<String> staticNames = MyProfile.getStaticFieldNames();
          for( int i = 0; i<fields.length(); i++ ) {
          	try {
              JSONObject f = fields.getJSONObject( i );
              if( !f.getString( "type" ).equals( "separator" ) ) {
                String name = f.getString( "name" );
                if( "custom".equals( name )) {
                  name = f.getString( "custom_name" );
                }
                if( !staticNames.contains( name ) ) {
                  JSONObject customObj = newProfile.optJSONObject( "custom_profile" );
                  if( !f.getString( "type" ).equals( "multiselect" )) {
                    // A value under custom_profile takes precedence over a top-level key of the
                    // same name.
                    editor.putString( name, customObj != null && customObj.has( name )?customObj.getString( name ):newProfile.optString( name ) );              
                  } else {
                    JSONArray newValues;
                    if( customObj != null && customObj.has ( name ) ) {
                      newValues = customObj.getJSONArray( name );
                    } else {
                      newValues = newProfile.optJSONArray( name );
                    }
                	// Joins with commas, the reverse of the split in getProfileUpdateJson.
                	// ["a","b"] becomes "a,b". A missing array leaves the stored value as it was.
                	String profileVal = ""; 
                    if( newValues != null ) {
                      for( int j = 0; j<newValues.length(); j++ ) {
                        profileVal += (profileVal.equals( "" ) ? "" : "," ) + newValues.getString( j );
                      }
                      editor.putString( name, profileVal );
                    }
                  }
                }
              }
          	} catch (JSONException e) {
          	  e.printStackTrace();
          	}
          }
        }
        // Clears the edited flag and records the server revision, so the stored profile counts as
        // in step with the server.
        editor.putBoolean( "profile_edited", false );
        editor.putInt( "profile_version", revision );

        // If profile_image_url is missing, getString throws, and the outer catch skips the commit
        // below.
        String profilePicUrl = newProfile.getString( "profile_image_url" ).replace( "\\/", "/" );
        if( profilePicUrl != null && profilePicUrl.length() > 0 ) {
	      // A failure to cache the picture does not stop the rest of the profile from being saved.
	      try {
	        String localFilePath = ImageCaching.localPathForURL( ctx, profilePicUrl, true );
	        if( localFilePath != null && localFilePath.length() > 0 ) {
	          File profilePic = new File( localFilePath );
	          editor.putString( "FM_Profile_Picture", profilePic.getAbsolutePath() );
	        }
	      } catch ( Exception e ) {
	        e.printStackTrace();
	      }         	
        }
    	if( doCommit ) {
          editor.commit();
    	}
      } catch ( Exception ex ) {
        ex.printStackTrace();
        Rollbar.reportException(ex);
      }
    }
  }
  
  /**
   * Fetches only person records changed since last_persons_sync. Rows flagged deleted remove the
   * person, their groups and their attributes. Other rows are inserted or updated by serverid.
   */
  public static void syncPeople( Context ctx ) {
    Lock lock = new ReentrantLock();
    if( lock.tryLock() ) {
	  SQLiteDatabase db = null;
      boolean endTransaction = false;

      try {
        SharedPreferences prefs = ShellUtils.getSharedPreferences( ctx, "Prefs", Context.MODE_PRIVATE );
	  
        StringBuilder builder = new StringBuilder();
        StringBuilder urlBuilder = new StringBuilder();
        // The default of "0" makes the first sync request every record.
        urlBuilder.append( getServerUrl( ctx ) ).append( "/" ).append( abbreviation( ctx ) ).append( "/api/data/persons?timestamp=" ).append( prefs.getString( "last_persons_sync", "0" ) );
        URL url = new URL( urlBuilder.toString() );
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 10 seconds to connect and 60 seconds per read.
        conn.setConnectTimeout( 10000 );
        conn.setReadTimeout(60000);
        conn.setRequestMethod( "GET" );
        conn.setDoInput( true );
        conn.connect();
        conn.getResponseCode();
        if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
          BufferedReader responseReader = new BufferedReader( new InputStreamReader( conn.getInputStream(), "UTF-8" ) );
          String line = null;
          do {
            line = responseReader.readLine();
            if( line == null ) break;
            builder.append(line).append('\n');
            // Returns without advancing the timestamp. The finally block still runs.
            if (cancelled)
              return;
          } while( true );
          responseReader.close();
          JSONObject result = new JSONObject( builder.toString() );
          // Example: total_rows 120 and offset 100 gives 20. Zero or less skips all database work,
          // but the sync timestamp still advances.
          long more = result.optLong( "total_rows", 0 ) - result.optLong( "offset", 0 );
          if( more > 0 ) {
            JSONArray rows = result.optJSONArray( "rows" );
            db = FMDatabase.getDatabase( ctx );
            Cursor cursor = null;
            List<String> columnNames = null;
            try {
              // Queried only for its column names. Only incoming keys that match a column are
              // copied into the row.
              cursor = db.query( "people", null, null, null, null,null, null );
              columnNames = Arrays.asList( cursor.getColumnNames() );

            } catch (Exception ex) {
              ex.printStackTrace();
              Rollbar.reportException(ex);

            } finally {
              if ( cursor != null ) {
                cursor.close();
              }
            }
            if( columnNames != null && columnNames.size() >= 1 ) {  // guard against the query failing
              // iterate and add or remove the rows as requested
              for( int i = 0; i<rows.length(); i++ ) {
                JSONObject row = rows.optJSONObject( i );
                String personId = row.optString( "id" );
                boolean delflag = row.optJSONObject( "value" ).optBoolean( "deleted", false );
                boolean exists = FMDatabase.queryHasResults( ctx, "SELECT rowid FROM people WHERE serverid = ?", new String[] { personId } );
                if( delflag ) {
                  if( exists ) {
                    // The three deletes succeed or fail together.
                    db.beginTransaction();
                    try {
                      db.delete( "people", "serverid = ?", new String[] { personId } );
                      db.delete( "peopleGroups", "personId = ?", new String[] { personId } );
                      db.delete( "personAttributes", "personId = ?", new String[] { personId } );
                      db.setTransactionSuccessful();
                    } finally {
                      db.endTransaction();
                    }
                  }
                } else {
                  JSONObject values = row.optJSONObject( "value" );
                  ContentValues v = new ContentValues();
                  JSONArray groups = null;
                  JSONArray attributes = null;
                  Iterator<String> it = values.keys();
                  while( it.hasNext() ) {
                    String key = it.next();
                    // Server keys best_sort_text and photo_url map to the local columns sortText
                    // and photoUrl.
                    if( "best_sort_text".equals(key) && ! v.containsKey( "sortText" )) {
                      v.put( "sortText", values.optString( key, null ) );
                    }
                    if( "photo_url".equals( key ) && ! v.containsKey( "photoUrl" ) ) {
                      v.put( "photoUrl", values.optString( key, null ) );
                    }
                    if( "extended_attributes".equals( key )) {
                      attributes = values.optJSONArray( key );
                    } else if( "groups".equals(key)) {
                      groups = values.optJSONArray( key );
                    } else if( columnNames.contains( key ) ) {
                      // "hide" is stored as an integer; other values are skipped when null
                      if( "hide".equals( key )) {
                        // A missing or non-numeric value is stored as 0.
                        v.put( key,(int) values.optInt( key, 0 ) );
                      } else {
                        String value = values.optString( key, null );
                        // optString renders a JSON null as the text "null", so both that text and
                        // a Java null are skipped, and an existing column value is never
                        // overwritten with a null.
                        if( value != null && !value.equals( "null" )) {
                          v.put( key, values.optString( key, null ) );
                        }
                      }
                    }
                  }
                  // A row with no usable keys is skipped, together with its groups and attributes.
                  if( v.size() >= 1 ) {
                    db.beginTransaction();
                    // Tells the finally block to end a transaction that an exception left open.
                    endTransaction = true;

                    if( ! exists ) {
                      // serverid is set only on insert. An update matches on it instead.
                      v.put( "serverid", personId );
                      db.insert( "people", null, v );
                    } else {
                      db.update( "people", v, "serverid = ?", new String[] { personId } );
                    }
                    // now extended attributes and groups
                    // if the local rowid can't be found, the row's changes are rolled back
                    if( (attributes != null && attributes.length() >= 1) || (groups != null && groups.length() >= 1) ) {
                      // Reads the local rowid inside the same transaction, so a row inserted just
                      // above is found.
                      Long localId = null;
                      Cursor c = null;
                      try {
                        c = db.rawQuery( "SELECT rowid FROM people WHERE serverid = ?", new String[] { personId } );
                        if( c.moveToFirst() ) {
                          localId = c.getLong( 0 );
                        }
                      } catch ( Exception ex ) {
                        ex.printStackTrace();
                        Rollbar.reportException(ex);
                      } finally {
                        if ( c != null ) {
                          c.close();
                        }
                      }
                      if(localId == null) {
                        // Ending without setTransactionSuccessful rolls back this row's insert or
                        // update.
                        db.endTransaction();
                        endTransaction = false;
                      } else {
                        if( attributes != null && attributes.length() > 0 ) {
                          for( int j = 0; j<attributes.length(); j++ ) {
                            JSONObject attribute = attributes.optJSONObject( j );
                            String name = attribute.optString( "name" );
                            // Attributes are matched by local rowid and name. Every key of the
                            // attribute becomes a column, and arrays are stored as their JSON
                            // text.
                            boolean attrExists = FMDatabase.queryHasResults( ctx, "SELECT rowid FROM personAttributes WHERE personId = ? AND name = ?", new String[] { localId.toString(), name } );
                            ContentValues c2 = new ContentValues();
                            Iterator<String> iter = attribute.keys();
                            while(iter.hasNext() ) {
                              String name2 = iter.next();
                              if( attribute.opt( name2 ) != null ) {
                                String val2;
                                if( attribute.opt( name2 ) instanceof JSONArray ) {
                                  val2 = attribute.optJSONArray( name2 ).toString();
                                } else {
                                  val2 = attribute.optString( name2 );
                                }
                                c2.put( name2, val2 );
                              }
                            }
                            if( c2.size() >= 1 ) {
                              if( attrExists ) {
                                db.update( "personAttributes", c2, "personId = ? AND name = ?", new String[] { localId.toString(), name } );
                              } else {
                                c2.put( "personId", localId.toString() );
                                db.insert( "personAttributes", null, c2 );
                              }
                            }
                          }
                        }
                        if( groups != null && groups.length() >= 1 ) {
                          // groups already stored for this person; those left after the loop are removed
                          Cursor cursor2 = null;
                          List<String> theseGroups = new ArrayList<String>();
                          try {
                            cursor2 = db.rawQuery( "SELECT groupName FROM peopleGroups WHERE personId = ?", new String[] { localId.toString() } );
                            while( cursor2.moveToNext() ) {
                              theseGroups.add(cursor2.getString( 0 ) );
                            }
                          } catch ( Exception ex ) {
                            ex.printStackTrace();
                          } finally {
                            if ( cursor2 != null ) {
                              cursor2.close();
                            }
                          }
                          // Example: stored groups [A, B] and incoming [B, C] insert C, and the
                          // loop below deletes A.
                          for( int j = 0; j<groups.length(); j++ ) {
                            String name = groups.optString( j );
                            if( name != null && name.length() >= 1 ) {
                              if( theseGroups.contains( name ) ) {
                                theseGroups.remove( name );
                              } else {
                                ContentValues c2 = new ContentValues();
                                c2.put( "personId", localId.toString() );
                                c2.put( "groupName", name );
                                db.insert( "peopleGroups", null, c2 );
                              }
                            }
                          }
                          if( theseGroups.size() > 0 ) {
                            for( int j = 0; j<theseGroups.size(); j++ ) {
                              db.delete( "peopleGroups", "personId = ? AND groupName = ?", new String[] { localId.toString(), theseGroups.get( j ) } );
                            }
                          }
                          db.setTransactionSuccessful();
                          db.endTransaction();
                          endTransaction = false;
                        } else {
                          db.setTransactionSuccessful();
                          db.endTransaction();
                          endTransaction = false;                        }
                      }
                    } else {
                      db.setTransactionSuccessful();
                      db.endTransaction();
                      endTransaction = false;
                    }
                  }
                }
              }
            } else {
              // without the column list, leave the sync timestamp unchanged
              return;
            }
          }
          // Stored in seconds. It is only reached after every row is processed, so an exception, a
          // cancel or a non-200 response keeps the old timestamp and the same rows are requested
          // again next time.
          Date now = new Date();
          prefs.edit().putString( "last_persons_sync", Long.toString( (now.getTime() / 1000l ) ) ).commit();
        }
      } catch ( Exception ex ) {
        filterExceptions( ex );
      } finally {
        // Ends a transaction left open by an exception, without marking it successful, so that
        // row's changes roll back.
        if( db != null && endTransaction ) {
          db.endTransaction();
	    }
        lock.unlock();
      }
    }
  }
}
