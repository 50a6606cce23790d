/*
 * Release tree that writes only INFO and above to logcat.
 */
package com.pelvafen.client.infrastructure.logging;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import timber.log.Timber;

public final class AppReleaseTree extends Timber.Tree {
	@Override
	public boolean isLoggable(String tag, int priority) {
		// 4 is Log.INFO, so VERBOSE and DEBUG are dropped.
		return priority >= 4;
	}

	@Override
	public void log(int priority, String tag, String message, Throwable t) {
		Intrinsics.checkNotNullParameter(message, "message");
		if (isLoggable(tag, priority)) {
			// A null tag becomes "Mobile"; a throwable is printed separately through
			// printStackTrace.
			Log.println(priority, tag == null ? "Mobile" : tag, message);
			if (t != null) {
				t.printStackTrace();
			}
		}
	}
}
