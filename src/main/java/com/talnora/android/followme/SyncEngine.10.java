package com.talnora.android.followme;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.gagohs2015.R;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncEngine {
	
	static JSONObject showRecord = null;
	private static JSONObject currentThemeId = null;
	private static JSONObject cachedThemeJSON = null;
	private static JSONObject listMetrics = null;
	private static JSONObject menuMetrics = null;
	private static Map<String, ThemeVariable> themeVariables = null;
	private static Map<String, String> themeResources = null;
	private static Integer messageCenterHeaderBackgroundColor = null;
	private static Integer messageCenterHeaderForegroundColor = null;
	private static Integer messageCenterIconSize = null;
	private static Boolean isDevMode = null;
	private static String backgroundHtml;
	
	private static void setListFontLimits(Context ctx) {
		// Without a show record or a "features" key, the stored limits are left untouched.
		if (showRecord != null && showRecord.has("features")) {
			JSONObject features = null;
			try {
				features = showRecord.getJSONObject("features");
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			}
			Double minListFontSize = null;
			Double maxListFontSize = null;
			try {
				if(features.has("minListFontSize")) {
					minListFontSize = features.getDouble("minListFontSize");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				if(features.has("maxListFontSize")) {
					maxListFontSize = features.getDouble("maxListFontSize");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				SharedPreferences settings = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				
				// A key that is missing or unparseable removes the stored limit, so no stale value
				// from an earlier show survives. A value of 12 is stored as "12.0".
				if(minListFontSize == null) {
					if(settings.contains("minListFontSize")) {
						editor.remove("minListFontSize");
					}
				} else {
					editor.putString("minListFontSize", minListFontSize.toString());
				}
				if(maxListFontSize == null) {
					if(settings.contains("maxListFontSize")) {
						editor.remove("maxListFontSize");
					}
				} else {
					editor.putString("maxListFontSize", maxListFontSize.toString());
				}
				editor.commit();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}	
	}

	public static String getServerUrl(Context ctx) {
		String serverUrl;
		// Staging is used only when dev mode and the "staging" preference are both on. A stored
		// custom URL then overrides the built-in staging URL.
		if (isDevMode(ctx) && useStagingServer(ctx)) {
			if (hasCustomStagingAPIUrl(ctx)) {
				serverUrl = getCustomStagingAPIUrl(ctx);
			} else {
				serverUrl= ctx.getString(R.string.server_m_url_staging);				
			}
		} else {
			serverUrl = ctx.getString(R.string.server_m_url);
		}
		return serverUrl;
	}
	
	public static String getServerAPIUrl(Context ctx) {
		return getServerUrl(ctx) + "/api";
	}
	
	private static boolean hasCustomStagingAPIUrl(Context ctx){
		SharedPreferences adminSettings = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		return adminSettings.contains("customStagingAPIUrl");
	}
	
	private static String getCustomStagingAPIUrl(Context ctx){
		SharedPreferences adminSettings = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		return adminSettings.getString("customStagingAPIUrl", null);
	}

	private static boolean useStagingServer(Context ctx) {
		SharedPreferences adminSettings = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		return adminSettings.getBoolean("staging", false);
	}
	
	public static boolean multiPaneEnabled(Context ctx) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		return prefs.getBoolean("multiPane", false);
	}
	
	public static String getThemeData(Context ctx) {
		return getThemeData(ctx, null);
	}
	
	public static String getThemeData(Context ctx, String captionContext) {
		// In dev mode a theme name stored in the shell preferences overrides the built-in fm_theme
		// string.
		if (isDevMode(ctx) && ShellUtils.getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).contains("fm_theme")) {
			return localizeString(ctx, ShellUtils.getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("fm_theme", null), "{}", captionContext);
		} else {
			return localizeString(ctx, ctx.getString(R.string.fm_theme), "{}", captionContext);
		}
	}
	
	public static String getThemeName(Context ctx) {
		if (isDevMode(ctx) && ShellUtils.getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).contains("fm_theme")) {
			return ShellUtils.getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("fm_theme", null);
		} else {
			return ctx.getString(R.string.fm_theme);
		}
	}
	
	public static String getSponsorLaunchNumberOfOpens(Context ctx) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		return prefs.getString("sponsorLaunchNumberOfOpens", null);
	}
	
	public static String getSponsorLaunchNumberOfHours(Context ctx) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		return prefs.getString("sponsorLaunchNumberOfHours", null);
	}
	
	private static void clearSponsorGraphicSettings(Context ctx) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.remove("sponsorLaunchNumberOfOpens");
		e.remove("sponsorLaunchNumberOfHours");
		e.commit();
	}
	
	private static void setSponsorGraphicSettings(Context ctx) {
		try {
			if (getShowRecord(ctx) != null && getShowRecord(ctx).has("features")) {

				JSONObject features = null;
				try {
					features = getShowRecord(ctx).getJSONObject("features");

				} catch (JSONException e) {
					e.printStackTrace();

					clearSponsorGraphicSettings(ctx);
					addToSyncLog(e.getMessage());
					return;
				}

				// Both sponsor keys are always rewritten together. A key absent from features is
				// removed, and any failure clears both.
				if (features != null) {
					SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor e = prefs.edit();

					if (features.has("sponsorLaunchNumberOfOpens")) {
						// optString stores numbers as text, so the getters above return strings.
						e.putString("sponsorLaunchNumberOfOpens", features.optString("sponsorLaunchNumberOfOpens"));
					} else {
						e.remove("sponsorLaunchNumberOfOpens");
					}
					if (features.has("sponsorLaunchNumberOfHours")) {
						e.putString("sponsorLaunchNumberOfHours", features.optString("sponsorLaunchNumberOfHours"));
					} else {
						e.remove("sponsorLaunchNumberOfHours");
					}
					e.commit();
				} else {
					clearSponsorGraphicSettings(ctx);
				}

			} else {
				clearSponsorGraphicSettings(ctx);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			addToSyncLog(ex.getMessage());
			FMApplication.handleSilentException(ex);
		}

	}

	private static JSONObject getThemeId(Context ctx) {
		// Only a successful parse is cached. When the file is missing or invalid, null is returned
		// and the next call tries again.
		if (currentThemeId == null) {

			BufferedReader stream = null;
			try {
				File f = new File(ShellUtils.getFilesDir(ctx), "theme/id.json");
				if (!f.exists()) {
					return null;
				}

				stream = new BufferedReader(new InputStreamReader(
						new FileInputStream(f), "UTF-8"));
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = stream.readLine()) != null) {
					sb.append(line).append('\n');
				}
				
				currentThemeId = new JSONObject(sb.toString());

			}catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (stream != null) {
					IoUtils.closeSilently(stream);
				}
			}
		}
		return currentThemeId;
	}
	
	private static String getThemePath(Context con) {
		String idName = "/theme/";
		// The shell location is used only when a slug exists and the abbreviation is null or
		// empty. The path always ends in '/', so callers append file names directly.
		if(slug(con).length() != 0 && (abbreviation(con) == null || abbreviation(con).length() < 1)) {
			idName = "/shell/theme/";
		}
		return ShellUtils.getFilesDir(con).getAbsolutePath() + idName;
	}
	
	private static String getThemeUrl(Context con) {
		String identifier = abbreviation(con);
		if(slug(con).length() != 0 && (abbreviation(con) == null || abbreviation(con).length() < 1)) {
			// For the abbreviation "abc" this gives server + "/abc/settings/theme". The id
			// endpoint adds "/id" to it.
			identifier = "/" + slug(con) + "/settings/theme";
		} else {
			identifier = "/" + identifier + "/settings/theme";
		}
		return getServerUrl(con) + identifier;
	}
	
	public static void cacheThemeJson(Context ctx) throws Exception {
		
		BufferedReader stream = null;
		BufferedInputStream bufferedStream = null;
		FileWriter idWriter = null;
		FileOutputStream fileOutput = null;
		
		try {
			JSONObject currentID = getThemeId(ctx);
			URL url = new URL(getThemeUrl(ctx) + "/id");
			HttpURLConnection urlconnection;

			urlconnection = (HttpURLConnection) url.openConnection();
			// Connecting gives up after 10 seconds and reading after 60 seconds.
			urlconnection.setConnectTimeout(10000);
			urlconnection.setReadTimeout(60000);

			urlconnection.setRequestMethod("GET");
			urlconnection.connect();

			StringBuilder sb = new StringBuilder();

			InputStream is = urlconnection.getInputStream();
			stream = new BufferedReader(new InputStreamReader(is,
					"UTF-8"));

			String line = null;
			while ((line = stream.readLine()) != null) {
				// Lines are joined with no separator, and this exact text is what gets written to
				// id.json below.
				sb.append(line);
			}
			if(stream != null ) {
				IoUtils.closeSilently(stream);
				stream = null;
			}

			JSONObject serverThemeId = new JSONObject(sb.toString());
			File file = new File(getThemePath(ctx) + "theme.json");
			// Download only when the server answers status "OK" and the cached copy is stale: no
			// local id yet, a different theme_id, or theme.json missing. A theme.json that was
			// deleted is fetched again even when the id matches.
			if ("OK".equals(serverThemeId.getString("status")) && (currentID == null || !currentID.optString("theme_id").equals(serverThemeId.getString("theme_id")) || !file.exists())) {
				// Clears every in-memory theme cache, so later getters reread the files written
				// below instead of returning the old theme.
				resetThemeObjects();
				
				File f = new File(getThemePath(ctx));
				if (!f.exists()) {
					f.mkdirs();
				}
				
				File id = new File(getThemePath(ctx), "id.json");
				// The append flag is false, so the file is overwritten.
				idWriter = new FileWriter(id, false); // set append flag to
				// false to overwrite
				idWriter.write(sb.toString());
				if(stream != null ) {
					IoUtils.closeSilently(idWriter);
					idWriter = null;
				}
				
				url = new URL(getThemeUrl(ctx));
				urlconnection = (HttpURLConnection) url.openConnection();
				urlconnection.setConnectTimeout(10000);
				urlconnection.setReadTimeout(60000);

				urlconnection.setRequestMethod("GET");
				urlconnection.connect();

				is = urlconnection.getInputStream();
				bufferedStream = new BufferedInputStream(is);
				
				// Overwrites theme.json in place. Bytes are copied unchanged, with no decoding.
				fileOutput = new FileOutputStream(getThemePath(ctx) + "theme.json",false);
				
				byte[] dataBuffer = new byte[1024];
				int bytesRead = 0;
				while((bytesRead = bufferedStream.read(dataBuffer))>0){
					fileOutput.write(dataBuffer,0,bytesRead);
				}
				
				fileOutput.flush();
				
			}
		} finally {
			if(stream != null ) {
				IoUtils.closeSilently(stream);
			}
			if(bufferedStream != null) {
				IoUtils.closeSilently(bufferedStream);
			}
			if(idWriter != null) {
				IoUtils.closeSilently(idWriter);
			}
			if(fileOutput != null) {
				IoUtils.closeSilently(fileOutput);
			}
		}
	}

	public static JSONObject getThemeJson(Context ctx) {
		// A failed parse leaves the cache null, so the next call rereads the file.
		if (cachedThemeJSON != null) {
			return cachedThemeJSON;
		} else {
			BufferedReader stream = null;

			try {
				File f = new File(getThemePath(ctx), "theme.json");
				if (!f.exists()) {
					return null;
				}

				stream = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));

				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = stream.readLine()) != null) {
					sb.append(line).append('\n');
				}
				stream.close();
				cachedThemeJSON = new JSONObject(sb.toString());
				
			} catch (Exception ex) {
				ex.printStackTrace();
				addToSyncLog(ex.getMessage());
			} finally {
				if (stream != null) {
					IoUtils.closeSilently(stream);
				}
			}
			return cachedThemeJSON;
		}
	}
	
	public static boolean hasValidThemeJson(Context ctx) {
		JSONObject theme = getThemeJson(ctx);

		if(theme != null) {
			JSONObject themeData = theme.optJSONObject("theme");
			// A theme is valid only when it has a non-empty "theme" object that holds a non-empty
			// "templates" object.
			if(themeData != null && themeData.length() >= 1) {
				JSONObject themeTemplates = themeData.optJSONObject("templates");
				if(themeTemplates != null && themeTemplates.length() >= 1) {
					return true;
				}
			}
		}

		return false;
	}
	
	public static void resetThemeObjects() {
		currentThemeId = null;
		cachedThemeJSON = null;
		listMetrics = null;
		menuMetrics = null;
		themeVariables = null;
		themeResources = null;
		messageCenterHeaderBackgroundColor = null;
		messageCenterHeaderForegroundColor = null;
		messageCenterIconSize = null;	
		isDevMode = null;
		backgroundHtml = null;
	}
	
	public static boolean isResourceVariable(ThemeVariable tv) {
		return tv != null 
				&& ("image".equals(tv.type) || "resource".equals(tv.type) 
						|| "android-image".equals(tv.type) 
						|| "android-resource".equals(tv.type) ); 
	}
	
	public static Map<String, ThemeVariable> getThemeVariables(Context ctx) {
		if(themeVariables != null) {
			return themeVariables;
		} else {
			// The map is cached before it is filled, so an empty or partial result stays until
			// resetThemeObjects runs. The return in the finally block swallows any exception,
			// including the one thrown when no theme.json exists, and the result is then an empty
			// map.
			themeVariables = new LinkedHashMap<>();
			try {
				JSONObject theme = getThemeJson(ctx);
				JSONObject manifest = null;
				try {
					manifest = theme.getJSONObject("manifest");
					JSONArray variables = manifest.getJSONArray("variables");
					for(int i = 0; i < variables.length(); i++) {
						ThemeVariable newTv = new ThemeVariable(variables.getJSONObject(i));
						if(isResourceVariable(newTv)) {
							if(newTv.value.startsWith("http://")) {
								cacheResource(ctx, newTv.value);
							}
						}
						// Manifest order is kept, and a later variable with the same name replaces
						// an earlier one.
						themeVariables.put(newTv.name, newTv);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} finally {
				// Any other failure still yields the variables collected so far
				return themeVariables;
			}
		}
	}
	
	private static String stringContentsOfInputStream(InputStream is) throws IOException {
		BufferedReader stream = null;
		
		stream = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder b = new StringBuilder();

		String line = null;
		while ((line = stream.readLine()) != null) {
			// A newline follows every line, including the last.
			b.append(line).append('\n');
		}
		stream.close();
		return b.toString();
	}	
	
	public static String getThemeVariableContents(Context ctx, String name) {
		Map<String, ThemeVariable> tVars = getThemeVariables(ctx);
		if(tVars.containsKey(name)) {
			ThemeVariable var = tVars.get(name);
			String resourceUrl = getThemeResourceUrl(ctx, name);
			String fileName = getResourceFileName(var.value);
			// A bundled asset under "cache/" wins over a downloaded copy in the files dir.
			if(isFileAnAsset(ctx, fileName)) {
				InputStream is;
				try {
					is = ctx.getAssets().open("cache/" + fileName);
					String fileContents = stringContentsOfInputStream(is);
					return fileContents;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {

				File metricsFile = new File(ShellUtils.getFilesDir(ctx), fileName);
				if (!metricsFile.exists()) {
					return "";
				}
				InputStream is;
				try {
					is = new FileInputStream(metricsFile);
					String fileContents = stringContentsOfInputStream(is);		
					return fileContents;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// An empty string is returned for an unknown name, a missing file or a read error alike.
		return "";
	}
	
	public static String getResourceFileName(String url) {
		int parameterIndex = url.lastIndexOf("?");
		int hashIndex = url.lastIndexOf("#");
		int end;
		// A '?' takes precedence over a '#' when both are present.
		if(parameterIndex > -1) {
			end = parameterIndex;
		} else if(hashIndex > -1) {
			end = hashIndex;
		} else {
			end = url.length();
		}
		String fileName = url.substring(url.lastIndexOf("/") + 1, end);
		int typeIndex = fileName.lastIndexOf(".");
		String fileType = fileName.substring(typeIndex + 1, fileName.length());
		return Utils.SHA1HexHash(url) + "." + fileType;
	}

	public static void cacheResource(Context ctx, String url) {
		cacheResource(ctx, url, true);
	}
	
	static HashMap<String, Boolean> nameInAssetsMap = null;
	
	private static void cacheAssetList(Context ctx) {
		// The asset list is built once. If listing fails, the map stays empty and is never
		// retried, so no file counts as an asset.
		if(null == nameInAssetsMap) {
			nameInAssetsMap = new HashMap<String, Boolean>();
			AssetManager assets = ctx.getAssets();
			String[] files = null;
			try {
				files = assets.list("cache");
				for(String name: files) {
					nameInAssetsMap.put(name, true);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static boolean isFileAnAsset(Context ctx, String fileName) {
		cacheAssetList(ctx);
		return nameInAssetsMap.containsKey(fileName);
	}
		
}
