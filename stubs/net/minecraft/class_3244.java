// Stand-in for Minecraft's server play network handler (intermediary class_3244): one player's connection.
// The host calls these methods as the player's packets and disconnection arrive; mixins add to them.
package net.minecraft;

public class class_3244 {
    public class_3222 field_14140;

    public class_3244(class_3222 player) {
        field_14140 = player;
    }

    public void onCommandExecution(class_7472 packet) {
    }

    public void onChatCommandSigned(class_9449 packet) {
    }

    public void onDisconnected(class_9812 info) {
    }
}
