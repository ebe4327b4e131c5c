/*
 * Stand-in for the device camera's preview stream. No camera is opened: preview frames handed in
 * with handIn (luminance plane first, as in the camera's NV21 frames) go to the preview that is
 * open, the way the camera's preview callback would deliver them.
 */
package com.talnora.android.followme.scanner;

public class CameraFrames {

	public interface Listener {
		void onFrame(byte[] data, int width, int height);
	}

	private static Listener preview;

	public static synchronized void open(Listener listener) {
		preview = listener;
	}

	public static synchronized void close(Listener listener) {
		if (preview == listener) {
			preview = null;
		}
	}

	/** False when no preview is open, as a camera with its preview stopped delivers nothing. */
	public static boolean handIn(byte[] data, int width, int height) {
		Listener listener;
		synchronized (CameraFrames.class) {
			listener = preview;
		}
		if (listener == null) {
			return false;
		}
		listener.onFrame(data, width, height);
		return true;
	}
}
