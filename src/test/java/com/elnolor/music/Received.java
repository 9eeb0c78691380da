/*
 * The constructor registers the receiver with the app's LocalBroadcastManager for every prefix +
 * name action. onReceive then appends each matching intent to intents in arrival order. Tests read
 * the intents back as bare names or take the last one.
 */
package com.elnolor.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the local broadcasts whose actions start with a prefix and end with one of the names.
 */
final class Received extends BroadcastReceiver {
	final List<Intent> intents = new ArrayList<>();

	Received(String prefix, String... names) {
		IntentFilter filter = new IntentFilter();
		for (String name : names) {
			filter.addAction(prefix + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		intents.add(intent);
	}

	/** The names of the broadcasts received, in order. */
	List<String> names() {
		List<String> names = new ArrayList<>();
		for (Intent intent : intents) {
			// An action ending in broadcast.PLAYLIST_SAVED gives PLAYLIST_SAVED.
			names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return names;
	}

	Intent last() {
		// Throws IndexOutOfBoundsException when nothing has been received.
		return intents.get(intents.size() - 1);
	}
}
