// Stand-in for Fabric API's play connection events: only the join event that BeldeVo listens to.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3244;

public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>(listeners -> (handler, sender, server) ->
            listeners.forEach(listener -> listener.onJoin(handler, sender, server)));

    public interface Join {
        void onJoin(class_3244 handler, Object sender, Object server);
    }
}
