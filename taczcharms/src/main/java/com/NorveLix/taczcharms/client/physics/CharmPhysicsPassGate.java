/*
 * Admits at most one non-shadow pass until reset is called; shadow passes are always refused and
 * do not consume the gate.
 */
package com.NorveLix.taczcharms.client.physics;

public final class CharmPhysicsPassGate {
    private boolean entered;

    public boolean tryEnter(boolean shadowPass) {
        if (shadowPass || this.entered) {
            return false;
        }
        this.entered = true;
        return true;
    }

    public void reset() {
        this.entered = false;
    }
}
