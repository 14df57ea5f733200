package de.syvorix.radio;

/** Playback state codes of StreamService (STATE_*), sent to the bound client. */
interface IStreamState {
    void onStateChanged(int state);
}
