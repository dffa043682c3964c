package com.prirebex.auto.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.stardust.app.GlobalAppContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The app's one key-value store. Beans are kept as Base64 of their Java serialization.
 */
public class BaseSharePreference {
    public static BaseSharePreference mInstance;
    private final SharedPreferences sp;

    private BaseSharePreference(Context context) {
        sp = context.getSharedPreferences("base_share_preference", Context.MODE_PRIVATE);
    }

    public static synchronized BaseSharePreference getSpObject() {
        if (mInstance == null) {
            mInstance = new BaseSharePreference(GlobalAppContext.get());
        }
        return mInstance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void putBean(String key, Serializable bean) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(bean);
            out.close();
            sp.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored bean, or null when there is none or it can't be read.
     */
    public Object getBean(String key) {
        String value = sp.getString(key, null);
        if (value == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)));
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
