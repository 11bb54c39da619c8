/*
 * Keeps a per-instance list of the runnables posted through one static Handler, so they can later
 * be cancelled one at a time or all together. post and postDelayed both schedule a runnable and
 * record it. removeCallback and removeCallbacks cancel runnables and drop them from the list. The
 * Handler is shared by every instance, but each instance's list tracks only its own posts.
 */
package com.velrotor.album.take;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class TimeTaskHandler {
    //主线程Handler
    private static Handler mHandler = new Handler();
    //等待取消的runnable
    private List<Runnable> mRunnables = new ArrayList<>();

    public void post(Runnable runnable) {
        if (runnable != null) {
            mHandler.post(runnable);
            addRunnable(runnable);
        }
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        if (runnable != null) {
            if (delayMillis <= 0) {
                mHandler.post(runnable);
            } else {
                mHandler.postDelayed(runnable, delayMillis);
            }
            addRunnable(runnable);
        }
    }
    //取消所有runnable
    public void removeCallbacks() {
        for (Runnable item : mRunnables) {
            mHandler.removeCallbacks(item);
        }
        mRunnables.clear();
    }

    public void removeCallback(Runnable runnable) {
        for (Runnable item : mRunnables) {
            if (item == runnable) {
                mHandler.removeCallbacks(runnable);
                // The break is required: removing from the list during the for-each and then
                // looping on would throw ConcurrentModificationException.
                mRunnables.remove(runnable);
                break;
            }
        }
    }

    /**
     * Membership is checked by reference, so posting the same object twice records it once;
     * Handler.removeCallbacks still cancels every pending post of it.
     */
    private void addRunnable(Runnable runnable) {
        for (Runnable item : mRunnables) {
            if (item == runnable) {
                return;
            }
        }
        mRunnables.add(runnable);
    }

}
