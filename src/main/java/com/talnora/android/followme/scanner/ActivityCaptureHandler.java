package com.talnora.android.followme.scanner;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.talnora.android.followme.ScreenRendererActivity;

import java.nio.charset.Charset;

/**
 * Decodes the camera's preview frames with ZXing on a worker thread, one frame at a time, and
 * hands the first code found (its text as UTF-8 bytes) to the host: ScreenRendererActivity's
 * handleDecode, or the capture fragment itself under any other activity. After a code, frames are
 * ignored until restart().
 */
public class ActivityCaptureHandler extends Handler implements CameraFrames.Listener {
	private static final int DECODED = 1;
	private static final int NOT_FOUND = 2;

	private final ActivityCaptureFragment fragment;
	private final HandlerThread decodeThread;
	private final Handler decoder;
	private final MultiFormatReader reader = new MultiFormatReader();
	private boolean decoding;
	private boolean found;
	private boolean quitting;

	public ActivityCaptureHandler(ActivityCaptureFragment fragment) {
		super(Looper.getMainLooper());
		this.fragment = fragment;
		decodeThread = new HandlerThread("ActivityCaptureDecode");
		decodeThread.start();
		decoder = new Handler(decodeThread.getLooper());
	}

	public void onFrame(final byte[] data, final int width, final int height) {
		synchronized (this) {
			if (decoding || found) {
				return;
			}
			decoding = true;
		}
		decoder.post(new Runnable() {
			public void run() {
				String text = decode(data, width, height);
				obtainMessage(text == null ? NOT_FOUND : DECODED, text).sendToTarget();
			}
		});
	}

	private String decode(byte[] data, int width, int height) {
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (ReaderException e) {
			return null;
		} catch (IllegalArgumentException e) {
			// a frame smaller than its stated size
			return null;
		} finally {
			reader.reset();
		}
	}

	@Override
	public void handleMessage(Message message) {
		synchronized (this) {
			decoding = false;
			if (message.what != DECODED || found || quitting) {
				return;
			}
			found = true;
		}
		byte[] rawResult = ((String) message.obj).getBytes(Charset.forName("UTF-8"));
		Activity activity = fragment.getActivity();
		if (activity instanceof ScreenRendererActivity) {
			((ScreenRendererActivity) activity).handleDecode(rawResult);
		} else {
			fragment.handleDecode(rawResult);
		}
	}

	public synchronized void restart() {
		found = false;
	}

	public void quit() {
		synchronized (this) {
			quitting = true;
		}
		removeCallbacksAndMessages(null);
		decodeThread.quit();
	}
}
