/*
 * Plays short sounds through a one-stream SoundPool: init creates the pool and the AudioManager,
 * load registers a raw resource under a key the caller picks, and play or playLooped start it at
 * the current music volume. init must run before load, and load must run before play for the same
 * key.
 */
package com.ralnovio.battleshipsworld.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class  SoundPlayer {

    private Context context;
    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundIds;
    private AudioManager audioManager;
    
	public void release(){
		if (soundPool!=null){
			soundPool.release();
		}
	}

    /**
     * A key that was never loaded makes the unboxing of the null lookup throw a
     * NullPointerException.
     */
    public void play(int key){
        int id = soundIds.get(key);
        float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        soundPool.play(id, volume, volume, 1, 0, 1f);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool sp, int sampleId, int status) {

            }
        });
    }

    public void load(int key, int resId){
        // Stores the sample id SoundPool returns; loading is asynchronous, so playing right after
        // load may produce no sound.
        soundIds.put(key, soundPool.load(context, resId, 1));
    }

    public void init(final Context context){
        this.context = context;
        // Only one stream at a time, so starting a sound can stop the one already playing.
        this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        this.soundIds = new HashMap<Integer, Integer>();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void playLooped(int key){

            int id = soundIds.get(key);
            //getting system volume into var
            float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            // A loop count of -1 repeats until the sound is stopped or the pool released.
            soundPool.play(id, volume, volume, 1, -1, 1f);
    }

}
