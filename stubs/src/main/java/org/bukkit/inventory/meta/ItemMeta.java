// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;

/** An item's name, lore, custom model data and tags. */
public final class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore = List.of();
    private List<Float> modelData = List.of();
    private PersistentDataContainer container = new PersistentDataContainer();

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    /**
     * Without lore this stub gives an empty list, where Paper gives null.
     */
    public List<Component> lore() {
        return lore;
    }

    public void lore(List<Component> lore) {
        this.lore = lore == null ? List.of() : List.copyOf(lore);
    }

    public CustomModelDataComponent getCustomModelDataComponent() {
        CustomModelDataComponent component = new CustomModelDataComponent();
        component.setFloats(modelData);
        return component;
    }

    public void setCustomModelDataComponent(CustomModelDataComponent component) {
        // Only the floats are kept, while Paper's component also carries flags, strings and
        // colours, which this stub drops.
        modelData = component.getFloats();
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    public boolean isEmpty() {
        return displayName == null && lore.isEmpty() && modelData.isEmpty() && container.isEmpty();
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.container = container.copy();
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta && Objects.equals(displayName, meta.displayName)
                && lore.equals(meta.lore) && modelData.equals(meta.modelData)
                && container.equals(meta.container);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, modelData, container);
    }
}
