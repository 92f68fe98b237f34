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
		audio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public void onRawData(String rawData, int resultCode) {
		// keep the raw data only for these two result codes
		if (resultCode == ShoutcastReader.NOT_STATUS || resultCode == ShoutcastReader.NOT_READ) {
			audio.lastTrackHtml = rawData;
		}
	}

}
