// Stand-in for Minecraft's Registry (not the game's code): identifiers mapped
// to the blocks or items registered under them.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A class in this stub; in Minecraft, Registry is an interface.
 */
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        if (!key.registry().equals(registry.key.location())) {
            throw new IllegalArgumentException(key.location() + " is not a key of " + registry.key.location());
        }
        if (registry.entries.putIfAbsent(key.location(), value) != null) {
            throw new IllegalStateException("Duplicate registration of " + key.location());
        }
        return value;
    }

    public T get(ResourceLocation id) {
        return entries.get(id);
    }
}
