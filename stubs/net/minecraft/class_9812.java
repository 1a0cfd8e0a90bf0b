// Stand-in for Minecraft's disconnection info (intermediary class_9812): the reason.
package net.minecraft;

public record class_9812(class_2561 comp_2853) {
}
