/*
 * Holds one user's identity and display data: the id, nickname and avatar URL are fixed by the
 * constructor. The preview avatar URL, live type, level, VIP level and VIP expiry have getters
 * only, so on a new instance they read as null or 0. Being Serializable, an instance can be put
 * into an Intent or Bundle extra.
 */
package com.braranor.pixy.dao.model;

import java.io.Serializable;

/**
 * A user of the app, as the call screen and the gifts show it.
 */
public class UserModel implements Serializable {
    private final long userId;
    private final String nickName;
    private final String avatarUrl;
    private String avatarPreUrl;
    private int liveType;
    private int level;
    private int vipLevel;
    private long vipExpired;

    /**
     * Only these three fields are set here, and the tests pass null for the avatar URL.
     */
    public UserModel(long userId, String nickName, String avatarUrl) {
        this.userId = userId;
        this.nickName = nickName;
        this.avatarUrl = avatarUrl;
    }

    public long getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getAvatarPreUrl() {
        return avatarPreUrl;
    }

    public int getLiveType() {
        return liveType;
    }

    public int getLevel() {
        return level;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public long getVipExpired() {
        return vipExpired;
    }
}
