/*
 * Gives this install a stable device id. The first construction generates a random UUID and stores
 * it; later ones read it back. The id can be exported as 16 bytes.
 */
package com.jalsavel.business.splash;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * This install's device id: a random UUID made once and kept in prefs "device_id".
 */
public class DeviceUuidFactory {
    private final UUID uuid;

    public DeviceUuidFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        // Only the first run generates an id, so it stays fixed until the app's data is cleared.
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before any later construction reads
            // it.
            prefs.edit().putString("device_id", id).commit();
        }
        uuid = UUID.fromString(id);
    }

    /**
     * The UUID as 16 bytes, most significant first.
     */
    public byte[] getDeviceUuidByte() {
        // ByteBuffer is big-endian by default, so the bytes come out in the same order as the
        // UUID's hex text.
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
    }
}
