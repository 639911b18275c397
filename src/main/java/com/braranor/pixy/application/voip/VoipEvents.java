package com.braranor.pixy.application.voip;

/**
 * What VoipManager tells the call screen about the call.
 */
public interface VoipEvents {
    interface Listener {
        void onRinging();

        void onCallAccepted();

        void onVoipSuccess();

        void onCallClosed(boolean isLocalInterrupt);

        void onQualityChanged(int first, int second);

        void onSpeakerChanged();

        void showChangeText(String text, int code);
    }
}
