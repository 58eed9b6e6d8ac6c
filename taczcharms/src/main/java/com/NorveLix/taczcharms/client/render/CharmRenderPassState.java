/*
 * Tracks one render pass at a time, counting projected cubes, and latches whether any visible pass
 * captured something. It keeps a private copy of a projection matrix. Callers begin a pass, record
 * each cube, then commit.
 */
package com.NorveLix.taczcharms.client.render;

import org.joml.Matrix4f;

public final class CharmRenderPassState {
    private final Matrix4f projectionSnapshot;

    private Pass pass = Pass.VISIBLE;
    private int projectedCubeCount;
    private boolean completeCapture;

    public CharmRenderPassState() {
        this(new Matrix4f());
    }

    public CharmRenderPassState(Matrix4f projectionSnapshot) {
        // A null argument yields an identity matrix; otherwise the input is copied, so later
        // changes to it are not seen.
        this.projectionSnapshot = projectionSnapshot == null
            ? new Matrix4f()
            : new Matrix4f(projectionSnapshot);
    }

    public void beginVisiblePass() {
        begin(Pass.VISIBLE);
    }

    public void beginSecondaryPass() {
        begin(Pass.SECONDARY);
    }

    public void beginShadowPass() {
        begin(Pass.SHADOW);
    }

    public void recordProjectedCube() {
        projectedCubeCount++;
    }

    public boolean commitPass() {
        // Example: visible pass with two recorded cubes commits true; a shadow pass with cubes
        // returns false. completeCapture is never cleared afterward.
        if (pass != Pass.VISIBLE || projectedCubeCount == 0) {
            return false;
        }

        completeCapture = true;
        return true;
    }

    public boolean hasCompleteCapture() {
        return completeCapture;
    }

    public Matrix4f projectionSnapshot() {
        // Returns a copy so callers cannot alter the snapshot.
        return new Matrix4f(projectionSnapshot);
    }

    private void begin(Pass nextPass) {
        pass = nextPass;
        projectedCubeCount = 0;
    }

    private enum Pass {
        VISIBLE,
        SECONDARY,
        SHADOW,
    }
}
