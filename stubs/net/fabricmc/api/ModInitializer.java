// Stand-in for the Fabric loader's ModInitializer (not Fabric's code): the
// entry point that the host calls once when it loads the mod.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
