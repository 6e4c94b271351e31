// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit;

public enum Particle {
    ANGRY_VILLAGER, CRIT, DUST, ELECTRIC_SPARK, END_ROD, HAPPY_VILLAGER, NOTE, POOF, SMOKE, TOTEM_OF_UNDYING;

    public record DustOptions(Color color, float size) { }
}
