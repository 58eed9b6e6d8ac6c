/*
 * Names the model parts a charm uses: an anchor part, fixed and dynamic pivot parts, and lists of
 * fixed, dynamic and collision parts. The compact constructor replaces nulls with empty strings or
 * lists and stores unmodifiable list copies. from chooses between explicit parts, the named
 * standard layout and the all-empty LEGACY layout.
 */
package com.NorveLix.taczcharms.charm;

import java.util.List;

public record CharmModelLayout(String anchorPart,
                               String fixedPivotPart,
                               String dynamicPivotPart,
                               List<String> fixedParts,
                               List<String> dynamicParts,
                               List<String> collisionParts) {
    public static final String STANDARD_LAYOUT = "rod_double_ring_v1";
    public static final CharmModelLayout LEGACY =
            new CharmModelLayout("", "", "", List.of(), List.of(), List.of());
    public static final CharmModelLayout ROD_DOUBLE_RING =
            new CharmModelLayout(
                    "gun_anchor",
                    "gun_ring",
                    "charm_ring",
                    List.of("attachment", "gun_ring"),
                    List.of("charm_ring", "body"),
                    List.of());

    /**
     * After this step no component is null, so callers can test isEmpty directly. List.copyOf
     * still throws if a list contains a null element.
     */
    public CharmModelLayout {
        anchorPart = anchorPart == null ? "" : anchorPart;
        fixedPivotPart = fixedPivotPart == null ? "" : fixedPivotPart;
        dynamicPivotPart = dynamicPivotPart == null ? "" : dynamicPivotPart;
        fixedParts = fixedParts == null ? List.of() : List.copyOf(fixedParts);
        dynamicParts = dynamicParts == null ? List.of() : List.copyOf(dynamicParts);
        collisionParts = collisionParts == null ? List.of() : List.copyOf(collisionParts);
    }

    /**
     * Of the built-in layouts, only LEGACY reports false. A layout built from Parts is always
     * layered, because both of its lists hold two entries.
     */
    public boolean isLayered() {
        return !this.fixedParts.isEmpty() || !this.dynamicParts.isEmpty();
    }

    /**
     * Explicit parts win. Otherwise only the exact name rod_double_ring_v1 selects
     * ROD_DOUBLE_RING, and a null or any other name gives LEGACY.
     */
    static CharmModelLayout from(String layoutName, CharmDefinition.Parts parts) {
        if (parts != null) {
            return parts.toLayout();
        }
        if (STANDARD_LAYOUT.equals(layoutName)) {
            return ROD_DOUBLE_RING;
        }
        return LEGACY;
    }
}
