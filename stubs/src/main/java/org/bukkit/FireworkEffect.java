// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit;

import java.util.List;

public record FireworkEffect(Type type, List<Color> colors, List<Color> fades, boolean flicker, boolean trail) {

    public enum Type { BALL, BALL_LARGE, STAR }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private Type type = Type.BALL;
        private List<Color> colors = List.of();
        private List<Color> fades = List.of();
        private boolean flicker;
        private boolean trail;

        public Builder with(Type type) { this.type = type; return this; }

        /**
         * This stub replaces earlier colours, where Bukkit's builder adds to them.
         */
        public Builder withColor(Color... colors) { this.colors = List.of(colors); return this; }

        public Builder withFade(Color... colors) { this.fades = List.of(colors); return this; }

        public Builder flicker(boolean flicker) { this.flicker = flicker; return this; }

        public Builder trail(boolean trail) { this.trail = trail; return this; }

        /**
         * This stub builds with no colours, where Bukkit throws IllegalStateException.
         */
        public FireworkEffect build() { return new FireworkEffect(type, colors, fades, flicker, trail); }
    }
}
