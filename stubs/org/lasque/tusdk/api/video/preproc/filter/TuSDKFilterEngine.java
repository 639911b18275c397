// Stand-in for the TuSDK GPU filter engine (a renderer, outside code): it keeps the filter it is
// switched to and the surface events it is told, and hands each frame's texture on unfiltered.
package org.lasque.tusdk.api.video.preproc.filter;

import android.content.Context;

import org.lasque.tusdk.core.utils.hardware.CameraConfigs;

public class TuSDKFilterEngine {
    public interface TuSDKFilterEngineDelegate {
    }

    public class FilterWrap {
        public String getFilter() {
            return filterCode;
        }
    }

    private String filterCode;
    public boolean surfaceDestroyed;
    public int frames;

    public TuSDKFilterEngine(Context context, boolean oesTexture, boolean glThread) {
    }

    public void setEnableOutputYUVData(boolean enable) {
    }

    public void setOutputOriginalImageOrientation(boolean original) {
    }

    public void setCameraFacing(CameraConfigs.CameraFacing facing) {
    }

    public void setEnableLiveSticker(boolean enable) {
    }

    public void setDelegate(TuSDKFilterEngineDelegate delegate) {
    }

    public void switchFilter(String code) {
        filterCode = code;
    }

    public FilterWrap getFilterWrap() {
        return new FilterWrap();
    }

    public int processFrame(int textureId, int width, int height) {
        frames++;
        return textureId;
    }

    public void onSurfaceCreated() {
    }

    public void onSurfaceChanged(int width, int height) {
    }

    public void onSurfaceDestroy() {
        surfaceDestroyed = true;
    }
}
