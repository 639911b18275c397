/*
 * Keeps one process-wide map from user id to the latest UserModel seen. Every caller shares it
 * through the static methods.
 */
package com.braranor.pixy.application.cache;

import com.braranor.pixy.dao.model.UserModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The users the app knows, by uid.
 */
public class UserModelCache {
    /**
     * A concurrent map, so puts and gets can come from different threads. It rejects null keys and
     * values.
     */
    private static final Map<Long, UserModel> users = new ConcurrentHashMap<>();

    public static UserModel getUser(long uid) {
        return users.get(uid);
    }

    public static void putUser(UserModel user) {
        // A second put for the same id replaces the earlier model.
        users.put(user.getUserId(), user);
    }
}
