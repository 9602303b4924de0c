package club.cyvenix.mobile.android.services;

import android.os.RemoteException;

import club.cyvenix.mobile.android.aidl.ICyveNixPlayerService;
import club.cyvenix.mobile.android.utils.CacheUtils;

import com.google.android.gms.wearable.k;
import com.google.android.gms.wearable.o;
import com.google.android.gms.wearable.p;

import java.util.Date;

public class WearListenerService extends p{

    private com.google.android.gms.common.api.c apiClient = null;
    private long lastActionTime = 0;

    private void handleCommand(ICyveNixPlayerService playerService, String command){
        try {
            // Commands act only while isLoading() returns false; otherwise they are dropped.
            if (!playerService.isLoading()) {
                if (command.equals("/CyveNixCLUB/HandHeld/Update")){
                    playerService.stop();
                }else if (command.equals("/CyveNixCLUB/HandHeld/StartStop")) {
                    // Ignore repeated start/stop requests within two seconds
                    if (new Date().getTime() - lastActionTime > 2000) {
                        // Stamped before the switch, so a request in any state opens a new window.
                        // Requests at 0, 1500 and 2100 ms: the second is dropped, the third runs.
                        lastActionTime = new Date().getTime();
                        // Only None, Stopped and Playing act; other states do nothing.
                        switch (playerService.getRadioStates()) {
                            case None:
                            case Stopped:
                                playerService.rewind();
                                break;
                            case Playing:
                                playerService.clearQueue();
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
    public void a(final k messageEvent) {
        // Only the two command strings are handled; every event still reaches super.a.
        if (messageEvent.a().equals("/CyveNixCLUB/HandHeld/Update") ||  messageEvent.a().equals("/CyveNixCLUB/HandHeld/StartStop")) {
            ICyveNixPlayerService playerService = CacheUtils.getPlayerService();
            if (playerService == null) {
                // Relies on apiClient from onCreate; the callback fetches the service again after
                // binding.
                CacheUtils.controlPlayerService(apiClient.a().getApplicationContext(), CacheUtils.ServiceAction.Bind, new Runnable() {
                    @Override
                    public void run() {
                      handleCommand(CacheUtils.getPlayerService(), messageEvent.a());
                    }
                });
            } else {
                handleCommand(playerService, messageEvent.a());
            }
        }
        super.a(messageEvent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        apiClient = new com.google.android.gms.common.api.c.a(getApplicationContext())
                .a(o.l)
                .b();
        apiClient.c();
    }

    @Override
    public void onDestroy() {
        // apiClient stays null if onCreate never ran.
        if (apiClient != null &&apiClient.e()){
            apiClient.d();
        }
        super.onDestroy();
    }
}
