// Stand-in for the SEA RTMP publisher/encoder (outside code, no served package does this): a
// publish URL of the form rtmp://host/app/stream opens it, anything else does not; the PCM it is
// handed is counted, not sent.
package net.ossrs.sea;

import android.graphics.ImageFormat;

public class b_2 {
    /** The camera preview format the encoder takes. */
    public static int g = ImageFormat.NV21;

    public String url;
    public long audioBytes;

    public int a(String host, String url, String app, String stream, String user, String pass) {
        if (url == null || !url.matches("rtmp://[^/]+/[^/]+/.+")) {
            return -1;
        }
        this.url = url;
        return 0;
    }

    public void a(byte[] pcm, int n) {
        audioBytes += n;
    }
}
