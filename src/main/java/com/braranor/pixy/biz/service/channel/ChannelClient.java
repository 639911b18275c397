/*
 * Asks the server for the signed-in user's stream URL and reports the answer to the listener given
 * at construction. The request runs on ServiceManager's worker thread, so onStreamUrlReady is
 * called there, not on the UI thread.
 */
package com.braranor.pixy.biz.service.channel;

import com.braranor.pixy.biz.service.ServiceManager;
import com.braranor.pixy.biz.service.account.AccountManager;

/**
 * Asks the app's server for the signed-in user's publish URL.
 */
public class ChannelClient {
    public interface ChannelListener {
        void onStreamUrlReady(boolean bSucceed, String rtmp);
    }

    private final ChannelListener listener;

    public ChannelClient(ChannelListener listener) {
        this.listener = listener;
    }

    public void requestStreamUrl() {
        // A current user must already be set in AccountManager.
        ServiceManager.getInstance().request("/channel/stream?uid=" + AccountManager.getCurrentUser().getUserId(),
                new ServiceManager.ResponseListener() {
                    @Override
                    public void onResponse(String body) {
                        // Success means only that a body came back. The first response line is the
                        // URL, so an empty line counts as success with an empty string.
                        listener.onStreamUrlReady(body != null, body);
                    }
                });
    }
}
