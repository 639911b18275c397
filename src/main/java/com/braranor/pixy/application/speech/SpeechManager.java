package com.braranor.pixy.application.speech;

import android.app.Application;

/**
 * Speech of a user during a call; what it hears goes to the listener.
 */
public class SpeechManager {
    public interface Listener {
        void onMessage(String text);
    }

    private final Application application;
    private final long userId;
    private final boolean enabled;
    private final Listener listener;

    public SpeechManager(Application application, long userId, boolean enabled, Listener listener) {
        this.application = application;
        this.userId = userId;
        this.enabled = enabled;
        this.listener = listener;
    }
}
