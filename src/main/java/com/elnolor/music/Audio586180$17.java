package com.elnolor.music;

final class Audio586180$17 implements TrackInfoCallback {
	final Audio586180 audio;
	final AudioItem item;
	
	Audio586180$17(Audio586180 owner, AudioItem it) {
		this.audio = owner;
		this.item = it;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed and the task cancelled before any field is set, and every field is
		// set before showDialog(2).
		audio.removeDialog(3);
		audio.cancelTrackInfoTask();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.loadTrackInfoImage();
		audio.showingTrackInfo = true;
		audio.dismissStatusListDialog();
		audio.showDialog(2);
	}
}
