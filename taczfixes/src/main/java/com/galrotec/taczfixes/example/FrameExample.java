package com.galrotec.taczfixes.example;

import java.lang.reflect.Field;

import com.galrotec.taczfixes.mixin.MixinEditBoxAccessor;

import net.minecraft.client.gui.components.EditBox;

import standin.launch.Launcher;

/**
 * The accessor in use: run through the launcher, so Mixin has applied it to EditBox.
 */
public final class FrameExample {
    private FrameExample() {
    }

    public static void main(String[] args) throws Exception {
        Launcher.boot().loadClass(FrameExample.class.getName()).getMethod("run", int[].class)
                .invoke(null, (Object) new int[] {3, 42});
    }

    /** Sets each value through the accessor, prints and returns the field as read back. */
    public static int[] run(int... values) throws ReflectiveOperationException {
        EditBox box = new EditBox();
        Field frame = EditBox.class.getDeclaredField("frame");
        frame.setAccessible(true);
        int[] read = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            ((MixinEditBoxAccessor) box).taczfixes$setFrame(values[i]);
            read[i] = frame.getInt(box);
            System.out.println("frame = " + read[i]);
        }
        return read;
    }
}
