package com.braranor.pixy.common.widgets.gift.fullscreen;

import android.widget.LinearLayout;

import com.braranor.pixy.common.widgets.gift.normal.GiftModel;
import com.braranor.pixy.common.widgets.gift.normal.NormalGiftLayout;

/**
 * Shows the big gifts large, over the whole screen, for a few seconds.
 */
public class FullscreenGiftController {
    private final LinearLayout layout;

    public FullscreenGiftController(LinearLayout layout) {
        this.layout = layout;
    }

    public void show(GiftModel model) {
        NormalGiftLayout.showGift(layout, model).setTextSize(32);
    }
}
