/*
 * Hands the mod menu a factory for this mod's config screen; if the config library is missing, the
 * error is logged and the parent screen is returned unchanged.
 */
package com.ixtevan.config;

import com.ixtevan.IxteVanClient;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class ModMenuIntegration implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> {
            try {
                return IxteVanConfig.createConfigScreen(parent);
            } catch (NoClassDefFoundError e) {
                IxteVanClient.getLogger().error("YACL not available for config screen", e);
                return parent;
            }
        };
    }
}
