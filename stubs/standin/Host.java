// Stand-in for the host's running server, loaded through Server's class loader with the mods: calls the mods'
// server entrypoints, then takes players' actions from standard input, one a line, until the input ends:
//   join NAME IP | chat NAME TEXT | command NAME COMMAND | signed NAME COMMAND | leave NAME REASON
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_7471;
import net.minecraft.class_7472;
import net.minecraft.class_9449;
import net.minecraft.class_9812;

public class Host {
    public static void run(List<String> entrypoints) throws Exception {
        for (String entrypoint : entrypoints) {
            ((DedicatedServerModInitializer) Class.forName(entrypoint).getConstructor().newInstance()).onInitializeServer();
        }
        Map<String, class_3244> handlers = new HashMap<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split(" ", 3);
            if (words.length < 2) continue;
            String rest = words.length > 2 ? words[2] : "";
            if (words[0].equals("join")) handlers.put(words[1], connect(words[1], rest));
            class_3244 handler = handlers.computeIfAbsent(words[1], name -> connect(name, null));
            switch (words[0]) {
                case "join" -> ServerPlayConnectionEvents.JOIN.invoker().onJoin(handler, null, null);
                case "chat" -> ServerMessageEvents.CHAT_MESSAGE.invoker().onChatMessage(new class_7471(() -> rest), handler.field_14140, null);
                case "command" -> handler.onCommandExecution(new class_7472(rest));
                case "signed" -> handler.onChatCommandSigned(new class_9449(rest));
                case "leave" -> handlers.remove(words[1]).onDisconnected(new class_9812(() -> rest));
                default -> System.err.println("Unknown action: " + line);
            }
        }
    }

    private static class_3244 connect(String name, String ip) {
        return new class_3244(new class_3222(() -> name, ip, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8))));
    }
}
