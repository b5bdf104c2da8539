/*
 * Holds integer resource identifiers as constants; DefaultConfigLoader passes is_tablet to
 * Resources.getBoolean to pick the tablet variant of its asset.
 */
package com.lorrafen.config;

public final class AppResources {
    public static final class Ids {
        public static final int abc_action_bar_embed_tabs = 0x7f050000;
        public static final int abc_allow_stacked_button_bar = 0x7f050001;
        public static final int abc_config_actionMenuItemAllCaps = 0x7f050002;
        public static final int is_tablet = 0x7f050005;
    }
}
