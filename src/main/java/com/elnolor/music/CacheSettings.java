/*
 * Holds the cache's on/off switch, which is volatile and true unless code sets it to false.
 */
package com.elnolor.music;

/**
 * The audio cache's settings. The app has no settings screen, so caching stays on.
 */
final class CacheSettings {
	static volatile boolean enabled = true;

	static boolean isEnabled() {
		return enabled;
	}
}
