package algo;

/**
 * A state handed to the {@link IRvUpdatable}s when it changes (the media player's, for instance).
 */
public interface IRvState {

	/** States of the 4D media player. */
	enum MediaPlayerAction implements IRvState {
		PLAY, PAUSE, STOP, FORWARD, BACKWARD
	}
}
