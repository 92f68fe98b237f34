/*
 * Runnable for one AudioItem that does what the track-info callback does without a result. It
 * removes dialog 3, clears the pending state, leaves only the item's title and description filled,
 * and shows dialog 2.
 */
package com.galrivio.abdulahaljuhani;

// anonymous class
final class Audio153956$18 implements Runnable {

	// reference to the enclosing object
	final Audio153956 audio;
	final AudioItem item;

	// constructor
	Audio153956$18(Audio153956 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingTrack = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum  = "";
		audio.trackInfoYear   = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
