package de.syvorix.radio;

import de.syvorix.radio.IStreamState;

/** Binder interface of StreamService, as ActMain and the fragments call it. */
interface IStreamService {
    void init(int station);
    int getCurrentStation();
    void start();
    void pause();
    void stop();
    void setStateCallback(IStreamState callback);
    boolean isPlaying();
    boolean isInit();
}
