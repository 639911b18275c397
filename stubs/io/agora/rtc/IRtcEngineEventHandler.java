// Stand-in for the Agora RTC engine's event handler (io.agora.rtc:full-sdk is native Android
// code that cannot load on a JVM). The engine calls these; each does nothing unless overridden.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onError(int err) {
    }
}
