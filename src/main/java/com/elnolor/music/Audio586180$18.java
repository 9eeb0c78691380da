package com.elnolor.music;

/**
 * Shows track info with only the item's title and description, and clears every other field before
 * showDialog(2).
 */
final class Audio586180$18 implements Runnable {
	final Audio586180 audio;
	final AudioItem item;
	
	Audio586180$18(Audio586180 owner, AudioItem it) {
		this.audio = owner;
		this.item = it;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.cancelTrackInfoTask();
		audio.dismissStatusListDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.loadTrackInfoImage();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
