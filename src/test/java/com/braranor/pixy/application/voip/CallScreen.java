/*
 * Shows the call screen as the app starts it, then prints it to the console and saves it as a PNG.
 * call goes through CallHelper.startVideoCall with a peer named by -Dpeer and builds VideoActivity
 * from the intent that call fired. It clicks accept if -Daccept is set, lets one second of
 * main-looper time pass and hands the activity to show. LiveScreen also uses show, for the
 * live-stream screen.
 */
package com.braranor.pixy.application.voip;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braranor.pixy.R;
import com.braranor.pixy.biz.voip.config.VoipConfig;
import com.braranor.pixy.dao.model.UserModel;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts a call as the app does and shows the call screen (README: mvn test -Dtest=CallScreen#call).
 * Input: -Dpeer=NAME, -Dincoming=true, -Daccept=true.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class CallScreen extends VideoActivityTest {
    @Test
    public void call() throws Exception {
        UserModel peer = new UserModel(42, System.getProperty("peer", "Alice"), null);
        CallHelper.startVideoCall(RuntimeEnvironment.getApplication(), peer, Boolean.getBoolean("incoming"),
                new VoipConfig(), 0, null, 0, null, false);
        // Robolectric records the started intent instead of launching it, so the activity is built
        // from that intent here.
        Activity screen = Robolectric.buildActivity(VideoActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        if (Boolean.getBoolean("accept")) {
            screen.findViewById(R.id.btn_accept).performClick();
        }
        // One second covers accept's delayed step; VideoActivityTest sees a call connect 700 ms
        // after the click.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        show(screen, "target/call.png");
    }

    /** Prints each shown view that has an id, with its text, and saves a picture of the screen. */
    public static void show(Activity screen, String png) throws Exception {
        print(screen.findViewById(android.R.id.content));
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the picture covers the whole window
        // at the configured qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with its whole subtree, since its
        // children are never walked.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id, and the content root itself, print nothing but are still walked. A
        // TextView prints as name: text, and any other view prints just its resource entry name.
        if (view.getId() > 0 && view.getId() != android.R.id.content) {
            String name = view.getResources().getResourceEntryName(view.getId());
            System.out.println(view instanceof TextView ? name + ": " + ((TextView) view).getText() : name);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
