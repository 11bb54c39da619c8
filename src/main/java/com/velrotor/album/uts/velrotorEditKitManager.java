package com.velrotor.album.uts;

import android.content.Context;

/**
 * Lazily created process-wide singleton. getInstance always returns a velrotorEditImpl, which keeps
 * the last context it was given.
 */
public abstract class velrotorEditKitManager {
    private static velrotorEditImpl instance;
    protected velrotorEditKitManager() {
    }
    public static velrotorEditKitManager getInstance(){
        if(instance == null) {
            synchronized(velrotorEditKitManager.class){
                if(instance == null){
                    instance = new velrotorEditImpl();
                }
            }
        }
        return instance;
    }

    public abstract String callMethod(Context context, String param, velrotorAlbumUtsCallback callback);
}
