package com.braranor.pixy.biz.service.gift;

/**
 * A gift given during a call.
 */
public class GiftRecord {
}
