package app.platform.dispatch;

import android.app.ActivityManager;
import android.graphics.ImageDecoder;

// Static wrappers around Android framework calls.
public abstract class SdkHelper {

	/** Builds a TaskDescription with the given label, no icon resource and the given primary color. */
	public static ActivityManager.TaskDescription createTaskDescription(String title, int color) {
		// The 0 stands for no icon resource; only the label and primary color are set.
		return new ActivityManager.TaskDescription(title, 0, color);
	}

	/** Makes the decoder allocate its output in software memory. */
	public static void setDecoderAllocator(ImageDecoder decoder) {
		// Software allocation keeps the decoded bitmap in ordinary memory, so its pixels can be
		// read and changed directly.
		decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
	}
}
