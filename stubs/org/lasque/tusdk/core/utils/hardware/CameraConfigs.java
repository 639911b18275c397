// Stand-in for the TuSDK camera settings (outside code).
package org.lasque.tusdk.core.utils.hardware;

public class CameraConfigs {
    public enum CameraFacing {
        Front
    }
}
