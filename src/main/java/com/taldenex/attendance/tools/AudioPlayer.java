/*
 * Plays one sound resource at a time with a single MediaPlayer. play releases any earlier player
 * first, and a player releases itself on completion, so pause only acts before completion or stop.
 */
package com.taldenex.attendance.tools;

import android.content.Context;
import android.media.MediaPlayer;

public class AudioPlayer {
	private MediaPlayer mPlayer;

	public void pause() {
		if (mPlayer != null) {
			mPlayer.pause();
		}
	}

	public void stop() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	public void play(Context ctx, int resource){
		stop();
		mPlayer = MediaPlayer.create(ctx, resource);
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
			}
		});
		mPlayer.start();
	}
	
	
}
