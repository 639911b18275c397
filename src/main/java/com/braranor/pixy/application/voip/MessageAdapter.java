package com.braranor.pixy.application.voip;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The messages of a call, a line each.
 */
public class MessageAdapter extends ArrayAdapter<String> {
    public MessageAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }
}
