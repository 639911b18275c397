/*
 * An ImageView that downloads and decodes an image from a URL on a background thread, then sets it
 * on the UI thread.
 */
package com.braranor.pixy.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.azus.android.util.AZusLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class PixyImageView extends ImageView {
    public PixyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads the image at the URL off the UI thread and shows it.
     */
    public void loadImage(final String url) {
        // A new thread for each call. If two loads overlap, whichever finishes last sets the
        // image.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    // decodeStream returns null for data it cannot decode, and the image is then
                    // cleared.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // The bitmap is handed to the UI thread, because views may be touched only
                    // there.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    // A failure is only logged, and the current image stays.
                    AZusLog.e("PixyImageView", "load " + url + " failed: " + e);
                }
            }
        }).start();
    }
}
