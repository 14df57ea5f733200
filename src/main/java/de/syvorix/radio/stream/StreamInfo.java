package de.syvorix.radio.stream;

/**
 * State of the news player that StreamManager hands to its handlers as the message object.
 */
public class StreamInfo {

    /**
     * The states of MediaPlayer's state machine, mirrored by StreamManager.
     */
    public enum PlayerState {
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, END, ERROR
    }

    // No player exists yet, which StreamManager treats like a released one.
    public PlayerState playerState = PlayerState.END;
    public int bufferPercent;
    public int positionPercent;
    public int positionSeconds;
    public int durationSeconds;
    public String stringPositionDuration;
}
