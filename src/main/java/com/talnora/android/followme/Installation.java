package com.talnora.android.followme;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * A random id made on first use and kept in the app's files, so it lasts as long as the install.
 */
public class Installation {
	private static final String FILE_NAME = "INSTALLATION";
	private static String sId;

	public static synchronized String id(Context context) {
		if (sId == null) {
			File file = new File(context.getFilesDir(), FILE_NAME);
			try {
				if (!file.exists()) {
					FileOutputStream out = new FileOutputStream(file);
					out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
					out.close();
				}
				sId = Utils.readText(new FileInputStream(file));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return sId;
	}
}
