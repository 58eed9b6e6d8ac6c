// Stand-in for Accelerated Rendering's IMeshCollector: gathers vertices for a mesh.
package com.github.argon4w.acceleratedrendering.core.meshes.collectors;

public interface IMeshCollector {
    void flush();
}
