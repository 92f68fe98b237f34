package com.galrivio.abdulahaljuhani;

import android.widget.Toast;

// anonymous class
final class Audio153956$19 implements Runnable {

	// reference to the enclosing object
	final Audio153956 audio;

	// constructor
	Audio153956$19(Audio153956 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		// Dismisses dialog 3 and shows only a long toast; no track dialog follows.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
