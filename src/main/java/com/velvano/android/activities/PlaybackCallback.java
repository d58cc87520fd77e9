/*
 * Callback through which a component is asked to play a given Message.
 */
package com.velvano.android.activities;

import com.velvano.entity.Message;

public interface PlaybackCallback {

	void playMessage(Message message);

}
