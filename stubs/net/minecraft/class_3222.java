// Stand-in for Minecraft's server player (intermediary class_3222): its name, IP and UUID.
package net.minecraft;

import java.util.UUID;

public record class_3222(class_2561 method_5477, String method_14209, UUID method_5667) {
}
