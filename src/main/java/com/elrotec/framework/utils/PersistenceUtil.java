/*
 * Hands out named key-to-string stores backed by Android SharedPreferences; init must receive the
 * Application first, otherwise getStore logs and returns null. Each store reopens its preferences
 * file in private mode on every call, so stores with the same name share data.
 */
package com.elrotec.framework.utils;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import com.elrotec.framework.plugable.Logger;
import com.elrotec.framework.versionsafe.AvailableAfterVersion;

@AvailableAfterVersion("0.9.0")
public class PersistenceUtil {
    private static final String TAG = "PersistenceUtil";
    private static Application application;
    private static class SharedPreferenceStore implements IStore {
        private String storeName;
        private Application application;
        SharedPreferenceStore(Application app, String name) {
            this.storeName = name;
            application = app;
        }

        @Override
        public void save(String key, String value) {
            SharedPreferences mySharedPreferences = application.getSharedPreferences(storeName,
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            editor.putString(key, value);
            // commit writes synchronously, so the value is persisted when save returns.
            editor.commit();
        }

        @Override
        public String get(String key) {
            SharedPreferences sharedPreferences = application.getSharedPreferences(storeName,
                    Activity.MODE_PRIVATE);
            // A key that was never saved reads back as an empty string.
            return sharedPreferences.getString(key, "");
        }
    }

    public interface IStore {
        void save(String key, String value);
        String get(String key);
    }

    public static void init(Application app) {
        application = app;
    }

    /**
     * Creates a new store object per call; nothing is cached.
     */
    public static IStore getStore(String storeName) {
        if (application == null) {
            Logger.v(TAG, "Tools is not init yet.");
            return null;
        }

        return new SharedPreferenceStore(application, storeName);
    }
}
