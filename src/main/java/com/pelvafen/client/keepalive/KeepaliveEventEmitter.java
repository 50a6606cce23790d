/*
 * Callback contract that publishes a named event with a string-keyed payload map.
 */
package com.pelvafen.client.keepalive;

import java.util.Map;

public interface KeepaliveEventEmitter {
	void sendEvent(String eventName, Map<String, ? extends Object> payload);
}
