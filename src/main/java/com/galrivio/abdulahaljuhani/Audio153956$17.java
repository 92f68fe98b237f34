/*
 * Track-info callback for one AudioItem. It removes dialog 3, clears the pending task and track,
 * and fills the track-info fields of Audio153956 from the item and the result. It then shows
 * dialog 2.
 */
package com.galrivio.abdulahaljuhani;

// anonymous class
final class Audio153956$17 implements TrackInfoListener {

	// reference to the enclosing object
	final Audio153956 audio;
	final AudioItem item;

	// constructor
	Audio153956$17(Audio153956 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum  = trackInfo.album;
			audio.trackInfoYear   = trackInfo.year;
		}else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum  = "";
			audio.trackInfoYear   = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrack = null;
		audio.showDialog(2);
	}

}
