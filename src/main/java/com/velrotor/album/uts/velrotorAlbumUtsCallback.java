/*
 * Callback type handed in with each kit-view command; receives a result string.
 */
package com.velrotor.album.uts;

public interface velrotorAlbumUtsCallback {
	void onEventCallback(String result);
}
