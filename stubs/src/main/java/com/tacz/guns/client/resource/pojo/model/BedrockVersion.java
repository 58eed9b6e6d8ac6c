// Stand-in for the gun mod's BedrockVersion: the geometry format a file is written in.
package com.tacz.guns.client.resource.pojo.model;

public enum BedrockVersion {
    LEGACY,
    NEW;

    /** Format 1.12.0 and later is the new format. */
    public static boolean isNewVersion(BedrockModelPOJO pojo) {
        if (pojo == null || pojo.formatVersion == null) {
            return false;
        }
        String[] parts = pojo.formatVersion.split("\\.");
        int[] minimum = {1, 12, 0};
        for (int i = 0; i < minimum.length; i++) {
            int value = i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
            if (value != minimum[i]) {
                return value > minimum[i];
            }
        }
        return true;
    }
}
