/*
 * Builds the default SymbolThemeConfig for a symbol state under one of six named themes. Each
 * theme pairs a base map, shared by all light or all dark themes, with a neutral palette map that
 * differs between the plain, warm and cool variants. createBaseTheme resolves the theme name to a
 * SymbolThemePalette, maps the state to one of six builders, and each builder picks colors by key
 * from the two maps, using different keys for light and dark themes. The returned config is named
 * after the theme string, not the state.
 */
package com.garvozo.perspective.common.config.symbols.util;

import com.garvozo.perspective.common.config.symbols.SymbolStates;
import com.garvozo.perspective.common.config.symbols.SymbolThemeConfig;

import java.awt.Color;
import java.util.Map;
import java.util.stream.Stream;

public class SymbolPaletteUtil {
    /**
     * Keys are CSS custom-property names; the maps below are indexed by these constants.
     */
    public static final String INFO = "--info";
    public static final String WHITE = "--white";
    public static final String BLACK = "--black";
    public static final String RUNNING = "--running";
    public static final String STOPPED = "--stopped";
    public static final String NEUTRAL_20 = "--neutral-20";
    public static final String NEUTRAL_40 = "--neutral-40";
    public static final String NEUTRAL_50 = "--neutral-50";
    public static final String NEUTRAL_70 = "--neutral-70";
    public static final String NEUTRAL_80 = "--neutral-80";
    public static final String RED_30 = "--red-30";
    public static final String RED_40 = "--red-40";
    public static final String RED_70 = "--red-70";
    public static final String RED_80 = "--red-80";

    /**
     * Light and dark bases hold different keys: light has WHITE, RED_30 and RED_70, dark has
     * BLACK, RED_40 and RED_80. Each builder reads only the keys of the matching side, since
     * Map.get returns null for an absent key and that null would become a theme color.
     */
    private static final Map<String, Color> LIGHT_BASE = Map.ofEntries(
        Map.entry(INFO, new Color(0x3272d9)),
        Map.entry(STOPPED, new Color(0xbdbdbd)),
        Map.entry(RUNNING, Color.WHITE),
        Map.entry(WHITE, Color.WHITE),
        Map.entry(RED_30, new Color(0xf99797)),
        Map.entry(RED_70, new Color(0xb80d0d))
    );

    /**
     * Light palettes have no NEUTRAL_80; only the dark branch of createRunning reads that key.
     */
    private static final Map<String, Color> LIGHT_PALETTE = Map.ofEntries(
        Map.entry(NEUTRAL_20, new Color(0xf4f4f4)),
        Map.entry(NEUTRAL_40, new Color(0xbdbdbd)),
        Map.entry(NEUTRAL_50, new Color(0xa1a1a1)),
        Map.entry(NEUTRAL_70, new Color(0x5e5e5e))
    );

    private static final Map<String, Color> LIGHT_WARM_PALETTE = Map.ofEntries(
        Map.entry(NEUTRAL_20, new Color(0xe5e0df)),
        Map.entry(NEUTRAL_40, new Color(0xada8a8)),
        Map.entry(NEUTRAL_50, new Color(0x8f8b8b)),
        Map.entry(NEUTRAL_70, new Color(0x565151))
    );

    private static final Map<String, Color> LIGHT_COOL_PALETTE = Map.ofEntries(
        Map.entry(NEUTRAL_20, new Color(0xdde1e6)),
        Map.entry(NEUTRAL_40, new Color(0xa2a9b0)),
        Map.entry(NEUTRAL_50, new Color(0x878d96)),
        Map.entry(NEUTRAL_70, new Color(0x4d5358))
    );

    private static final Map<String, Color> DARK_BASE = Map.ofEntries(
        Map.entry(INFO, new Color(0x5691f0)),
        Map.entry(STOPPED, Color.BLACK),
        Map.entry(RUNNING, Color.WHITE),
        Map.entry(BLACK, Color.BLACK),
        Map.entry(RED_40, new Color(0xfa8e8e)),
        Map.entry(RED_80, new Color(0x8f0e0e))
    );

    /**
     * Dark palettes reverse the neutral scale, so NEUTRAL_20 is the darkest entry and NEUTRAL_80
     * the lightest.
     */
    private static final Map<String, Color> DARK_PALETTE = Map.ofEntries(
        Map.entry(NEUTRAL_20, new Color(0x323232)),
        Map.entry(NEUTRAL_40, new Color(0x5e5e5e)),
        Map.entry(NEUTRAL_50, new Color(0x767676)),
        Map.entry(NEUTRAL_70, new Color(0xbdbdbd)),
        Map.entry(NEUTRAL_80, new Color(0xd8d8d8))
    );

    private static final Map<String, Color> DARK_WARM_PALETTE = Map.ofEntries(
        Map.entry(NEUTRAL_20, new Color(0x272525)),
        Map.entry(NEUTRAL_40, new Color(0x5e5e5e)),
        Map.entry(NEUTRAL_50, new Color(0x565151)),
        Map.entry(NEUTRAL_70, new Color(0xada8a8)),
        Map.entry(NEUTRAL_80, new Color(0xcac5c4))
    );

    private static final Map<String, Color> DARK_COOL_PALETTE = Map.ofEntries(
        Map.entry(NEUTRAL_20, new Color(0x21272a)),
        Map.entry(NEUTRAL_40, new Color(0x4d5358)),
        Map.entry(NEUTRAL_50, new Color(0x697077)),
        Map.entry(NEUTRAL_70, new Color(0xa2a9b0)),
        Map.entry(NEUTRAL_80, new Color(0xc1c7cd))
    );

    /**
     * The name is the theme string accepted by createBaseTheme and listed in
     * SymbolThemeConfig.DEFAULT_THEMES.
     */
    public enum SymbolThemePalette {
        LIGHT("light", LIGHT_BASE, LIGHT_PALETTE),
        LIGHT_WARM("light-warm", LIGHT_BASE, LIGHT_WARM_PALETTE),
        LIGHT_COOL("light-cool", LIGHT_BASE, LIGHT_COOL_PALETTE),
        DARK("dark", DARK_BASE, DARK_PALETTE),
        DARK_WARM("dark-warm", DARK_BASE, DARK_WARM_PALETTE),
        DARK_COOL("dark-cool", DARK_BASE, DARK_COOL_PALETTE);

        private final String name;
        private final Map<String, Color> basePalette;
        private final Map<String, Color> palette;

        SymbolThemePalette(String name, Map<String, Color> basePalette, Map<String, Color> palette) {
            this.name = name;
            this.basePalette = basePalette;
            this.palette = palette;
        }

        public String getName() {
            return name;
        }

        /**
         * Exact, case-sensitive match on the theme string, e.g. "dark-cool"; an unknown name
         * throws IllegalArgumentException before any colors are looked up.
         */
        static SymbolThemePalette of(String name) {
            return Stream.of(values())
                .filter(state -> state.name.equals(name))
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException("Not a valid symbol theme - " + name));
        }

        /**
         * Every constant not named here counts as dark, so a new light variant must be added to
         * this check or it will read the dark keys, which its light base does not hold.
         */
        static boolean isLight(SymbolThemePalette themePalette) {
            return themePalette == LIGHT || themePalette == LIGHT_WARM || themePalette == LIGHT_COOL;
        }
    }

    /**
     * The switch groups states that share a look: STOPPED with CLOSED, FAULTED with
     * FAILED_TO_OPEN. Any state without a case falls out of the switch to createDefault. Example:
     * RUNNING with "dark" gives primary 0x767676, secondary 0xd8d8d8, tertiary 0x5691f0, stroke
     * 0xbdbdbd and animation on.
     */
    public static SymbolThemeConfig createBaseTheme(String state, String theme) {
        SymbolStates symbolState = SymbolStates.ofName(state);
        // Resolved before the switch, so an unknown theme throws even for a valid state.
        SymbolThemePalette themePalette = SymbolThemePalette.of(theme);

        switch (symbolState) {
            case RUNNING:
                return createRunning(theme, themePalette);
            case STOPPED:
            case CLOSED:
                return createStopped(theme, themePalette);
            case FAULTED:
            case FAILED_TO_OPEN:
                return createFaulted(theme, themePalette);
            case OPEN:
                return createOpen(theme, themePalette);
            case FAILED_TO_CLOSE:
                return createFailedToClose(theme, themePalette);
        }

        return createDefault(theme, themePalette);
    }

    /**
     * Neutral fill and outline with the info color as tertiary, as every builder uses; both flags
     * are off.
     */
    private static SymbolThemeConfig createDefault(String theme, SymbolThemePalette themePalette) {
        return new SymbolThemeConfig(
            theme,
            themePalette.palette.get(NEUTRAL_20),
            themePalette.palette.get(NEUTRAL_50),
            themePalette.basePalette.get(INFO),
            themePalette.palette.get(NEUTRAL_70),
            false,
            false
        );
    }

    /**
     * The only builder that turns animation on. Light themes fill with white over NEUTRAL_50; dark
     * themes fill with NEUTRAL_50 over NEUTRAL_80.
     */
    private static SymbolThemeConfig createRunning(String theme, SymbolThemePalette themePalette) {
        boolean isLight = SymbolThemePalette.isLight(themePalette);
        return new SymbolThemeConfig(
            theme,
            isLight
                ? themePalette.basePalette.get(WHITE)
                : themePalette.palette.get(NEUTRAL_50),
            isLight
                ? themePalette.palette.get(NEUTRAL_50)
                : themePalette.palette.get(NEUTRAL_80),
            themePalette.basePalette.get(INFO),
            themePalette.palette.get(NEUTRAL_70),
            true,
            false
        );
    }

    /**
     * Light themes use NEUTRAL_40 as primary and dark themes black; the other colors and flags
     * match the default look.
     */
    private static SymbolThemeConfig createStopped(String theme, SymbolThemePalette themePalette) {
        return new SymbolThemeConfig(
            theme,
            SymbolThemePalette.isLight(themePalette)
                ? themePalette.palette.get(NEUTRAL_40)
                : themePalette.basePalette.get(BLACK),
            themePalette.palette.get(NEUTRAL_50),
            themePalette.basePalette.get(INFO),
            themePalette.palette.get(NEUTRAL_70),
            false,
            false
        );
    }

    /**
     * Flashing on, animation off; secondary and stroke switch to the red keys of the matching
     * base, e.g. a light theme gets secondary 0xf99797 and stroke 0xb80d0d.
     */
    private static SymbolThemeConfig createFaulted(String theme, SymbolThemePalette themePalette) {
        boolean isLight = SymbolThemePalette.isLight(themePalette);
        return new SymbolThemeConfig(
            theme,
            isLight
                ? themePalette.basePalette.get(WHITE)
                : themePalette.palette.get(NEUTRAL_50),
            isLight
                ? themePalette.basePalette.get(RED_30)
                : themePalette.basePalette.get(RED_80),
            themePalette.basePalette.get(INFO),
            isLight
                ? themePalette.basePalette.get(RED_70)
                : themePalette.basePalette.get(RED_40),
            false,
            true
        );
    }

    /**
     * Same primary as the running look, but secondary is NEUTRAL_50 for both light and dark and
     * neither flag is set.
     */
    private static SymbolThemeConfig createOpen(String theme, SymbolThemePalette themePalette) {
        return new SymbolThemeConfig(
            theme,
            SymbolThemePalette.isLight(themePalette)
                ? themePalette.basePalette.get(WHITE)
                : themePalette.palette.get(NEUTRAL_50),
            themePalette.palette.get(NEUTRAL_50),
            themePalette.basePalette.get(INFO),
            themePalette.palette.get(NEUTRAL_70),
            false,
            false
        );
    }

    /**
     * Combines the stopped primary (NEUTRAL_40 or black) with the faulted red secondary and
     * stroke, and flashes like the faulted look.
     */
    private static SymbolThemeConfig createFailedToClose(String theme, SymbolThemePalette themePalette) {
        boolean isLight = SymbolThemePalette.isLight(themePalette);
        return new SymbolThemeConfig(
            theme,
            isLight
                ? themePalette.palette.get(NEUTRAL_40)
                : themePalette.basePalette.get(BLACK),
            isLight
                ? themePalette.basePalette.get(RED_30)
                : themePalette.basePalette.get(RED_80),
            themePalette.basePalette.get(INFO),
            isLight
                ? themePalette.basePalette.get(RED_70)
                : themePalette.basePalette.get(RED_40),
            false,
            true
        );
    }

}
