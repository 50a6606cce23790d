package com.pelvafen.client.infrastructure.logging;

import l3.h_2;

import o4.b_2;

public final class AppDebugTree extends b_2 {
	public AppDebugTree() {
	}

	@Override
	public String createStackElementTag(StackTraceElement element) {
		h_2.e("element", element);
		String className = element.getClassName();
		h_2.d("getClassName(...)", className);
		String tagSuffix = s3.h_2.Q0(className, className);
		StringBuilder sb = new StringBuilder();
		sb.append("VPNClient-");
		sb.append(tagSuffix);
		return sb.toString();
	}

	@Override
	public void log(int priority, String tag, String message, Throwable t) {
		h_2.e("message", message);
		// Frame 5 is taken as the code that called the logger. Adding or removing logging wrappers
		// shifts this depth. Example output: "[Foo.kt:connect:42] msg". Shallower stacks log the
		// message unchanged.
		StackTraceElement[] stackTrace = new Throwable().getStackTrace();
		if (stackTrace.length > 5) {
			StackTraceElement stackTraceElement = stackTrace[5];
			String fileName = stackTraceElement.getFileName();
			String methodName = stackTraceElement.getMethodName();
			int lineNumber = stackTraceElement.getLineNumber();
			StringBuilder builder = androidx.activity.h_2.n("[", fileName, ":", methodName, ":");
			builder.append(lineNumber);
			builder.append("] ");
			builder.append(message);
			super.log(priority, tag, builder.toString(), t);
			return;
		}
		super.log(priority, tag, message, t);
	}
}
