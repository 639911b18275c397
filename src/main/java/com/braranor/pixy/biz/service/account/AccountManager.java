package com.braranor.pixy.biz.service.account;

import com.braranor.pixy.application.cache.UserModelCache;
import com.braranor.pixy.dao.model.UserModel;

/**
 * The signed-in user. Sign-in is not part of this code: setCurrentUser stands in for it and sets
 * the user as sign-in would.
 */
public class AccountManager {
    private static UserModel currentUser;

    public static UserModel getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(UserModel user) {
        currentUser = user;
        UserModelCache.putUser(user);
    }
}
