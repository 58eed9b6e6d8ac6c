// Stand-in for Minecraft's Entity: only the view rotation the mod reads.
package net.minecraft.world.entity;

public class Entity {
    /** yRot, xRot in degrees. */
    public float f_19857_;
    public float f_19858_;

    /** getViewYRot. */
    public float m_5675_(float partialTick) {
        return f_19857_;
    }

    /** getViewXRot. */
    public float m_5686_(float partialTick) {
        return f_19858_;
    }
}
