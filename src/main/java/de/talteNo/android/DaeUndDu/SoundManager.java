package de.talteNo.android.DaeUndDu;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.util.HashMap;
import java.util.HashSet;

public class SoundManager {
    private SoundPool soundPool;
    private HashMap<String, Integer> soundPoolMap;
    private HashSet<Integer> loadedSounds = new HashSet<Integer>();
    private String waitingSound = null;
    	
    private static SoundManager sharedSoundManager = null;
     
    private SoundManager(){    
        initSounds();   
    }
	 
    /**
     * The first call loads sounds through SplashScreen.getContext(), so it must follow
     * SplashScreen.onCreate.
     */
    public static SoundManager sharedSoundManager(){
    	//Singleton Design Pattern
    	if(sharedSoundManager==null){
    		sharedSoundManager = new SoundManager();
    	}
    	return sharedSoundManager;
    }
    
    private void initSounds(){
        // At most 4 sounds play at once, on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100); 
        soundPoolMap = new HashMap<String, Integer>();
        // From API 8 on, loading is reported when done; a sound asked for before then plays as
        // soon as it is loaded.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    loadedSounds.add(sampleId);
                    if (waitingSound != null && soundPoolMap.get(waitingSound) == sampleId) {
                        playSound(waitingSound);
                    }
                }
            });
        }
        //TODO: hier zum Laden der gesuchten Sounds
        soundPoolMap.put("booook", soundPool.load(SplashScreen.getContext(), R.raw.booook2, 1));
    }
     
    /**
     * Names with no sound play nothing; a sound still loading plays once it is loaded.
     */
    public void playSound(String soundToPlay){

    	//TODO: hier soll eine selektierte Sounds abgspielt werden
        if(soundPoolMap.get(soundToPlay)!=null) {
        	if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO
        			&& !loadedSounds.contains(soundPoolMap.get(soundToPlay))) {
        		waitingSound = soundToPlay;
        		return;
        	}
        	 AudioManager mgr = (AudioManager)SplashScreen.getContext().getSystemService(Context.AUDIO_SERVICE);
             float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
             float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
             // Matches playback to the music volume, so 7 of 15 gives about 0.47.
             float volume = streamVolumeCurrent / streamVolumeMax;
        	 soundPool.play(soundPoolMap.get(soundToPlay), volume, volume, 1, 0, 1f);
        }
    }
}
