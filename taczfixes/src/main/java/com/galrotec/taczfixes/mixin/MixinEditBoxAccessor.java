/*
 * Lets other code write EditBox's private frame field through a Mixin-generated setter.
 */
package com.galrotec.taczfixes.mixin;

import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EditBox.class)
public interface MixinEditBoxAccessor {
    /**
     * The string must match the target field's name in EditBox.
     */
    @Accessor("frame")
    void taczfixes$setFrame(int frame);
}
