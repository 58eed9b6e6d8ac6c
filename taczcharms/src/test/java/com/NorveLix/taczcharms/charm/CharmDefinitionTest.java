/*
 * Parses charm definition JSON with CharmGson and then normalized(). The tests check that omitted
 * sections take shared default instances and that out-of-range render values are corrected. They
 * also check that explicit parts take precedence over a layout name, which in turn takes
 * precedence over nothing.
 */
package com.NorveLix.taczcharms.charm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.NorveLix.taczcharms.client.physics.CharmPhysicsSettings;

import java.util.List;

import org.junit.jupiter.api.Test;

class CharmDefinitionTest {
    /**
     * Every case goes through normalized(), so the assertions check values after normalisation,
     * not the raw Gson fields.
     */
    private static CharmDefinition parse(String json) {
        return CharmGson.INSTANCE.fromJson(json, CharmDefinition.class).normalized();
    }

    @Test
    void omittedSectionsAndKeysTakeTheDefaults() {
        CharmDefinition bare = parse("{\"model\": \"a:m\", \"texture\": \"a:t\"}");
        assertEquals(CharmPhysicsSettings.DEFAULT, bare.physics());
        assertSame(CharmDefinition.Render.DEFAULT, bare.render());
        assertSame(CharmModelLayout.LEGACY, bare.layout());

        CharmDefinition partial = parse("{\"physics\": {\"mass\": 2}}");
        // Only mass is given, so the other five settings are expected to keep their default
        // values.
        assertEquals(new CharmPhysicsSettings(2.0F, 0.18F, 0.16F, 0.92F, 6, 1.0F), partial.physics());
    }

    @Test
    void renderValuesAreNormalised() {
        CharmDefinition.Render render = parse("{\"render\": {\"scale\": [2], \"tint\": [0.5, 0.5, 0.5, 9],"
                + " \"forward_axis\": [0, 3, 4], \"anchor_clearance_pixels\": -1}}").render();
        // A one-element scale is padded with 1.0 to three values. A four-element tint keeps its
        // first three, and an omitted rotation becomes zeros.
        assertArrayEquals(new float[] {2.0F, 1.0F, 1.0F}, render.scale());
        assertArrayEquals(new float[] {0.5F, 0.5F, 0.5F}, render.tint());
        assertArrayEquals(new float[] {0.0F, 0.0F, 0.0F}, render.rotation());
        // [0, 3, 4] has length 5, so it is scaled to unit length (0, 0.6, 0.8). The negative
        // clearance is raised to 0.
        assertArrayEquals(new float[] {0.0F, 0.6F, 0.8F}, render.forwardAxis(), 1.0E-6F);
        assertEquals(0.0F, render.anchorClearancePixels());

        // The constructor normalises too. A NaN scale becomes all ones, a zero-length axis falls
        // back to +z, and an infinite clearance becomes 0.32.
        CharmDefinition.Render degenerate = new CharmDefinition.Render(new float[] {Float.NaN}, null, null, null,
                new float[] {0.0F, 0.0F, 0.0F}, Float.POSITIVE_INFINITY);
        assertArrayEquals(new float[] {1.0F, 1.0F, 1.0F}, degenerate.scale());
        assertArrayEquals(new float[] {0.0F, 0.0F, 1.0F}, degenerate.forwardAxis());
        assertEquals(0.32F, degenerate.anchorClearancePixels());
    }

    @Test
    void explicitPartsWinOverTheLayoutNameWhichWinsOverNothing() {
        // The given parts are merged with the named layout, so the result equals a newly built
        // layout rather than the shared ROD_DOUBLE_RING instance.
        CharmModelLayout parts = parse("{\"layout\": \"rod_double_ring_v1\", \"parts\": {\"body\": \"weight\","
                + " \"fixed_ring\": \"hook\", \"collision\": [\"weight\"]}}").layout();
        assertEquals(new CharmModelLayout("gun_anchor", "hook", "charm_ring", List.of("attachment", "hook"),
                List.of("charm_ring", "weight"), List.of("weight")), parts);
        assertSame(CharmModelLayout.ROD_DOUBLE_RING, parse("{\"layout\": \"rod_double_ring_v1\"}").layout());
        // A layout name that is not recognised falls back to LEGACY, the same result as giving no
        // layout.
        assertSame(CharmModelLayout.LEGACY, parse("{\"layout\": \"rod_single_ring\"}").layout());
    }
}
