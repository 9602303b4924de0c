/*
 * Pauses radio playback for the length of a phone call and resumes it afterwards. On OFFHOOK it
 * stores the controller state in lastState and stops playback if that state is Playing. On IDLE it
 * plays again only if the stored state was Playing, then resets lastState to None, so a later IDLE
 * does not restart playback.
 */
package club.cyvenix.mobile.android.services;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import club.cyvenix.mobile.android.objects.RadioStates;
import club.cyvenix.mobile.android.services.controller.RadioController;

public class PhoneCallListener extends PhoneStateListener {

    private RadioController controller = null;
    /**
     * Holds the state seen when the call began until the call ends; None means there is nothing to
     * resume.
     */
    private RadioStates lastState = RadioStates.None;

    public PhoneCallListener(RadioController radioController){
        this.controller = radioController;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Only OFFHOOK and IDLE act; RINGING and any other state leave playback and lastState
        // unchanged.
        switch (state){
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Remember whether playback was running and pause it for the call
                if (controller != null){
                    if (controller.isPersonalPlayer()) {
                        // The personal player counts as None, so nothing is resumed after the call.
                        lastState = RadioStates.None;
                    }else{
                        lastState = controller.getState();
                    }
                    if (lastState == RadioStates.Playing){
                        controller.stop();
                    }
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (controller != null){
                    if (lastState == RadioStates.Playing){
                        controller.play();
                    }
                    lastState = RadioStates.None;
                }
                break;
        }
        super.onCallStateChanged(state, incomingNumber);
    }
}
