/*
 * Classifies a bone name as ignored when, after lowercasing and turning hyphens into underscores,
 * it contains a hand token, or a division token without a _mount suffix.
 */
package com.NorveLix.taczcharms.charm;

import java.util.Locale;
import java.util.regex.Pattern;

public final class CharmAnchorRules {
    private static final Pattern HAND_BONE =
            Pattern.compile("(?:^|_)(?:left_?hand|right_?hand|hand)(?:_|$)");
    private static final Pattern DIVISION_BONE =
            Pattern.compile("(?:^|_)division(?:_|$)");

    private CharmAnchorRules() {
    }

    /**
     * For example, "Left-Hand" becomes left_hand and is ignored, and "division_mount" is not
     * ignored. Null or blank names return false.
     */
    public static boolean isIgnoredBone(String boneName) {
        if (boneName == null || boneName.isBlank()) {
            return false;
        }
        String normalized = boneName.toLowerCase(Locale.ROOT).replace('-', '_');
        return HAND_BONE.matcher(normalized).find()
                || DIVISION_BONE.matcher(normalized).find() && !normalized.endsWith("_mount");
    }
}
