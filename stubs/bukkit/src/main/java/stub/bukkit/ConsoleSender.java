// Stand-in for the Minecraft server: the console, which holds every permission.
package stub.bukkit;

import org.bukkit.command.CommandSender;

public class ConsoleSender implements CommandSender {
    @Override
    public void sendMessage(String message) {
        System.out.println("[CONSOLE] " + StubPlayer.plain(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
