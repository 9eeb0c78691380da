package com.elnolor.music;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio586180$19 implements Runnable {
	final Audio586180 audio;
	
	Audio586180$19(Audio586180 owner) {
		this.audio = owner;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
