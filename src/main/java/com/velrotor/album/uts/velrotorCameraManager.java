package com.velrotor.album.uts;

import android.content.Context;

/**
 * Lazily created process-wide singleton. getInstance always returns a velrotorCameraManagerImpl,
 * which is shared by the camera and edit classes for events.
 */
public abstract class velrotorCameraManager {
    private static velrotorCameraManagerImpl instance;


    protected velrotorCameraManager() {
    }

    public static velrotorCameraManager getInstance() {
        if (instance == null) {
            synchronized (velrotorCameraManager.class) {
                if (instance == null) {
                    instance = new velrotorCameraManagerImpl();
                }
            }
        }
        return instance;
    }

    public abstract String callMethod(Context context, String param, velrotorAlbumUtsCallback callback);
    public abstract void setEventCallback(velrotorAlbumUtsCallback callback);
    public abstract void onEventCallback(String type,Object object);

}
