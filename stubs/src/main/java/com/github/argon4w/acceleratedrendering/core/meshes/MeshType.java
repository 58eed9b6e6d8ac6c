// Stand-in for Accelerated Rendering's MeshType: how meshes are built.
package com.github.argon4w.acceleratedrendering.core.meshes;

public enum MeshType {
    CLIENT;

    public IMesh.Builder getBuilder() {
        throw new UnsupportedOperationException("no accelerated buffers in the stand-in host");
    }
}
