package com.braranor.pixy.biz.service;

import com.azus.android.util.AZusLog;
import com.braranor.pixy.biz.service.gift.GiftService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reaches the app's server, whose base URL is the setting pixy.server (a system property).
 */
public class ServiceManager {
    public interface ResponseListener {
        void onResponse(String body);
    }

    private static final String TAG = "ServiceManager";
    private static final ServiceManager instance = new ServiceManager();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final GiftService giftService = new GiftService();

    public static ServiceManager getInstance() {
        return instance;
    }

    public GiftService getGiftService() {
        return giftService;
    }

    /**
     * Sends the path, with its query, to the server off the UI thread. The listener, if any, gets
     * the first line of the answer, or null when there is none.
     */
    public void request(final String path, final ResponseListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String body = null;
                try (BufferedReader in = new BufferedReader(new InputStreamReader(
                        new URL(System.getProperty("pixy.server", "http://localhost:8090") + path).openStream()))) {
                    body = in.readLine();
                } catch (IOException e) {
                    AZusLog.e(TAG, "request " + path + " failed: " + e);
                }
                if (listener != null) {
                    listener.onResponse(body);
                }
            }
        });
    }
}
