/*
 * Opens the app's one sound output when constructed: a streaming 22050 Hz stereo 16-bit track
 * whose buffer is the smallest the device reports for that format.
 */
package com.lorvibex.fuse;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Opens a streaming 16-bit PCM track on the music stream and starts it. m_started tells
 * whether it plays, which is what lets the volume keys go on to the system.
 */
public class FuseAudio {
	static final int RATE = 22050;
	boolean m_started = false;
	private AudioTrack m_track;

	public FuseAudio(Context context) {
		int size = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);
		m_track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		m_track.play();
		// The flag is read back from the play state rather than assumed, so a track that did not
		// start leaves m_started false.
		m_started = m_track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
	}
}
