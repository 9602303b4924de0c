/*
 * MediaSession callback for API 21 and later that maps media-button releases to play or stop on
 * the RadioController given at construction. onMediaButtonEvent filters the same four key codes on
 * ACTION_UP and hands them to handleKey, which calls the controller directly rather than a remote
 * service.
 */
package club.cyvenix.mobile.android.receivers;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.session.MediaSession;
import android.view.KeyEvent;

import club.cyvenix.mobile.android.objects.RadioStates;
import club.cyvenix.mobile.android.services.controller.RadioController;

@TargetApi(21)
public class MediaButtonCallback extends MediaSession.Callback {

    RadioController controller = null;

    public MediaButtonCallback(RadioController controller){
        this.controller = controller;
    }

    /**
     * While playing, any key except PLAY stops; when not playing, any key except PAUSE plays; with
     * state None every key plays.
     */
    private void handleKey(int keyCode){
        if (controller.getState() != RadioStates.None){
            if (controller.isPlaying()){
                if (keyCode != KeyEvent.KEYCODE_MEDIA_PLAY){
                    controller.stop();
                }
            }else{
                if (keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE){
                    controller.play();
                }
            }
        }else{
            controller.play();
        }
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
            KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (keyEvent.getAction() == KeyEvent.ACTION_UP && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK
                    || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE
                    || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY)){
                handleKey(keyEvent.getKeyCode());
            }
        }
        // Every event, handled or not, also goes to the base class, and its result is what is
        // returned.
        return super.onMediaButtonEvent(mediaButtonEvent);
    }
}
