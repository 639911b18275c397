/*
 * A serializable value for one gift push: sender id, receiver id, gift id and time, fixed at
 * construction. A sender UserModel can be attached afterwards.
 */
package com.braranor.pixy.biz.service.gift;

import com.braranor.pixy.dao.model.UserModel;

import java.io.Serializable;

/**
 * A gift pushed to the app, broadcast as "action_evt_gift" with the event in "data".
 */
public class GiftEvent implements Serializable {
    private final long fromUid;
    private final long toUid;
    private final int giftId;
    private final long time;
    /**
     * Not final, so it is null until setSender. Since it is serialized with the event, UserModel
     * must be serializable too.
     */
    private UserModel sender;

    /**
     * The time is stored as given; no unit is checked.
     */
    public GiftEvent(long fromUid, long toUid, int giftId, long time) {
        this.fromUid = fromUid;
        this.toUid = toUid;
        this.giftId = giftId;
        this.time = time;
    }

    public long getFromUid() {
        return fromUid;
    }

    public long getToUid() {
        return toUid;
    }

    public int getGiftId() {
        return giftId;
    }

    public long getTime() {
        return time;
    }

    public void setSender(UserModel sender) {
        this.sender = sender;
    }
}
