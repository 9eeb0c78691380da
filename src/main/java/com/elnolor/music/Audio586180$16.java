package com.elnolor.music;

/**
 * Forwards remote track info for one item to its owner and keeps the raw response for two error
 * codes.
 */
final class Audio586180$16 implements RemoteTrackInfoTask.Callback {
	final Audio586180 audio;
	final AudioItem item;
	
	Audio586180$16(Audio586180 owner, AudioItem it) {
		this.audio = owner;
		this.item = it;
	}
	
	@Override
	public final void onInfo(ShoutcastInfo info) {
		audio.handleShoutcastInfo(item, info);
	}

	@Override
	public final void onResponse(String response, int responseCode) {
		// the raw response is only kept for the error codes -3 and -1
		if (responseCode == -3 || responseCode == -1) {
			audio.lastBadHtml = response;
		}
	}
}
