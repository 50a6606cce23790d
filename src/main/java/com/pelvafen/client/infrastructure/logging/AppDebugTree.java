/*
 * Debug Timber tree that tags each log with the calling class's simple name and prefixes the
 * message with the caller's file, method and line.
 */
package com.pelvafen.client.infrastructure.logging;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import timber.log.Timber;

public final class AppDebugTree extends Timber.DebugTree {
	public AppDebugTree() {
	}

	@Override
	public String createStackElementTag(StackTraceElement element) {
		Intrinsics.checkNotNullParameter(element, "element");
		String className = element.getClassName();
		Intrinsics.checkNotNullExpressionValue(className, "getClassName(...)");
		// Keeps the text after the last dot, or the whole name if there is none: "com.x.Foo" gives
		// the tag "VPNClient-Foo".
		String tagSuffix = StringsKt.substringAfterLast(className, '.', className);
		StringBuilder sb = new StringBuilder();
		sb.append("VPNClient-");
		sb.append(tagSuffix);
		return sb.toString();
	}

	@Override
	public void log(int priority, String tag, String message, Throwable t) {
		Intrinsics.checkNotNullParameter(message, "message");
		// The first frame outside Timber, this tree and the logging extensions is the code that
		// called the logger. Example output: "[Foo.kt:connect:42] msg". Without such a frame the
		// message is logged unchanged.
		StackTraceElement[] stackTrace = new Throwable().getStackTrace();
		int frame = 0;
		// matches() requires the whole class name to fit the pattern, so these are skipped: any
		// class under timber.log.Timber, nested ones included, and any class whose simple name is
		// AppDebugTree or LoggingExtensionsKt.
		while (frame < stackTrace.length && stackTrace[frame].getClassName().matches("timber\\.log\\.Timber.*|.*\\.(AppDebugTree|LoggingExtensionsKt)")) {
			frame++;
		}
		if (stackTrace.length > frame) {
			StackTraceElement stackTraceElement = stackTrace[frame];
			String fileName = stackTraceElement.getFileName();
			String methodName = stackTraceElement.getMethodName();
			int lineNumber = stackTraceElement.getLineNumber();
			// A frame without file information prints "null" as its file name.
			StringBuilder builder = new StringBuilder("[").append(fileName).append(":").append(methodName).append(":");
			builder.append(lineNumber);
			builder.append("] ");
			builder.append(message);
			super.log(priority, tag, builder.toString(), t);
			return;
		}
		super.log(priority, tag, message, t);
	}
}
