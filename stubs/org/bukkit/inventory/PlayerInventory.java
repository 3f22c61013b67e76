// Stand-in for Paper's PlayerInventory: 36 storage slots, then 4 armor, then the off hand.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[41];

    public ItemStack[] getContents() { return slots.clone(); }
    public ItemStack[] getArmorContents() { return Arrays.copyOfRange(slots, 36, 40); }
    public ItemStack[] getExtraContents() { return Arrays.copyOfRange(slots, 40, 41); }

    public void setContents(ItemStack[] items) {
        clear();
        System.arraycopy(items, 0, slots, 0, items.length);
    }

    public void setArmorContents(ItemStack[] items) { System.arraycopy(items, 0, slots, 36, items.length); }
    public void setExtraContents(ItemStack[] items) { System.arraycopy(items, 0, slots, 40, items.length); }
    public void clear() { Arrays.fill(slots, null); }

    /** Puts the item into the first empty storage slot. */
    public void addItem(ItemStack item) {
        // Unlike Paper, nothing stacks onto matching items and no leftover map is returned; when
        // storage is full, the item is silently dropped.
        for (int i = 0; i < 36; i++) {
            if (slots[i] == null) {
                slots[i] = item;
                return;
            }
        }
    }

    @Override
    public String toString() {
        String items = Arrays.stream(slots).filter(Objects::nonNull).map(ItemStack::toString).collect(Collectors.joining(", "));
        return items.isEmpty() ? "empty" : items;
    }
}
