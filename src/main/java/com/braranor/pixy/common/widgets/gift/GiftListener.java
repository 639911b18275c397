/*
 * Callback for a tap on a shown gift, given the sender's user id.
 */
package com.braranor.pixy.common.widgets.gift;

public interface GiftListener {
    void onGiftClicked(long id);
}
