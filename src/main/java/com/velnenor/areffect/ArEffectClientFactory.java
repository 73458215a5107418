/*
 * Each createClient call builds a new ReflectiveEffectClient, repeating its package lookup.
 */
package com.velnenor.areffect;

public final class ArEffectClientFactory {
    private ArEffectClientFactory() {}

    public static ArEffectClient createClient(ArEffectClient.InitParam initParam) {
        return new ReflectiveEffectClient(initParam);
    }
}
