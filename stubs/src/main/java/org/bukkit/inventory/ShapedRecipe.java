// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public final class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final Map<Character, RecipeChoice> ingredients = new HashMap<>();
    private String[] rows = new String[0];

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public NamespacedKey getKey() { return key; }

    @Override
    public ItemStack getResult() { return result.clone(); }

    public ShapedRecipe shape(String... shape) {
        rows = shape.clone();
        return this;
    }

    public ShapedRecipe setIngredient(char symbol, Material material) {
        return setIngredient(symbol, new RecipeChoice.MaterialChoice(List.of(material)));
    }

    public ShapedRecipe setIngredient(char symbol, RecipeChoice choice) {
        ingredients.put(symbol, choice);
        return this;
    }

    /** Whether a 3 x 3 grid, row by row, matches the shape; a space or a missing row is an empty slot. */
    public boolean matches(ItemStack[] grid) {
        for (int i = 0; i < 9; i++) {
            String row = i / 3 < rows.length ? rows[i / 3] : "";
            char symbol = i % 3 < row.length() ? row.charAt(i % 3) : ' ';
            RecipeChoice choice = ingredients.get(symbol);
            if (choice == null ? grid[i] != null : !choice.test(grid[i])) return false;
        }
        return true;
    }
}
