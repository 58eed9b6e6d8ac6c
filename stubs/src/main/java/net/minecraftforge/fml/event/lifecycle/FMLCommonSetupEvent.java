// Stand-in for Forge's FMLCommonSetupEvent: work queued here runs after the setup stage.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
    private final List<Runnable> queued = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        queued.add(() -> {
            work.run();
            future.complete(null);
        });
        return future;
    }

    /** Called by the host after the event has reached every listener. */
    public void runQueuedWork() {
        queued.forEach(Runnable::run);
        queued.clear();
    }
}
