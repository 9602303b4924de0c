/*
 * Turns headset and media-button broadcasts into play or stop calls on the remote player service.
 * onReceive keeps only ACTION_MEDIA_BUTTON intents whose key event is a release of the hook,
 * play/pause, pause or play key, and passes that event to handleKeyEvent. When CacheUtils holds no
 * service yet, it asks CacheUtils to bind one and handles the key in the Runnable that runs after
 * binding.
 */
package club.cyvenix.mobile.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.view.KeyEvent;

import club.cyvenix.mobile.android.aidl.ICyveNixPlayerService;
import club.cyvenix.mobile.android.utils.CacheUtils;
import club.cyvenix.mobile.android.objects.RadioStates;

public class HeadsetControlReceiver extends BroadcastReceiver {

    /**
     * While playing, PLAY is ignored and other keys stop; otherwise PAUSE is ignored
     * and other keys play. With state None every key plays.
     */
    private void handleKeyEvent(ICyveNixPlayerService playerService, KeyEvent keyEvent){
        try {
            if (playerService.getRadioStates() != RadioStates.None){
                if (playerService.isPlaying()){
                    if (keyEvent.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY){
                        playerService.stop();
                    }
                }else{
                    if (keyEvent.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PAUSE){
                        playerService.play();
                    }
                }
            }else{
                playerService.play();
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            // Final because the anonymous Runnable below captures it and uses it after binding.
            final KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only ACTION_UP counts, so one press acts once instead of on both key down and key
            // up.
            if (keyEvent.getAction() == KeyEvent.ACTION_UP && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK
                                                              || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                                                              || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE
                                                              || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY)){
                ICyveNixPlayerService playerService = CacheUtils.getPlayerService();
                if (playerService == null) {
                    // Bind to the player service first, then handle the key
                    CacheUtils.controlPlayerService(context.getApplicationContext(), CacheUtils.ServiceAction.Bind, new Runnable() {
                        @Override
                        public void run() {
                            // The service is fetched again here because the lookup before binding
                            // returned null.
                            handleKeyEvent(CacheUtils.getPlayerService(), keyEvent);
                        }
                    });
                }else {
                    handleKeyEvent(playerService, keyEvent);
                }
            }
        }
    }
}
