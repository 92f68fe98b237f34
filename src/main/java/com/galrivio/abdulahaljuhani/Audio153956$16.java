package com.galrivio.abdulahaljuhani;

// anonymous class
final class Audio153956$16 implements ShoutcastReader.Listener {

	// reference to the enclosing object
	final Audio153956 audio;
	/**
	 * Keeps the item so that the info is applied to the item this request was made for.
	 */
	final AudioItem item;

	// constructor
	Audio153956$16(Audio153956 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onInfo(ShoutcastInfo shoutcastInfo) {
		// Passes the parsed info, together with the item, to the enclosing activity.
		Audio153956.access$3300(audio, item, shoutcastInfo);
	}

	@Override
	public void onRawData(String rawIcyData, int bufferedBytes) {
		// keep the raw data only for these two result codes
		if (bufferedBytes == -3 || bufferedBytes == -1) {
			audio.lastTrackHtml = rawIcyData;
		}
	}

}
