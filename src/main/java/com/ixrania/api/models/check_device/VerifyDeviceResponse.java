/*
 * Holds the device-check answer. When the JSON has no user_exist key, Gson leaves the field at
 * false, so a missing key reads as no user.
 */
package com.ixrania.api.models.check_device;

import com.google.gson.annotations.SerializedName;

/**
 * The content API's answer to a device check, read with Gson from {"user_exist": true}.
 */
public class VerifyDeviceResponse {

    @SerializedName("user_exist")
    private boolean userExist;

    /**
     * Whether the device already belongs to a registered user.
     */
    public boolean isUserExist() {
        return userExist;
    }
}
