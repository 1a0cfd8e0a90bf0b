// Stand-in for Minecraft's signed command packet (intermediary class_9449): the command.
package net.minecraft;

public record class_9449(String comp_2532) {
}
