// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.NamespacedKey;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

/** A stack of one material, with its meta and data components. */
public class ItemStack implements Cloneable {
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private final Material type;
    private int amount;
    private ItemMeta meta = new ItemMeta();
    private Map<DataComponentType<?>, Object> data = new HashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public ItemMeta getItemMeta() {
        return meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        // This stub accepts any meta and always returns true, while Bukkit returns false when the
        // meta cannot be applied to the item's material.
        this.meta = meta == null ? new ItemMeta() : meta.clone();
        return true;
    }

    public boolean hasItemMeta() {
        return !meta.isEmpty();
    }

    public <T> void setData(DataComponentType<T> type, T value) {
        data.put(type, value);
    }

    /** Same material, meta and data: the stacks may merge. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && meta.equals(other.meta) && data.equals(other.data);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta.clone();
            copy.data = new HashMap<>(data);
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    @Override
    public String toString() {
        Component name = meta.displayName();
        return type + " x" + amount + (name == null ? "" : " \"" + Server.plain(name) + "\"");
    }

    /** Type, amount, name, lore, custom model data and tags as bytes. */
    public byte[] serializeAsBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Data components added with setData and any other meta are not written, so a round
            // trip through deserializeBytes drops them, unlike Paper, which serializes the whole
            // item.
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeUTF(meta.displayName() == null ? "" : MINI_MESSAGE.serialize(meta.displayName()));
            out.writeInt(meta.lore().size());
            for (Component line : meta.lore()) {
                out.writeUTF(MINI_MESSAGE.serialize(line));
            }
            List<Float> floats = meta.getCustomModelDataComponent().getFloats();
            out.writeInt(floats.size());
            for (float value : floats) {
                out.writeFloat(value);
            }
            Map<NamespacedKey, Object> tags = meta.getPersistentDataContainer().values();
            out.writeInt(tags.size());
            for (Map.Entry<NamespacedKey, Object> tag : tags.entrySet()) {
                out.writeUTF(tag.getKey().toString());
                out.writeUTF(tag.getValue().getClass().getSimpleName());
                out.writeUTF(tag.getValue().toString());
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            ItemMeta meta = item.meta;
            String name = in.readUTF();
            meta.displayName(name.isEmpty() ? null : MINI_MESSAGE.deserialize(name));
            List<Component> lore = new ArrayList<>();
            for (int count = in.readInt(); count > 0; count--) {
                lore.add(MINI_MESSAGE.deserialize(in.readUTF()));
            }
            meta.lore(lore);
            List<Float> floats = new ArrayList<>();
            for (int count = in.readInt(); count > 0; count--) {
                floats.add(in.readFloat());
            }
            CustomModelDataComponent modelData = meta.getCustomModelDataComponent();
            modelData.setFloats(floats);
            meta.setCustomModelDataComponent(modelData);
            for (int count = in.readInt(); count > 0; count--) {
                NamespacedKey key = NamespacedKey.fromString(in.readUTF());
                String kind = in.readUTF();
                String value = in.readUTF();
                // Only Byte and Integer tags are rebuilt with their type; every other kind is read
                // back as a String, so a Long or Double tag changes type after a round trip.
                meta.getPersistentDataContainer().values().put(key, switch (kind) {
                    case "Byte" -> Byte.valueOf(value);
                    case "Integer" -> Integer.valueOf(value);
                    default -> value;
                });
            }
            return item;
        } catch (IOException exception) {
            throw new IllegalArgumentException("Not a serialized item", exception);
        }
    }
}
