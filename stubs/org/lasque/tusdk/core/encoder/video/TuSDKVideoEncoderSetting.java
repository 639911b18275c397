// Stand-in for the TuSDK encoder settings (outside code).
package org.lasque.tusdk.core.encoder.video;

public class TuSDKVideoEncoderSetting {
    public static TuSDKVideoEncoderSetting getDefaultRecordSetting() {
        return new TuSDKVideoEncoderSetting();
    }
}
