package com.velvano.entity;

public interface AudioMessage {	
	/**
	 * Length of this audio clip
	 */
	public Integer getDuration();
	
	public void setDuration(Integer duration);
	
	/**
	 * Boxed, so it can be null; GroupAudioMessage returns null when the value was never set.
	 */
	public Boolean hasBeenListenedTo();
	
	/**
	 * Set if the recipient of this message has listened
	 * to this audio message.
	 */
	public void setHasBeenListenedTo(Boolean hasBeenListenedTo);
}
