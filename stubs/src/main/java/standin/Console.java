// Stand-in for the Minecraft server (not the real server): its console, which starts the server in a
// folder, loads the plugin and reads one player or world action a line from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;

public final class Console {
    static final String USAGE = "usage: join|quit|give|hold|sneak|gamemode|perm|cmd|tab|craft|place|setblock|use|useentity"
            + "|click|close|break|explode|burn|piston|hopper|enderman|damage|lightning|tick|wait|show|inv|entities|block"
            + "|effects|stop, with the arguments the README lists";

    private final StandInServer server;

    private Console(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "run"), System.out::println);
        server.start();
        Console console = new Console(server);
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (echo) System.out.println("> " + line);
            if (line.trim().equals("stop")) break;
            try {
                console.run(line.trim().split(" +"), line);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                System.out.println("? " + (e.getMessage() == null || e instanceof IndexOutOfBoundsException
                        ? "missing argument" : e.getMessage()) + "; " + USAGE);
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        server.stop();
        System.out.println("Server stopped.");
    }

    private void run(String[] a, String line) throws InterruptedException {
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "join" -> server.join(a[1], a.length > 2 && a[2].equals("op"));
            case "quit" -> server.quit(a[1]);
            case "give" -> {
                int left = server.give(a[1], material(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1);
                if (left > 0) System.out.println(left + " did not fit");
            }
            case "hold" -> server.player(a[1]).getInventory().setHeldItemSlot(range(a[2], 0, 8));
            case "sneak" -> server.player(a[1]).setSneaking(onOff(a[2]));
            case "gamemode" -> server.player(a[1]).setGameMode(GameMode.valueOf(a[2].toUpperCase(Locale.ROOT)));
            case "perm" -> server.player(a[1]).setPermission(a[2], onOff(a[3]));
            case "cmd" -> server.command(a[1], rest(line, 2));
            case "tab" -> System.out.println(server.tab(a[1], rest(line, 2)));
            case "craft" -> {
                Material[] grid = new Material[9];
                for (int row = 0; row < 3; row++) {
                    String[] cells = a[2 + row].split(",");
                    for (int col = 0; col < 3; col++) {
                        Material m = material(cells[col]);
                        grid[row * 3 + col] = m == Material.AIR ? null : m;
                    }
                }
                var result = server.craft(a[1], grid);
                System.out.println(result == null ? "no recipe" : "crafted " + StandInServer.describe(result));
            }
            case "place" -> System.out.println(server.place(a[1], num(a[2]), num(a[3]), num(a[4]),
                    a.length > 5 ? BlockFace.valueOf(a[5].toUpperCase(Locale.ROOT)) : BlockFace.NORTH)
                    ? "placed" : "place was refused");
            case "setblock" -> server.world().getBlockAt(num(a[1]), num(a[2]), num(a[3])).setType(material(a[4]));
            case "use" -> server.use(a[1], num(a[2]), num(a[3]), num(a[4]));
            case "useentity" -> server.useEntity(a[1], num(a[2]));
            case "click" -> {
                if (a.length > 3 && a[3].equals("double")) server.doubleClick(a[1], num(a[2]));
                else server.click(a[1], num(a[2]), a.length > 3 && a[3].equals("right"));
            }
            case "close" -> server.player(a[1]).closeInventory();
            case "break" -> System.out.println(server.breakBlock(a[1], num(a[2]), num(a[3]), num(a[4]))
                    ? "broken" : "break was refused");
            case "explode" -> System.out.println(server.explode(num(a[1]), num(a[2]), num(a[3])) + " blocks destroyed");
            case "burn" -> went(server.burn(num(a[1]), num(a[2]), num(a[3])));
            case "piston" -> went(server.piston(num(a[1]), num(a[2]), num(a[3])));
            case "hopper" -> went(server.hopper(num(a[1]), num(a[2]), num(a[3])));
            case "enderman" -> went(server.enderman(num(a[1]), num(a[2]), num(a[3])));
            case "damage" -> went(server.damage(num(a[1]), a.length > 2 && a[2].equals("firework")));
            case "lightning" -> went(server.lightning(num(a[1])));
            // Scheduled plugin tasks run only when tick or wait advances the clock, unlike a
            // running server, which ticks twenty times a second by itself.
            case "tick" -> server.tick(a.length > 1 ? range(a[1], 1, 1_000_000) : 1);
            case "wait" -> server.waitSeconds(range(a[1], 1, 3600));
            case "show" -> print(server.show(a[1]));
            case "inv" -> print(server.slots(server.player(a[1]).getInventory()));
            case "entities" -> print(server.entities());
            case "block" -> print(server.block(num(a[1]), num(a[2]), num(a[3])));
            case "effects" -> server.setEffects(onOff(a[1]));
            default -> throw new IllegalArgumentException("unknown action " + a[0]);
        }
    }

    private static String rest(String line, int words) {
        return line.stripLeading().split(" +", words + 1)[words];
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("unknown material " + name);
        return m;
    }

    private static int num(String text) { return Integer.parseInt(text); }

    private static int range(String text, int min, int max) {
        int n = num(text);
        if (n < min || n > max) throw new IllegalArgumentException(text + " is not within " + min + ".." + max);
        return n;
    }

    private static boolean onOff(String text) {
        if (!text.equals("on") && !text.equals("off")) throw new IllegalArgumentException("say on or off");
        return text.equals("on");
    }

    private static void went(boolean through) { System.out.println(through ? "went through" : "was cancelled"); }

    private static void print(List<String> lines) { lines.forEach(System.out::println); }
}
