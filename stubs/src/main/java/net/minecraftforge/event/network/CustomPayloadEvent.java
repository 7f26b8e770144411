// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraftforge.event.network;

import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerPlayer;

public class CustomPayloadEvent extends net.minecraftforge.eventbus.api.Event {
    /** What a message handler is told about one received message. */
    public static class Context {
        private final ServerPlayer sender;
        private final Executor mainThread;
        private boolean packetHandled;

        /**
         * The sender is the player that sent a server-bound message, null for a client-bound one;
         * work is queued on the receiving side's main thread.
         */
        public Context(ServerPlayer sender, Executor mainThread) {
            this.sender = sender;
            this.mainThread = mainThread;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        public void enqueueWork(Runnable work) {
            mainThread.execute(work);
        }

        public void setPacketHandled(boolean handled) {
            this.packetHandled = handled;
        }
    }
}
