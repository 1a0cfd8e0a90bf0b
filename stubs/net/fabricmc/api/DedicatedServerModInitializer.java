// Stand-in for Fabric Loader's server entrypoint type: the host calls it once the mod is loaded.
package net.fabricmc.api;

public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
