/*
 * Loads an example class through the booted launcher, calls its static run with the array {7, -2},
 * and checks that the returned int array matches.
 */
package com.galrotec.taczfixes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

import standin.launch.Launcher;

class MixinEditBoxAccessorTest {
    @Test
    void setFrameWritesTheField() throws Exception {
        Class<?> example = Launcher.boot().loadClass("com.galrotec.taczfixes.example.FrameExample");
        // The Object cast makes invoke take the int array as run's only argument instead of as its
        // varargs array.
        Object read = example.getMethod("run", int[].class).invoke(null, (Object) new int[] {7, -2});
        assertArrayEquals(new int[] {7, -2}, (int[]) read);
    }
}
