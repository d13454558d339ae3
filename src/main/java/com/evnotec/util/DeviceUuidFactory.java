/*
 * Returns one UUID per install. The first call derives it and stores it in private preferences,
 * and later calls read it back; the method is synchronized so two first calls cannot store
 * different values.
 */
package com.evnotec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * DeviceUuidFactory 设备唯一标识
 *
 */
public class DeviceUuidFactory {

    private static final String PREFS_FILE = "com_evnotec_yqbsdk_device";

    private static final String PREFS_DEVICE_ID = "device_id";

    /**
     * 获取设备的UUID，首次生成后保存，之后的调用与重启后都返回同一个值
     *
     * @return 设备UUID
     */
    public static synchronized UUID getDeviceUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        if (id != null) {
            return UUID.fromString(id);
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A name-based UUID from ANDROID_ID gives the same value for the same id; without one, a
        // random UUID is used.
        UUID uuid = androidId != null ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8))
                : UUID.randomUUID();
        // commit writes synchronously before the value is returned.
        prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
        return uuid;
    }
}
