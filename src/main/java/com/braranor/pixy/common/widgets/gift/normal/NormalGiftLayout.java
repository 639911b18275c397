/*
 * Shows gifts as white text lines added to a parent layout and removed three seconds later.
 * showGift is static so any layout can reuse it. addGift uses it on this layout and adds a tap
 * handler that reports the sender's uid to the GiftListener.
 */
package com.braranor.pixy.common.widgets.gift.normal;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braranor.pixy.R;
import com.braranor.pixy.common.widgets.gift.GiftListener;

/**
 * Lists the gifts as they come, each for a few seconds.
 */
public class NormalGiftLayout extends LinearLayout {
    /**
     * Each line stays for 3000 ms.
     */
    private static final long SHOW_MILLIS = 3000;

    private GiftListener giftListener;

    public NormalGiftLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGiftListener(GiftListener giftListener) {
        this.giftListener = giftListener;
    }

    public void addGift(final GiftModel model) {
        // setGiftListener must have been called before any tap, because the listener is used
        // without a null check.
        showGift(this, model).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                giftListener.onGiftClicked(model.getUid());
            }
        });
    }

    /**
     * Adds a line with the sender's name and the gift to the parent, and takes it away after a few
     * seconds.
     */
    public static TextView showGift(final ViewGroup parent, GiftModel model) {
        final TextView entry = new TextView(parent.getContext());
        // The gift_entry string receives the name, gift id and count, in that order.
        entry.setText(parent.getContext().getString(R.string.gift_entry, model.getNickName(), model.getGiftId(),
                model.getCount()));
        entry.setTextColor(Color.WHITE);
        parent.addView(entry);
        // Removal is posted on the parent, so it runs on the UI thread. If the line is already
        // gone, removeView does nothing.
        parent.postDelayed(new Runnable() {
            @Override
            public void run() {
                parent.removeView(entry);
            }
        }, SHOW_MILLIS);
        // Returned so callers can restyle the line, for example with larger text.
        return entry;
    }
}
