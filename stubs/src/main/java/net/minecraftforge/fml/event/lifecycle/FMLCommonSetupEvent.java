// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraftforge.fml.event.lifecycle;

/** Posted on the mod bus once, on both sides, after registration. */
public class FMLCommonSetupEvent extends net.minecraftforge.eventbus.api.Event {
    /** Runs the work on the main thread; the stand-in host posts setup events there, so it runs now. */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
