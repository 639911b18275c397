/*
 * Sends a gift as a fire-and-forget server request carrying the call id, the receiver and the gift
 * id.
 */
package com.braranor.pixy.biz.service.gift;

import com.braranor.pixy.biz.service.ServiceManager;

/**
 * Sends gifts through the app's server.
 */
public class GiftService {
    public void sendGift(long callId, long toUid, int giftId) {
        // The null listener means the response is ignored.
        ServiceManager.getInstance().request("/gift/send?callId=" + callId + "&to=" + toUid + "&gift=" + giftId, null);
    }
}
