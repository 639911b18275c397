/*
 * Builds a list dialog of every EGiftId, in declaration order and labelled by constant name. When
 * one is picked, its numeric value is sent through the call screen's sendGift.
 */
package com.braranor.pixy.application.voip;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.braranor.pixy.R;
import com.braranor.pixy.app.gift.proto.EGiftId;

/**
 * Offers the gifts; the one picked is sent through the call screen.
 */
public class SendGiftDialog extends AlertDialog.Builder {
    public SendGiftDialog(final VideoActivity activity) {
        super(activity);
        // Kept final, so the click handler can map the row index back to the same array.
        final EGiftId[] gifts = EGiftId.values();
        String[] names = new String[gifts.length];
        for (int i = 0; i < gifts.length; i++) {
            names[i] = gifts[i].name();
        }
        setTitle(R.string.gift);
        setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the row index, and it matches the index in gifts. Picking the second
                // row sends BOAT, whose value is 10.
                activity.sendGift(gifts[which].getValue());
            }
        });
    }
}
