/*
 * Builds a CSS stylesheet string for symbol components from a SymbolPropConfig and one theme name.
 * createSymbolStyles walks each configured state, takes that state's theme, turns the applied
 * symbol names into Symbols, and hands off by state to a builder that returns fill, stroke,
 * keyframe and animation rules. After the loop it adds partially-closed valve rules built from the
 * open and closed states. Most color rules are written only when a theme color differs from the
 * base theme that SymbolPaletteUtil.createBaseTheme returns for the same state and theme name, so
 * unchanged colors add no CSS. Every helper is static and keeps no state; the caller joins their
 * strings in call order.
 */
package com.garvozo.perspective.common.config.symbols.util;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.perspective.common.config.symbols.SymbolPropConfig;
import com.garvozo.perspective.common.config.symbols.SymbolStateConfig;
import com.garvozo.perspective.common.config.symbols.SymbolStates;
import com.garvozo.perspective.common.config.symbols.SymbolThemeConfig;
import com.garvozo.perspective.common.config.symbols.Symbols;

import java.awt.Color;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class SymbolStylesUtil {

    /**
     * Throwing here means the class cannot be instantiated even through reflection, so it is only
     * ever used through its static methods.
     */
    private SymbolStylesUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Takes four arguments: the keyframe name suffix, then the colors at 0%, 50% and 100%. The
     * doubled %% turns into a literal percent sign after formatting. The template writes the '#'
     * itself, so colors are passed as bare hex digits.
     */
    private static final String FLASHING_ANIMATION =
        "@keyframes ia_symbolComponent__animate--%s{0%% {fill: #%s}50%% {fill: #%s}100%% {fill: #%s}}";
    private static final String DISABLE_ANIMATION = "%s{animation: none;}";
    /**
     * The rotate and rotate3dYAxis keyframes named here are not defined in this class; these rules
     * only assign them to selectors.
     */
    private static final String CENTRIFUGAL_VESSEL_ANIMATIONS =
        "%s{ animation: ia_symbolComponent__animate--rotate linear infinite;}" +
            "%s{animation: ia_symbolComponent__animate--rotate3dYAxis linear infinite;}";
    /**
     * Takes four arguments in pairs: a selector, then the suffix added to the keyframe name, then
     * the same for the alternate fill.
     */
    private static final String VACUUM_MOTOR_ANIMATIONS =
        "%s{ animation: ia_symbolComponent__animate--alternateFill%s linear infinite; }" +
            "%s{ animation: ia_symbolComponent__animate--alternateFillAlt%s linear infinite;}";
    /**
     * Takes two arguments: the selector, and the name that completes the keyframe
     * "ia_symbolComponent__animate--flashing--<name>", matching keyframes made by
     * createFlashingKeyframes("flashing--" + name, ...).
     */
    private static final String CUSTOM_FLASHING_ANIMATION =
        "%s{animation: ia_symbolComponent__animate--flashing--%s linear infinite; animation-duration: inherit; }";
    private static final String FILL_RULE = "%s{fill: #%s;}";
    private static final String STROKE_RULE = "%s{stroke: #%s;}";
    private static final String IA_SYMBOL_COMPONENT = ".ia_symbolComponent--";
    private static final String IA_SYMBOL_COMPONENT_ALT_FILL = ".ia_symbolComponent__altFill--";
    /**
     * These state names are read once from SymbolStates and are used to build class names and to
     * look up base themes.
     */
    private static final String PARTIALLY_CLOSED = SymbolStates.PARTIALLY_CLOSED.getName();
    private static final String CLOSED = SymbolStates.CLOSED.getName();
    private static final String OPEN = SymbolStates.OPEN.getName();

    private static final String ALT_FILL_SELECTOR = ".ia_symbolComponent__animate--alternateFill";
    private static final String ALT_FILL_ALT_SELECTOR = ".ia_symbolComponent__animate--alternateFillAlt";
    private static final String ANIMATE_ROTATE = ".ia_symbolComponent__animate--rotate";
    private static final String ANIMATE_ROTATE_3D_YAXIS = ".ia_symbolComponent__animate--rotate3dYAxis";

    /**
     * Returns an empty string when no state has a theme under themeName and neither the open nor
     * the closed state is configured.
     */
    public static String createSymbolStyles(SymbolPropConfig symbolPropConfig, String themeName) {
        StringBuilder stateRules = new StringBuilder();
        symbolPropConfig.getSymbolStates().forEach((symbolStateName, stateConfig) -> {
            // The theme is looked up again by state name from the config rather than taken from
            // stateConfig. A state without this theme adds nothing.
            SymbolThemeConfig theme = symbolPropConfig.getSymbolStates().get(symbolStateName)
                .getThemes().get(themeName);
            if (theme == null) {
                return;
            }
            // Duplicate symbol names collapse into a single entry because the result is collected
            // into a Set.
            Set<Symbols> appliedSymbols = stateConfig.getAppliedSymbols().stream()
                .map(Symbols::ofName)
                .collect(Collectors.toSet());
            // Skipping here keeps joins from producing an empty selector list, which would leave a
            // rule such as "{fill: ...}" with no selector.
            if (appliedSymbols.isEmpty()) {
                return;
            }
            SymbolStates symbolState = SymbolStates.ofName(symbolStateName);

            // Because this switch is on an enum, a null from SymbolStates.ofName would throw
            // NullPointerException.
            switch (symbolState) {
                case RUNNING:
                    stateRules.append(createRunningStyle(theme, appliedSymbols));
                    break;
                case FAULTED:
                    stateRules.append(createFaultedStyle(theme, appliedSymbols));
                    break;
                // Valve states ignore appliedSymbols. Their rules target the state class directly,
                // or only the two-way valve when flashing.
                case OPEN:
                case CLOSED:
                    stateRules.append(createValveStyle(symbolStateName, theme));
                    break;
                case FAILED_TO_OPEN:
                case FAILED_TO_CLOSE:
                    stateRules.append(createValveFaultedStateStyle(symbolStateName, theme));
                    break;
                // Any other state gets the generic color overrides, then alternating-fill,
                // rotation or flashing rules according to the theme flags.
                default:
                    stateRules.append(createStateStyle(symbolStateName, theme, appliedSymbols))
                        .append(createAllAnimationRules(symbolStateName, theme, appliedSymbols));
            }
        });
        String valveName = Symbols.TWO_WAY_VALVE.getName();
        // Partially-closed rules are built once, after all states are handled. A missing state or
        // theme is passed as null, and each flag is true only if that state lists the two-way
        // valve. Example: CLOSED lists the valve and has this theme while OPEN is absent, so only
        // the closed-half rules are added.
        if (symbolPropConfig.getSymbolState(OPEN) != null || symbolPropConfig.getSymbolState(CLOSED) != null) {
            SymbolStateConfig openStateConfig = symbolPropConfig.getSymbolState(OPEN);
            SymbolStateConfig closedStateConfig = symbolPropConfig.getSymbolState(CLOSED);
            stateRules.append(createPartiallyClosedStyle(openStateConfig == null ? null : openStateConfig.getTheme(themeName), closedStateConfig == null ? null : closedStateConfig.getTheme(themeName),
                openStateConfig != null && openStateConfig.getAppliedSymbols().contains(valveName),
                closedStateConfig != null && closedStateConfig.getAppliedSymbols().contains(valveName)));
        }
        return stateRules.toString();
    }

    /**
     * Joins one descendant selector per symbol with commas. For example, {MOTOR} with
     * ".ia_symbolComponent--faulted" gives "<motor selector> .ia_symbolComponent--faulted". An
     * empty set gives an empty string, and the order follows the set's iteration order.
     */
    private static String createClassSelector(Set<Symbols> symbolComponents, String className) {
        return symbolComponents.stream()
            .map(symbolName -> symbolName.getSelector() + " " + className)
            .collect(Collectors.joining(","));
    }

    /**
     * Uses primary, then secondary, then primary again, so each loop ends on the color it starts
     * with.
     */
    private static String createFlashingKeyframes(String keyframeName, String primaryColor, String secondaryColor) {
        return String.format(FLASHING_ANIMATION, keyframeName, primaryColor, secondaryColor, primaryColor);
    }

    private static String disableAnimationRule(String classNames) {
        return String.format(DISABLE_ANIMATION, classNames);
    }

    /**
     * Scopes the rotate and rotate3dYAxis animations to the state. For state "faulted" the classes
     * become ".ia_symbolComponent__animate--rotate--faulted" and
     * ".ia_symbolComponent__animate--rotate3dYAxis--faulted", each prefixed by each symbol
     * selector.
     */
    private static String enableSymbolAnimationsRule(String state, Set<Symbols> appliedSymbols) {
        if (appliedSymbols.isEmpty()) {
            return "";
        }
        String suffix = "--" + state;
        String centrifugalRotate =
            createClassSelector(appliedSymbols, ANIMATE_ROTATE + suffix);
        String centrifugalRotateYAxis =
            createClassSelector(appliedSymbols, ANIMATE_ROTATE_3D_YAXIS + suffix);
        return String.format(CENTRIFUGAL_VESSEL_ANIMATIONS, centrifugalRotate, centrifugalRotateYAxis);
    }

    /**
     * For state "faulted", the selector ".ia_symbolComponent__animate--alternateFill--faulted"
     * gets the keyframe "ia_symbolComponent__animate--alternateFill--faulted" (primary to
     * secondary to primary). The Alt selector gets the reversed colors, so the two fills alternate
     * out of phase.
     */
    private static String createAltAnimationRule(String state, String fillColor, String fillColorAlt,
        Set<Symbols> appliedSymbols) {
        if (appliedSymbols.isEmpty()) {
            return "";
        }
        String suffix = "--" + state;
        String altFill = createClassSelector(appliedSymbols, ALT_FILL_SELECTOR + suffix);
        String altFillAlt = createClassSelector(appliedSymbols, ALT_FILL_ALT_SELECTOR + suffix);
        return String.format(VACUUM_MOTOR_ANIMATIONS, altFill, suffix, altFillAlt, suffix) +
            createFlashingKeyframes("alternateFill" + suffix, fillColor, fillColorAlt) +
            createFlashingKeyframes("alternateFillAlt" + suffix, fillColorAlt, fillColor);
    }

    /**
     * The animation and flashing flags are checked separately, so a theme can add both rule
     * groups, one, or none.
     */
    private static String createAllAnimationRules(String state, SymbolThemeConfig theme,
        Set<Symbols> appliedSymbols) {
        StringBuilder animationRules = new StringBuilder();
        String primaryColor = TypeUtilities.colorToHex(theme.getPrimaryColor());
        String secondaryColor = TypeUtilities.colorToHex(theme.getSecondaryColor());
        if (theme.isEnableAnimation()) {
            animationRules.append((createSymbolAnimationRules(state, primaryColor, secondaryColor, appliedSymbols)));
        }
        if (theme.isEnableFlashing()) {
            animationRules.append(createFlashingAnimationRule(state, primaryColor, secondaryColor, appliedSymbols));
        }
        return animationRules.toString();
    }

    /**
     * Splits the applied symbols by kind. Motor and vacuum pump get alternating fills, and
     * cylindrical tank and centrifugal pump get rotation. retainAll runs on mutable copies because
     * Set.of is immutable, and a group with no match adds nothing.
     */
    private static String createSymbolAnimationRules(String state, String primaryColor, String secondaryColor,
        Set<Symbols> appliedSymbols) {
        Set<Symbols> vacuumAndMotor = new HashSet<>(Set.of(Symbols.MOTOR, Symbols.VACUUM_PUMP));
        vacuumAndMotor.retainAll(appliedSymbols);
        Set<Symbols> vesselAndPump = new HashSet<>(Set.of(Symbols.CYLINDRICAL_TANK, Symbols.CENTRIFUGAL_PUMP));
        vesselAndPump.retainAll(appliedSymbols);
        return createAltAnimationRule(state, primaryColor, secondaryColor, vacuumAndMotor) +
            enableSymbolAnimationsRule(state, vesselAndPump);
    }

    /**
     * The rule gives every applied symbol's state class the flashing keyframes defined right after
     * it. animation-duration is inherited, so the flash speed comes from the surrounding element
     * rather than from this rule.
     */
    private static String createFlashingAnimationRule(String state, String primaryColor, String secondaryColor,
        Set<Symbols> appliedSymbols) {
        String currentState = IA_SYMBOL_COMPONENT + state;
        return String.format(CUSTOM_FLASHING_ANIMATION, createClassSelector(appliedSymbols, currentState), state) +
            createFlashingKeyframes("flashing--" + state, primaryColor, secondaryColor);
    }

    /**
     * Each override is written only when it differs from the base theme for this state. A changed
     * stroke color also fills the altFill class. The tertiary color fills the liquid of a
     * cylindrical tank, but the liquid selector is scoped only by the state class, not by symbol.
     */
    private static String createStateStyle(String state, SymbolThemeConfig theme, Set<Symbols> appliedSymbols) {
        String mainClassName = IA_SYMBOL_COMPONENT + state;
        String altClassName = IA_SYMBOL_COMPONENT_ALT_FILL + state;
        StringBuilder sb = new StringBuilder();
        String symbolClassName = createClassSelector(appliedSymbols, mainClassName);
        SymbolThemeConfig defaultTheme = SymbolPaletteUtil.createBaseTheme(state, theme.getName());

        if (!Objects.equals(theme.getPrimaryColor(), defaultTheme.getPrimaryColor())) {
            sb.append(String.format(FILL_RULE, symbolClassName, TypeUtilities.colorToHex(theme.getPrimaryColor())));
        }

        if (!Objects.equals(theme.getStrokeColor(), defaultTheme.getStrokeColor())) {
            sb.append(String.format(STROKE_RULE, symbolClassName, TypeUtilities.colorToHex(theme.getStrokeColor())));
            sb.append(String.format(FILL_RULE, createClassSelector(appliedSymbols, altClassName),
                TypeUtilities.colorToHex(theme.getStrokeColor())));
        }

        if (!Objects.equals(theme.getTertiaryColor(), defaultTheme.getTertiaryColor()) &&
            appliedSymbols.contains(Symbols.CYLINDRICAL_TANK)) {
            sb.append(String.format(FILL_RULE, IA_SYMBOL_COMPONENT + state + " .ia_symbolComponent__liquid",
                TypeUtilities.colorToHex(theme.getTertiaryColor())));
        }
        return sb.toString();
    }

    /**
     * Animation on with a changed primary or secondary color: new keyframes with the suffix
     * "--runningAlt" are made, and the alternateFill--running classes are pointed at them. For
     * example, "ia_symbolComponent__animate--alternateFill--runningAlt". Animation on with default
     * colors adds nothing here. Animation off sets "animation: none" on all four animated classes
     * for the applied symbols.
     */
    private static String createRunningStyle(SymbolThemeConfig theme, Set<Symbols> appliedSymbols) {
        String state = "running";
        String suffix = "--" + state;
        StringBuilder sb = new StringBuilder(createStateStyle(state, theme, appliedSymbols));
        SymbolThemeConfig defaultTheme = SymbolPaletteUtil.createBaseTheme(state, theme.getName());

        if (theme.isEnableAnimation() &&
            (!Objects.equals(theme.getPrimaryColor(), defaultTheme.getPrimaryColor()) ||
                !Objects.equals(theme.getSecondaryColor(), defaultTheme.getSecondaryColor()))) {
            String primaryColor = TypeUtilities.colorToHex(theme.getPrimaryColor());
            String secondaryColor = TypeUtilities.colorToHex(theme.getSecondaryColor());
            Set<Symbols> vacuumAndMotor = new HashSet<>(Set.of(Symbols.MOTOR, Symbols.VACUUM_PUMP));
            vacuumAndMotor.retainAll(appliedSymbols);
            if (!vacuumAndMotor.isEmpty()) {
                String altSuffix = suffix + "Alt";
                String altFill = createClassSelector(vacuumAndMotor,
                    ALT_FILL_SELECTOR + suffix);
                String altFillAlt = createClassSelector(vacuumAndMotor,
                    ALT_FILL_ALT_SELECTOR + suffix);
                sb.append(String.format(VACUUM_MOTOR_ANIMATIONS, altFill, altSuffix, altFillAlt, altSuffix))
                    .append(createFlashingKeyframes("alternateFill" + altSuffix, primaryColor, secondaryColor))
                    .append(createFlashingKeyframes("alternateFillAlt" + altSuffix, secondaryColor,
                        primaryColor));
            }
        } else if (!theme.isEnableAnimation()) {
            Set<Symbols> vacuumAndMotor = new HashSet<>(Set.of(Symbols.MOTOR, Symbols.VACUUM_PUMP));
            Set<Symbols> vesselAndPump = new HashSet<>(Set.of(Symbols.CYLINDRICAL_TANK, Symbols.CENTRIFUGAL_PUMP));
            vacuumAndMotor.retainAll(appliedSymbols);
            vesselAndPump.retainAll(appliedSymbols);
            if (!vacuumAndMotor.isEmpty()) {
                sb.append(disableAnimationRule(createClassSelector(vacuumAndMotor, ALT_FILL_SELECTOR + suffix)))
                    .append(disableAnimationRule(createClassSelector(vacuumAndMotor, ALT_FILL_ALT_SELECTOR + suffix)));
            }
            if (!vesselAndPump.isEmpty()) {
                sb.append(disableAnimationRule(createClassSelector(vesselAndPump, ANIMATE_ROTATE + suffix)))
                    .append(disableAnimationRule(createClassSelector(vesselAndPump, ANIMATE_ROTATE_3D_YAXIS + suffix)));
            }
        }

        // Flashing is handled after the animation branches and does not depend on them.
        if (theme.isEnableFlashing()) {
            String primaryColor = TypeUtilities.colorToHex(theme.getPrimaryColor());
            String secondaryColor = TypeUtilities.colorToHex(theme.getSecondaryColor());
            sb.append(createFlashingAnimationRule(state, primaryColor, secondaryColor,
                appliedSymbols));
        }
        return sb.toString();
    }

    /**
     * With flashing off, the faulted class inside each applied symbol gets "animation: none". With
     * flashing on and changed colors, keyframes "ia_symbolComponent__animate--faulted" are written
     * with the theme colors, but no animation property is set here. With animation on,
     * alternating-fill and rotation rules get the "--faulted" suffix.
     */
    private static String createFaultedStyle(SymbolThemeConfig theme, Set<Symbols> appliedSymbols) {
        String state = "faulted";
        StringBuilder sb = new StringBuilder(createStateStyle(state, theme, appliedSymbols));
        String primaryColor = TypeUtilities.colorToHex(theme.getPrimaryColor());
        String secondaryColor = TypeUtilities.colorToHex(theme.getSecondaryColor());
        SymbolThemeConfig defaultTheme = SymbolPaletteUtil.createBaseTheme(state, theme.getName());

        if (!theme.isEnableFlashing()) {
            sb.append(disableAnimationRule(createClassSelector(appliedSymbols, IA_SYMBOL_COMPONENT + state)));
        } else if (!Objects.equals(theme.getPrimaryColor(), defaultTheme.getPrimaryColor()) ||
            !Objects.equals(theme.getSecondaryColor(), defaultTheme.getSecondaryColor())) {
            sb.append(createFlashingKeyframes(state, primaryColor, secondaryColor));
        }

        if (theme.isEnableAnimation()) {
            sb.append(createSymbolAnimationRules(state, primaryColor, secondaryColor, appliedSymbols));
        }
        return sb.toString();
    }

    /**
     * These selectors are the bare state classes, not scoped by symbol. A partially closed valve
     * is compared against the CLOSED base theme, because its colors come from the closed state's
     * theme.
     */
    private static String createBaseValveStyle(String valveState, SymbolThemeConfig theme) {
        StringBuilder sb = new StringBuilder();
        String mainClassName = IA_SYMBOL_COMPONENT + valveState;
        String altClassName = IA_SYMBOL_COMPONENT_ALT_FILL + valveState;
        SymbolThemeConfig defaultTheme =
            SymbolPaletteUtil.createBaseTheme(PARTIALLY_CLOSED.equals(valveState) ? CLOSED : valveState, theme.getName());

        Color primary = theme.getPrimaryColor();
        if (!Objects.equals(primary, defaultTheme.getPrimaryColor())) {
            sb.append(String.format(FILL_RULE, mainClassName, TypeUtilities.colorToHex(primary)));
        }

        Color stroke = theme.getStrokeColor();
        if (!Objects.equals(stroke, defaultTheme.getStrokeColor())) {
            sb.append(String.format(STROKE_RULE, mainClassName, TypeUtilities.colorToHex(stroke)))
                .append(String.format(FILL_RULE, altClassName, TypeUtilities.colorToHex(stroke)));
        }
        return sb.toString();
    }

    /**
     * Flashing targets only TWO_WAY_VALVE, whatever symbols the state lists.
     */
    private static String createValveStyle(String valveState, SymbolThemeConfig theme) {
        StringBuilder sb = new StringBuilder(createBaseValveStyle(valveState, theme));
        if (theme.isEnableFlashing()) {
            String primaryColor = TypeUtilities.colorToHex(theme.getPrimaryColor());
            String secondaryColor = TypeUtilities.colorToHex(theme.getSecondaryColor());
            sb.append(createFlashingAnimationRule(valveState, primaryColor, secondaryColor,
                Set.of(Symbols.TWO_WAY_VALVE)));
        }
        return sb.toString();
    }

    /**
     * The closed half uses the CLOSED theme: base valve colors under the partiallyClosed class,
     * the closed primary color on the flow selectors, and "flashing--partiallyClosed" keyframes.
     * The open half uses the OPEN theme for altFlow fill and stroke, with its own
     * "partiallyClosedAlt" keyframes, so both halves can flash in different colors.
     */
    private static String createPartiallyClosedStyle(SymbolThemeConfig openTheme, SymbolThemeConfig closedTheme,
        boolean openApplied, boolean closedApplied) {
        // closed half of a partially closed valve
        String flow =
            ".ia_symbolComponent__defaultFillAlt--partiallyClosed,.ia_symbolComponent__defaultFill--reverseFlow--partiallyClosed";
        // open half of a partially closed valve
        String altFlow =
            ".ia_symbolComponent__defaultFill--partiallyClosed,.ia_symbolComponent__defaultFillAlt--reverseFlow--partiallyClosed";
        StringBuilder sb = new StringBuilder();
        if (closedTheme != null && closedApplied) {
            sb.append(createBaseValveStyle(PARTIALLY_CLOSED, closedTheme));
            Color primary = closedTheme.getPrimaryColor();
            SymbolThemeConfig defaultTheme = SymbolPaletteUtil.createBaseTheme(CLOSED, closedTheme.getName());
            if (!Objects.equals(primary, defaultTheme.getPrimaryColor())) {
                sb.append(String.format(FILL_RULE, flow, TypeUtilities.colorToHex(primary)));
            }
            if (closedTheme.isEnableFlashing()) {
                String primaryColor = TypeUtilities.colorToHex(closedTheme.getPrimaryColor());
                String secondaryColor = TypeUtilities.colorToHex(closedTheme.getSecondaryColor());
                sb.append(createFlashingAnimationRule(PARTIALLY_CLOSED, primaryColor, secondaryColor,
                    Set.of(Symbols.TWO_WAY_VALVE)));
                // Reuses the keyframes made just above for the flow selectors, so the closed half
                // flashes in step with the valve's partiallyClosed class.
                sb.append(String.format(CUSTOM_FLASHING_ANIMATION, flow, PARTIALLY_CLOSED));
            }
        }
        if (openTheme != null && openApplied) {
            // Compared against the OPEN base theme, because this half shows the open state's
            // colors.
            SymbolThemeConfig defaultTheme = SymbolPaletteUtil.createBaseTheme(OPEN, openTheme.getName());
            Color primary = openTheme.getPrimaryColor();
            if (!Objects.equals(primary, defaultTheme.getPrimaryColor())) {
                sb.append(String.format(FILL_RULE, altFlow, TypeUtilities.colorToHex(primary)));
            }
            Color stroke = openTheme.getStrokeColor();
            if (!Objects.equals(stroke, defaultTheme.getStrokeColor())) {
                sb.append(String.format(STROKE_RULE, altFlow, TypeUtilities.colorToHex(stroke)));
            }
            if (openTheme.isEnableFlashing()) {
                String primaryColor = TypeUtilities.colorToHex(openTheme.getPrimaryColor());
                String secondaryColor = TypeUtilities.colorToHex(openTheme.getSecondaryColor());
                if (openTheme.isEnableFlashing()) {
                    sb.append(createFlashingAnimationRule("partiallyClosedAlt", primaryColor, secondaryColor,
                        Set.of(Symbols.TWO_WAY_VALVE)));
                    // Gives the altFlow selectors the "partiallyClosedAlt" keyframes made just
                    // above.
                    sb.append(String.format(CUSTOM_FLASHING_ANIMATION, altFlow, "partiallyClosedAlt"));
                }
            }
        }
        return sb.toString();
    }

    /**
     * With flashing off, the state class gets "animation: none". The failed-to-open state also
     * always gets its primary fill, even when that color matches the base theme. With flashing on,
     * only keyframes named after the state are written, using the theme colors.
     */
    private static String createValveFaultedStateStyle(String valveState, SymbolThemeConfig theme) {
        StringBuilder sb = new StringBuilder(createBaseValveStyle(valveState, theme));
        String primaryColor = TypeUtilities.colorToHex(theme.getPrimaryColor());
        String secondaryColor = TypeUtilities.colorToHex(theme.getSecondaryColor());
        if (!theme.isEnableFlashing()) {
            sb.append(disableAnimationRule(IA_SYMBOL_COMPONENT + valveState));
            if (SymbolStates.FAILED_TO_OPEN.getName().equals(valveState)) {
                sb.append(String.format(FILL_RULE, IA_SYMBOL_COMPONENT + valveState, primaryColor));
            }
        } else {
            sb.append(createFlashingKeyframes(valveState, primaryColor, secondaryColor));
        }
        return sb.toString();
    }
}
