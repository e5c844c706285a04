/*
 * Plays short sounds through one SoundPool on the music stream, addressed by resource id instead
 * of pool sound id. load records which resource each returned sound id came from in a ten-slot
 * table, and play scans that table to find the sound id. Volume, balance and speed settings apply
 * to every later play, and unloadAll releases the pool.
 */
package ru.evvalin.archmage.android.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

public class SoundManager {
	private SoundPool sndPool;
	private Context context;
	/**
	 * The index is the SoundPool sound id and the value is the resource id; slots never loaded
	 * hold 0, and a sound id of 10 or more throws inside load, which is caught and logged.
	 */
	private int[] values = new int[10];

	private float rate = 1.0f;

	private float masterVolume = 0.99f;
	private float leftVolume = 0.99f;
	private float rightVolume = 0.99f;

	private float balance = 0.5f;

	public SoundManager(Context context) {
		// Create a SoundPool
		this.sndPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 100);
		this.context = context;
	}

	public int load(int resId) {
		// Load a sound from the res/raw directory
		// The priority parameter has no effect
		try {
			int soundId = sndPool.load(context, resId, 1);
			values[soundId] = resId;
		} catch (Exception e) {
			Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
		}

		// The result is 0 whatever happened, not the sound id; callers address sounds by resource
		// id.
		return 0;
	}

	public void play(int resId) {
		try {
			// The first slot holding the resource wins; a resource that was never loaded plays
			// nothing and raises no error.
			for (int i = 0; i < values.length; i++) {
				if (values[i] == resId) {
					sndPool.play(i, leftVolume, rightVolume, 1, 0, rate);
					return;
				}
			}
		} catch (Exception e) {
			Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
		}

	}

	public void setVolume(float newVolume) {
		masterVolume = newVolume;
		// Example: volume 0.8 with balance 0.5 gives left 0.8 and right 0.4, and with balance 1.5
		// gives right 0.8 and left 0.4.
		if (balance < 1.0f) {
			leftVolume = masterVolume;
			rightVolume = masterVolume * balance;
		} else {
			rightVolume = masterVolume;
			leftVolume = masterVolume * (2.0f - balance);
		}
	}

	/**
	 * The rate is clamped to 0.01 through 2.0, so setSpeed(3) plays at 2.0.
	 */
	public void setSpeed(float speed) {
		rate = speed;
		if (rate < .01f)
			rate = .01f;
		if (rate > 2.0f)
			rate = 2.0f;
	}

	public void setBalance(float aBalance) {
		balance = aBalance;
		setVolume(masterVolume);
	}

	public void unloadAll() {
		sndPool.release();
	}
}
