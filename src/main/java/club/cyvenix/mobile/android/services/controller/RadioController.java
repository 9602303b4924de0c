package club.cyvenix.mobile.android.services.controller;

import club.cyvenix.mobile.android.objects.RadioStates;

/**
 * Interface for controlling radios
 */
public interface RadioController {
	
	/**
	 * Play the radio
	 */
	public void play();
	
	/**
	 * Stop the radio
	 */
	public void stop();
	
	/**
	 * Get the state of the radio
	 */
	public RadioStates getState();

	/**
	 * Whether the personal player, not the radio, is using the player
	 */
	public boolean isPersonalPlayer();

	/**
	 * Whether the player is playing a radio
	 */
	public boolean isPlaying();
	
}
