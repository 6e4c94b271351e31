// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Material;

public interface RecipeChoice {
    boolean test(ItemStack item);

    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(List<Material> choices) {
            if (choices.isEmpty()) throw new IllegalArgumentException("Must have at least one choice");
            this.choices = List.copyOf(choices);
        }

        public List<Material> getChoices() { return choices; }

        @Override
        public boolean test(ItemStack item) { return item != null && choices.contains(item.getType()); }
    }
}
