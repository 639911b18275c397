/*
 * A description of one gift to display, fixed at construction apart from a receiver that can be
 * set later. Only the sender id, nick name, gift id and count have getters, and NormalGiftLayout
 * reads these to build its line and click.
 */
package com.braranor.pixy.common.widgets.gift.normal;

import com.braranor.pixy.dao.model.UserModel;

/**
 * A gift to show: who sent it, which gift, how many, and to whom.
 */
public class GiftModel {
    /**
     * The sender's id, which is reported to GiftListener when the gift line is tapped.
     */
    private final long uid;
    private final String nickName;
    private final String avatarPreUrl;
    private final int giftId;
    private final int count;
    private final int liveType;
    private final int level;
    private final long time;
    private final int vipLevel;
    private final long vipExpired;
    /**
     * Not final; null until setReceiver is called.
     */
    private UserModel receiver;

    /**
     * Several int and long parameters sit next to each other, so callers must keep to this order.
     */
    public GiftModel(long uid, String nickName, String avatarPreUrl, int giftId, int count, int liveType,
            int level, long time, int vipLevel, long vipExpired) {
        this.uid = uid;
        this.nickName = nickName;
        this.avatarPreUrl = avatarPreUrl;
        this.giftId = giftId;
        this.count = count;
        this.liveType = liveType;
        this.level = level;
        this.time = time;
        this.vipLevel = vipLevel;
        this.vipExpired = vipExpired;
    }

    public void setReceiver(UserModel receiver) {
        this.receiver = receiver;
    }

    public long getUid() {
        return uid;
    }

    public String getNickName() {
        return nickName;
    }

    public int getGiftId() {
        return giftId;
    }

    public int getCount() {
        return count;
    }
}
