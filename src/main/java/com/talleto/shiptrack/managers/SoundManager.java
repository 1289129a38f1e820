package com.talleto.shiptrack.managers;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Contains methods for the sound manager.
 */

public class SoundManager {

    private static volatile SoundManager singleInstance;

    /**
     * a class field for the tone generator object
     */
    private ToneGenerator toneGenerator;

    /**
     * If the platform cannot create the generator it stays null, and every play method becomes a
     * no-op instead of throwing.
     */
    private SoundManager() {
        // create a new tone generator and set the Volume to 100%
        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
        }catch (Exception e){
            toneGenerator = null;
        }
    }

    /**
     * Double-checked lazy singleton, so the generator is created, or fails to be, only once per
     * process.
     */
    public static SoundManager getSingleInstance() {
        if (singleInstance == null) {
            /*synchronized is used to avoid multiple threads access at the same the time*/
            synchronized (SoundManager.class) {
                /*again checking for null instance*/
                if (singleInstance == null) {
                    singleInstance = new SoundManager();
                }
            }
        }
        return singleInstance;
    }

    public void playPositiveFeedbackTone() {
        if (toneGenerator != null)
        try {
            // Duration is in milliseconds, giving a 50 ms acknowledgement beep.
            toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 50);
        }catch (Exception e){
            STLogger.getInstance().logProcess(SoundManager.class,"playPositiveFeedbackTone", e.toString() );
        }
    }

    public void playNegativeFeedbackTone() {
        if (toneGenerator != null)
        try {
            // Played for 500 ms. Errors from startTone are logged, not thrown.
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_MED_SS, 500);
        }catch (Exception e){
            STLogger.getInstance().logProcess(SoundManager.class,"playNegativeFeedbackTone", e.toString() );
        }
    }

    public void playItemAssignedFeedbackTone() {
        if (toneGenerator != null)
        try {
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 500);
        }catch (Exception e){
            STLogger.getInstance().logProcess(SoundManager.class,"playItemAssignedFeedbackTone", e.toString() );
        }
    }
}
