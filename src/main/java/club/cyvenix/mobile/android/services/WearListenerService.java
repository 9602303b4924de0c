/*
 * Receives messages from a paired Wear device and turns two message paths into player-service
 * calls. The Update path asks the service to send its current info, and the StartStop path toggles
 * playback with a two-second throttle. onCreate builds and connects a GoogleApiClient, whose
 * context is used to bind the service when CacheUtils has none yet; onDestroy disconnects it.
 * Commands are ignored while the service reports isPersonalPlayer.
 */
package club.cyvenix.mobile.android.services;

import android.os.RemoteException;

import club.cyvenix.mobile.android.aidl.ICyveNixPlayerService;
import club.cyvenix.mobile.android.utils.CacheUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.Date;

public class WearListenerService extends WearableListenerService{

    private GoogleApiClient apiClient = null;
    /**
     * Time in milliseconds of the last accepted StartStop; starting at 0 lets the first request
     * through.
     */
    private long lastActionTime = 0;

    private void handleCommand(ICyveNixPlayerService playerService, String command){
        try {
            // Commands act only while isPersonalPlayer() returns false; otherwise they are dropped.
            if (!playerService.isPersonalPlayer()) {
                if (command.equals("/CyveNixCLUB/HandHeld/Update")){
                    playerService.sendCurrentInfo();
                }else if (command.equals("/CyveNixCLUB/HandHeld/StartStop")) {
                    // Ignore repeated start/stop requests within two seconds
                    if (new Date().getTime() - lastActionTime > 2000) {
                        // Only accepted requests update the time, so taps once a second get
                        // through at 0 s, 3 s, 6 s and so on.
                        lastActionTime = new Date().getTime();
                        // None and Stopped start playback and Playing stops it; other states do
                        // nothing but still use up the throttle window.
                        switch (playerService.getRadioStates()) {
                            case None:
                            case Stopped:
                                playerService.play();
                                break;
                            case Playing:
                                playerService.stop();
                                break;
                            default:
                                break;
                        }
                    }
                }

            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        // Only the two command strings are handled; every event still reaches super.onMessageReceived.
        if (messageEvent.getPath().equals("/CyveNixCLUB/HandHeld/Update") ||  messageEvent.getPath().equals("/CyveNixCLUB/HandHeld/StartStop")) {
            ICyveNixPlayerService playerService = CacheUtils.getPlayerService();
            if (playerService == null) {
                // When no service is bound yet, the GoogleApiClient's context is used to bind one,
                // and the command is handled once binding completes.
                CacheUtils.controlPlayerService(apiClient.getContext().getApplicationContext(), CacheUtils.ServiceAction.Bind, new Runnable() {
                    @Override
                    public void run() {
                      // The service is fetched again here because the lookup before binding
                      // returned null.
                      handleCommand(CacheUtils.getPlayerService(), messageEvent.getPath());
                    }
                });
            } else {
                handleCommand(playerService, messageEvent.getPath());
            }
        }
        super.onMessageReceived(messageEvent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        apiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(Wearable.API)
                .build();
        apiClient.connect();
    }

    @Override
    public void onDestroy() {
        if (apiClient != null &&apiClient.isConnected()){
            apiClient.disconnect();
        }
        super.onDestroy();
    }
}
