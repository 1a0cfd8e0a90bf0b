/*
 * Hooks three methods of class_3244 at their start, before their own code runs, and passes the
 * handler's field_14140 player to PlayerEvents. Both command packet types go to onPlayerCommand
 * with a value read from the packet. Disconnects go to onPlayerLeave with a reason string. Each
 * hook skips the call when field_14140 is null, and none cancels the original method.
 */
package com.beldevo.mixin;

import com.beldevo.events.PlayerEvents;

import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_7472;
import net.minecraft.class_9449;
import net.minecraft.class_9812;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public class NetworkHandlerMixin {
    
    /**
     * Shadow binds this field to the target's field of the same name, so hooks read the handler's
     * current player.
     */
    @Shadow
    public class_3222 field_14140;
    
    /**
     * Intercept command execution
     */
    @Inject(
        method = "onCommandExecution",
        at = @At("HEAD")
    )
    private void onCommandExecutionHook(class_7472 packet, CallbackInfo ci) {
        // At HEAD the event fires before the command is handled.
        if (field_14140 != null) {
            PlayerEvents.onPlayerCommand(field_14140, packet.comp_808());
        }
    }
    
    /**
     * Intercept signed chat command
     */
    @Inject(
        method = "onChatCommandSigned",
        at = @At("HEAD")
    )
    private void onChatCommandSignedHook(class_9449 packet, CallbackInfo ci) {
        if (field_14140 != null) {
            PlayerEvents.onPlayerCommand(field_14140, packet.comp_2532());
        }
    }
    
    /**
     * Intercept player disconnect
     */
    @Inject(
        method = "onDisconnected",
        at = @At("HEAD")
    )
    private void onDisconnectHook(class_9812 info, CallbackInfo ci) {
        if (field_14140 != null) {
            // getString() turns the comp_2853() value into the plain string that onPlayerLeave
            // takes.
            String reason = info.comp_2853().getString();
            PlayerEvents.onPlayerLeave(field_14140, reason);
        }
    }
}
