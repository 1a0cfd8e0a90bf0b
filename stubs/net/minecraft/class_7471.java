// Stand-in for Minecraft's signed chat message (intermediary class_7471): its text.
package net.minecraft;

public record class_7471(class_2561 method_46291) {
}
