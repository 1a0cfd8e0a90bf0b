// Stand-in for Minecraft's command packet (intermediary class_7472): the command.
package net.minecraft;

public record class_7472(String comp_808) {
}
