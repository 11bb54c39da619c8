package com.velrotor.album.uts;

import android.content.Context;

/**
 * Lazily created process-wide singleton. The instance is always a velrotorCompressionImpl, so its
 * event callback persists across calls.
 */
public abstract class velrotorCompressionKitManager {

    private static velrotorCompressionImpl instance;

    protected velrotorCompressionKitManager() {
    }

    public static velrotorCompressionKitManager getInstance() {
        if (instance == null) {
            synchronized (velrotorCompressionKitManager.class) {
                if (instance == null) {
                    instance = new velrotorCompressionImpl();
                }
            }
        }
        return instance;
    }

    public abstract String callMethod(Context context, String param, velrotorAlbumUtsCallback callback);
}
