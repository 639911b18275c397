// Stand-in for the TuSDK recorder (outside code): accepts its settings and records nothing.
package org.lasque.tusdk.api.video.preproc.filter;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;

import org.lasque.tusdk.core.encoder.video.TuSDKVideoEncoderSetting;

import java.io.File;

/**
 * Every setter ignores its argument, and the two output setters return this for chaining;
 * startVideoDataEncoder encodes and writes nothing.
 */
public class TuSDKMediaRecoder {
    public interface TuSDKMediaRecoderDelegate {
    }

    public TuSDKMediaRecoder setVideoEncoderSetting(TuSDKVideoEncoderSetting setting) {
        return this;
    }

    public TuSDKMediaRecoder setOutputFilePath(File file) {
        return this;
    }

    public void setDelegate(TuSDKMediaRecoderDelegate delegate) {
    }

    public void updateFilter(String filter) {
    }

    public void startVideoDataEncoder(EGLContext context, SurfaceTexture texture) {
    }
}
