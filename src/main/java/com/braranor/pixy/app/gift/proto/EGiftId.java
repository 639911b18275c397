package com.braranor.pixy.app.gift.proto;

/**
 * The gifts a user can send, by id.
 */
public enum EGiftId {
    ROSE(1),
    BOAT(10),
    CAR(11);

    private final int value;

    EGiftId(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
