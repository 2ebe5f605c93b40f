// Stand-in for Minecraft's FoodData: the hunger bar (0-20).
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        // Clamped to 0-20 here. Minecraft's setter stores the value as given.
        this.foodLevel = Math.max(0, Math.min(20, foodLevel));
    }
}
