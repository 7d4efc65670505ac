/*
 * Ties the shared MirroringManager's lifetime to this started service: onCreate starts it and
 * onDestroy stops it. Repeated startMirroring calls reuse the running instance without re-running
 * onCreate, so start runs once per service lifetime. Binding is not supported.
 */
package com.renvivex.easiair.server.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.renvivex.easiair.server.net2.MirroringManager;

public class ScreenMirroringService extends Service {

    public static void startMirroring(Context context) {
        context.startService(new Intent(context, ScreenMirroringService.class));
    }

    public static void stopMirroring(Context context) {
        context.stopService(new Intent(context, ScreenMirroringService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MirroringManager.getInstance().start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        MirroringManager.getInstance().stop();
        super.onDestroy();
    }
}
