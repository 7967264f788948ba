/*
 * Receives the result of an asynchronous audio fetch started by AudioNetUtil.
 */
package com.eltevio.seldefen.audio;

public interface GetAudioCallback {

	public void loadCompleted(String filepath);
}
