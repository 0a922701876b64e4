package com.renrimex.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.widget.Toast;

import com.cms.helpers.CMSHelperFunctions;

import java.util.ArrayList;

/**
 * Process-wide singleton that wraps a SoundPool. Each resource ID maps to one Sound entry that
 * records the streams started from it, so they can be stopped, paused and resumed as a group.
 */
public class SoundManager {

	/** The context. */
	private Context context;

	/** The singleton instance. */
	private static SoundManager soundManager;

	private ArrayList<Sound> listOfSounds;

	private AudioManager mAudioManager;


	private boolean isSoundOn = true;


	// SoundPool reference
	private SoundPool mSoundPool;

	// Volume
	private float curVolume, maxVolume, leftVolume, rightVolume;

	/**
	 * Instantiates a new SoundManager
	 *
	 * @param context
	 */
	private SoundManager(Context context) {
		this.context = context;
		listOfSounds = new ArrayList<Sound>();
	}

	/**
	 * The first caller's context is kept for the life of the process; later context arguments are
	 * ignored. init must run before loadSounds, otherwise mSoundPool is null.
	 */
	public static SoundManager getInstance(Context context) {
		if (soundManager == null) {
			soundManager = new SoundManager(context);
		}
		return soundManager;
	}

	public void init(int degreeOfSimultaneouslyPlaying) {
		buildSoundPool(degreeOfSimultaneouslyPlaying);
	}

	// Builds a SoundPool object
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private SoundPool buildSoundPool(int degreeOfSimultaneouslyPlaying) {

		// A second init call has no effect, so the maximum stream count is fixed by the first
		// call.
		if (mSoundPool == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				AudioAttributes audioAttributes = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_GAME)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.build();

				mSoundPool = new SoundPool.Builder()
						.setMaxStreams(degreeOfSimultaneouslyPlaying)
						.setAudioAttributes(audioAttributes)
						.build();


				// Set the left/right volume
				rightVolume = 1f;
				leftVolume = 1f;

			} else {
				// When Android Lollipop is not available
				// Create a SoundPool the old way :)
				mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				// Get the current volume
				curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Get the maximum volume
				maxVolume = mAudioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// Set the left/right volume
				leftVolume = rightVolume = curVolume / maxVolume;
				// Before Lollipop, volume is the ratio of the music stream's current level to its
				// maximum, captured once. For example, 7 out of 15 gives about 0.47 for the life
				// of the pool.
				mSoundPool = new SoundPool(degreeOfSimultaneouslyPlaying, AudioManager.STREAM_MUSIC, 0);
			}
			mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

				}

			});
		}

		return mSoundPool;
	}

	/**
	 * Method for load sounds
	 *
	 * @param IDsOfRes  -> resources of sounds
	 */
	public void loadSounds(int... IDsOfRes) {
		for (int id : IDsOfRes) {
			if (!isSoundLoaded(id)) {
				// SoundPool.load loads asynchronously and returns an ID before decoding finishes,
				// so a play call made immediately after may be silent. A resource is loaded only
				// once.
				soundManager.listOfSounds.add(new Sound(id, soundManager.mSoundPool.load(soundManager.context, id, 1)));
			}
		}
	}

	/**
	 * Public method for set soundState (turn on/off)
	 *
	 * @param on
	 */
	public void setSoundState(boolean on) {
		isSoundOn = on;
	}

	/**
	 * Check if sound is turn on
	 *
	 * @return
	 */
	public boolean isSoundOn() {
		return isSoundOn;
	}

	/**
	 * Check if sound on selected resources is loaded
	 *
	 * @param resourseID
	 * @return
	 */
	public boolean isSoundLoaded(int resourseID) {
		Sound curSound = getSoundByResID(resourseID);
		if (curSound != null && (curSound.soundID > -1)) {
			return true;
		}
		return false;
	}

	/**
	 * If sound resources is not loaded ...  show toast message
	 *
	 * @param resourseID
	 * @return
	 */
	private boolean soundNotLoaded(int resourseID) {
		// The toast appears only when the app was not installed from Google Play. Either way,
		// one missing sound makes the caller report failure.
		if(!CMSHelperFunctions.checkFromGooglePlay(context)) {
			TypedValue t = new TypedValue();
			context.getResources().getValue(resourseID, t, true);
			Toast.makeText(context, Html.fromHtml("<big>Ton<br/>****<big>" + t.string.toString() + "****<br><big><b>nije loadovan</b></big>"), Toast.LENGTH_LONG).show();
		}
		return false;
	}

	/**
	 * Method for Play selected list of sounds
	 *
	 * @param resIDs
	 */
	public boolean playSounds(int... resIDs) {
		boolean allSoundResourcesAreLoaded = true;
		if (isSoundOn) {
			for (int resID : resIDs) {
				if (isSoundLoaded(resID)) {
					Sound sound = getSoundByResID(resID);
					// Stream IDs accumulate until stopSounds clears them; play and pause never
					// prune them.
					sound.streamID.add(mSoundPool.play(sound.soundID, leftVolume, rightVolume, 1, 0, 1f));
				} else {
					allSoundResourcesAreLoaded = soundNotLoaded(resID);
				}
			}
		}
		return allSoundResourcesAreLoaded;
	}

	/**
	 * Method for Play selected list of sounds with LOOP until is stopped
	 *
	 * @param resIDs
	 * @return
	 */
	public boolean playSoundsWithLoop(int... resIDs) {
		boolean allSoundResourcesAreLoaded = true;
		if (isSoundOn) {
			for (int resID : resIDs) {
				if (isSoundLoaded(resID)) {
					Sound sound = getSoundByResID(resID);
					// A loop value of -1 repeats until the stream is stopped.
					sound.streamID.add(mSoundPool.play(sound.soundID, leftVolume, rightVolume, 1, -1, 1f));
				} else {
					allSoundResourcesAreLoaded = soundNotLoaded(resID);
				}
			}
		}
		return allSoundResourcesAreLoaded;
	}

	/**
	 * Method for stop selected sounds
	 *
	 * @param resIDs
	 * @return
	 */
	public boolean stopSounds(int... resIDs) {
		boolean allSoundResourcesAreLoaded = true;
		for (int resID : resIDs) {
			if (isSoundLoaded(resID)) {
				Sound soundModel = getSoundByResID(resID);
				for (int i = 0; i < soundModel.streamID.size(); i++) {
					mSoundPool.stop(soundModel.streamID.get(i));
				}
				soundModel.streamID.clear();
			} else {
				allSoundResourcesAreLoaded = soundNotLoaded(resID);
			}
		}
		return allSoundResourcesAreLoaded;
	}

	/**
	 * Return Sound by resources ID
	 *
	 * @param resourcesID
	 * @return
	 */
	private Sound getSoundByResID(int resourcesID) {
		if (soundManager.listOfSounds != null && soundManager.listOfSounds.size() > 0) {
			for (int i = 0; i < soundManager.listOfSounds.size(); i++) {
				if (soundManager.listOfSounds.get(i).resID == resourcesID) {
					return soundManager.listOfSounds.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * Method for pause selected sounds
	 *
	 * @param resIDs
	 * @return
	 */
	public boolean pauseSounds(int... resIDs) {
		boolean allSoundResourcesAreLoaded = true;
		for (int resID : resIDs) {
			if (isSoundLoaded(resID)) {
				Sound soundModel = getSoundByResID(resID);
				for (int i = 0; i < soundModel.streamID.size(); i++) {
					mSoundPool.pause(soundModel.streamID.get(i));
				}
			} else {
				allSoundResourcesAreLoaded = soundNotLoaded(resID);
			}
		}
		return allSoundResourcesAreLoaded;
	}

	/**
	 * Method for resume selected sounds
	 *
	 * @param resIDs
	 * @return
	 */
	public boolean resumeSounds(int... resIDs) {
		boolean allSoundResourcesAreLoaded = true;
		// Unlike pause and stop, resume respects the sound-off setting, so paused streams stay
		// paused while sound is off.
		if (isSoundOn) {
			for (int resID : resIDs) {
				if (isSoundLoaded(resID)) {
					Sound soundModel = getSoundByResID(resID);
					for (int i = 0; i < soundModel.streamID.size(); i++) {
						mSoundPool.resume(soundModel.streamID.get(i));
					}
				} else {
					allSoundResourcesAreLoaded = soundNotLoaded(resID);
				}
			}
		}
		return allSoundResourcesAreLoaded;
	}

	class Sound {
		int resID;
		int soundID = -1;
		ArrayList<Integer> streamID;

		public Sound(int resourcesID, int soundID) {
			this.resID = resourcesID;
			this.soundID = soundID;
			streamID = new ArrayList<>();
		}
	}


}
