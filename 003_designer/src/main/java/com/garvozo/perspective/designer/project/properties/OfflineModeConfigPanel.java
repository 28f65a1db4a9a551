/*
 * Provides the project-properties page for offline mode, with a master enable box, a permissions
 * configurator, a token-expiry spinner, an always-ask box, and checkbox lists of themes and
 * translation languages fetched over RPC. initPropsInternal copies a loaded config into the
 * widgets and starts a background worker that fills the configurator with the selectable security
 * levels. commit reads every widget back into a new OfflineModeConfig. User edits call setChanged,
 * while the worker's programmatic reset of the configurator is kept from doing so by a pause flag.
 * The enable box greys out or re-enables every dependent control.
 */
package com.garvozo.perspective.designer.project.properties;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.designer.auth.PermissionsConfigurator;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.perspective.common.config.OfflineModeConfig;
import com.garvozo.perspective.common.PerspectiveModuleRpc;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.worker.SecurityLevelsWorker;
import com.jidesoft.swing.CheckBoxList;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class OfflineModeConfigPanel extends AbstractPerspectivePropsPanel<OfflineModeConfig> {

    /**
     * Source of the theme list, the translation list and, through the worker, the selectable
     * security levels.
     */
    private final transient PerspectiveModuleRpc perspectiveRpc;
    /**
     * Held true only while the worker callback resets the configurator, so that filling it in code
     * is not reported as a user change.
     */
    private boolean permissionsPauseChangeListener = false;
    private final PermissionsConfigurator permissionsConfigurator;
    /**
     * Filled by the worker callback and handed to the configurator in refreshPermissions.
     */
    private ImmutableCollection<SecurityLevelConfig> availableSecurityLevels;
    /**
     * The configured security levels while the background load has not yet filled the configurator.
     */
    private ImmutableCollection<SecurityLevelConfig> pendingSecurityLevels;
    private final JCheckBox offlineModeEnabledBox;
    private final JCheckBox alwaysAskIdEnabledPBox;
    private final JSpinner tokenExpirySpinner;
    private final CheckBoxList languagesBoxList;
    private final CheckBoxList themesBoxList;
    /**
     * Baseline for the theme and language listeners, which mark the panel changed only when the
     * checked values differ from this config's arrays.
     */
    private OfflineModeConfig initialConfig = OfflineModeConfig.createDefault();

    public OfflineModeConfigPanel(DesignerContext context) {
        super(OfflineModeConfig.class, new MigLayout("insets 0, fill"));

        perspectiveRpc = DesignerHook.get(context).getRpc();
        permissionsConfigurator = new PermissionsConfigurator();

        offlineModeEnabledBox = new JCheckBox(BundleUtil.i18n(Keys.modeEnabled));
        offlineModeEnabledBox.setToolTipText(BundleUtil.i18n(Keys.modeEnabledTip));
        offlineModeEnabledBox.setFont(HeaderLabel.FONT);

        // create token expiry label with spinner
        var tokenExpiryLabel = new JLabel(BundleUtil.i18n(Keys.tokenExpiry));
        // The spinner starts at 7 within 0..90, stepping by 1; initPropsInternal then overwrites
        // the value from the loaded config.
        int maxTokenExpiry = 90;
        tokenExpirySpinner = new JSpinner(new SpinnerNumberModel(7, 0, maxTokenExpiry, 1));
        tokenExpirySpinner.setToolTipText(BundleUtil.i18n(Keys.tokenExpiryTip));
        var tokenExpiryUnit = new JLabel(BundleUtil.i18n(Keys.tokenExpiryUnits));

        alwaysAskIdEnabledPBox = new JCheckBox(BundleUtil.i18n(Keys.alwaysAsk));
        alwaysAskIdEnabledPBox.setToolTipText(BundleUtil.i18n(Keys.alwaysAskTip));

        add(offlineModeEnabledBox, "wrap 16");
        add(permissionsConfigurator, "w min:250, h min:300, push, grow, wrap 16");
        var tokenContainer = new JPanel(new MigLayout("insets 0, fill"));
        tokenContainer.add(tokenExpiryLabel);
        tokenContainer.add(tokenExpirySpinner);
        tokenContainer.add(tokenExpiryUnit);
        add(tokenContainer, "wrap 16");
        add(alwaysAskIdEnabledPBox, "wrap 16");

        // The list built here is replaced by fresh RPC data each time initPropsInternal runs.
        var availableTranslations = getAvailableTranslationLanguages().toArray();
        languagesBoxList = new CheckBoxList(availableTranslations);
        // Row highlighting is suppressed; which boxes are checked is held in the list's separate
        // checkbox selection model, which is read in initPropsInternal and commit.
        languagesBoxList.setSelectionModel(new DisabledItemSelectionModel());
        languagesBoxList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        themesBoxList = new CheckBoxList(getAvailableThemes().toArray());
        themesBoxList.setSelectionModel(new DisabledItemSelectionModel());
        themesBoxList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        var themesHeaderLabel = new JLabel(BundleUtil.i18n(Keys.themes));
        themesHeaderLabel.setFont(HeaderLabel.FONT);
        themesHeaderLabel.setToolTipText(BundleUtil.i18n(Keys.themesTip));
        var themesPanel = new JPanel(new MigLayout("insets 0, fill"));
        themesPanel.add(themesHeaderLabel, "wrap");
        var themesScrollPane = new JScrollPane(themesBoxList);
        themesPanel.add(themesScrollPane, "w min:200, h min:150, push, grow");
        add(themesPanel, "w min:250, h min:150, push, grow, wrap 16");


        var languagesHeaderLabel = new JLabel(BundleUtil.i18n(Keys.languages));
        languagesHeaderLabel.setFont(HeaderLabel.FONT);
        languagesHeaderLabel.setToolTipText(BundleUtil.i18n(Keys.languagesTip));
        var languagesPanel = new JPanel(new MigLayout("insets 0, fill"));
        languagesPanel.add(languagesHeaderLabel, "wrap");
        var languagesScrollPane = new JScrollPane(languagesBoxList);
        languagesPanel.add(languagesScrollPane, "w min:200, h min:150, push, grow, wrap 16");
        add(languagesPanel, "w min:250, h min:150, push, grow, wrap 16");

        permissionsConfigurator.setEnabled(false);
        // Any configurator edit marks the panel changed unless the worker callback is in the
        // middle of its reset.
        permissionsConfigurator.addChangeListener(() -> {
            if (!permissionsPauseChangeListener) {
                setChanged(true);
            }
        });

        // Checking or unchecking the box switches every dependent control on or off and always
        // marks the panel changed.
        offlineModeEnabledBox.addChangeListener(e -> {
            if (offlineModeEnabledBox.isSelected()) {
                enableSettings();
            } else {
                disableSettings();
            }
            setChanged(true);
        });

        // The enable box starts unchecked, so the dependent controls start disabled to match it.
        disableSettings();
        listenTo(tokenExpirySpinner);
        listenTo(alwaysAskIdEnabledPBox);
    }

    @Override
    protected void initPropsInternal(OfflineModeConfig offlineModeConfig) {
        // A null config is treated as the default config.
        OfflineModeConfig config = offlineModeConfig != null ? offlineModeConfig : OfflineModeConfig.createDefault();

        // Stored before the lists are filled so that their listeners compare against this load.
        initialConfig = config;
        // Defaulting here means the getPermissions calls below never see null.
        if (config.getPermissions() == null) {
            config.setPermissions(PermissionsConfig.DEFAULT);
        }

        // The enabled box and the dependent settings follow the loaded config, so a box left
        // checked from an earlier load is cleared here.
        if (config.isEnabled()) {
            offlineModeEnabledBox.setSelected(true);
            enableSettings();
        } else {
            offlineModeEnabledBox.setSelected(false);
            disableSettings();
        }

        // The cast requires getSecurityLevels to return an ImmutableCollection at runtime.
        ImmutableCollection<SecurityLevelConfig> selectedSecurityLevels =
                (ImmutableCollection<SecurityLevelConfig>) config.getPermissions().getSecurityLevels();
        // If commit runs before the worker finishes, it saves these configured levels rather than
        // the still-empty configurator selection.
        pendingSecurityLevels = selectedSecurityLevels;
        // Any type other than AnyOf selects all-of mode. For example, a null type makes equals
        // false, so setAllOf(true) is called.
        permissionsConfigurator.setAllOf(!PermissionsConfig.Type.AnyOf.equals(config.getPermissions().getType()));

        // The callback pauses change reporting, stores the fetched levels, rebuilds the
        // configurator with the configured ones checked, then clears the pending levels so commit
        // reads the configurator from then on.
        new SecurityLevelsWorker(perspectiveRpc, securityLevelConfigs -> {
            permissionsPauseChangeListener = true;
            availableSecurityLevels = securityLevelConfigs;
            refreshPermissions(selectedSecurityLevels);
            pendingSecurityLevels = null;
            permissionsPauseChangeListener = false;
        }).execute();

        var configLanguages = config.getLanguages();
        var cbValues = getAvailableTranslationLanguages().toArray();
        // Available languages are reloaded from the RPC before the config's languages are checked.
        languagesBoxList.setListData(cbValues);
        languagesBoxList.setSelectedObjects(configLanguages);

        // Arrays.equals is order-sensitive, so the panel is marked changed whenever the checked
        // array differs in content or order. For example, an initial array of English compared
        // with checked English and French differs, and setChanged(true) runs once, because the
        // !changed test skips later events.
        languagesBoxList.getCheckBoxListSelectionModel()
                .addListSelectionListener(evt -> {
                    var initialLanguages = initialConfig.getLanguages();
                    var rawLangs = languagesBoxList.getCheckBoxListSelectedValues();
                    // The list returns Object[], so the values are copied into a String[] before
                    // being compared with the config's String[].
                    var selectedLanguages = Arrays.copyOf(rawLangs, rawLangs.length, String[].class);
                    if (
                            !Arrays.equals(initialLanguages, selectedLanguages)
                                    && !changed
                    ) {
                        setChanged(true);
                    }
                });

        var configThemes = config.getThemes();
        var themeValues = getAvailableThemes().toArray();
        // Themes follow the same reload-then-check order as the languages above.
        themesBoxList.setListData(themeValues);
        themesBoxList.setSelectedObjects(configThemes);

        // Works like the language listener, using the themes of initialConfig as the baseline.
        themesBoxList.getCheckBoxListSelectionModel()
                .addListSelectionListener(evt -> {
                    var initialThemes = initialConfig.getThemes();
                    var rawThemes = themesBoxList.getCheckBoxListSelectedValues();
                    var selectedThemes = Arrays.copyOf(rawThemes, rawThemes.length, String[].class);
                    if (
                            !Arrays.equals(initialThemes, selectedThemes)
                                    && !changed
                    ) {
                        setChanged(true);
                    }
                });

        // These two are set last; the base-class listeners on them were registered in the
        // constructor.
        alwaysAskIdEnabledPBox.setSelected(config.isAlwaysAskIdP());
        tokenExpirySpinner.setValue(config.getTokenExpiryDays());
    }

    /**
     * Values in disabled controls are kept and are still written by commit.
     */
    private void disableSettings() {
        permissionsConfigurator.setEnabled(false);
        tokenExpirySpinner.setEnabled(false);
        alwaysAskIdEnabledPBox.setEnabled(false);
        languagesBoxList.setEnabled(false);
        themesBoxList.setEnabled(false);
    }

    private void enableSettings() {
        permissionsConfigurator.setEnabled(true);
        tokenExpirySpinner.setEnabled(true);
        alwaysAskIdEnabledPBox.setEnabled(true);
        languagesBoxList.setEnabled(true);
        themesBoxList.setEnabled(true);
    }

    /**
     * Replaces the configurator's options with availableSecurityLevels and checks the given
     * levels, so it must run after availableSecurityLevels is set.
     */
    private void refreshPermissions(@Nonnull ImmutableCollection<SecurityLevelConfig> selectedSecurityLevels) {
        permissionsConfigurator.reset(availableSecurityLevels, selectedSecurityLevels);
    }

    @Override
    public String getCategory() {
        return "perspective.offlineMode";
    }

    @Override
    public String getTitleKey() {
        return Keys.title;
    }

    @Override
    public Object commit() {
        // The configurator's all-of flag maps to AllOf, and anything else maps to AnyOf.
        PermissionsConfig.Type type = permissionsConfigurator.isAllOf() ? PermissionsConfig.Type.AllOf : PermissionsConfig.Type.AnyOf;
        // Until the background load has finished, the configured levels are kept.
        ImmutableCollection<SecurityLevelConfig> securityLevels = pendingSecurityLevels != null
                ? pendingSecurityLevels : permissionsConfigurator.getSelectedSecurityLevels();

        try {
            // Pushes text typed into the spinner into its model. On a parse failure the last valid
            // value stays and is the one saved.
            tokenExpirySpinner.commitEdit();
        } catch (ParseException ignored) {
        }

        // Checked themes and languages are read and converted to String[] the same way the
        // listeners do it.
        var rawLanguages = languagesBoxList.getCheckBoxListSelectedValues();
        var rawThemes = themesBoxList.getCheckBoxListSelectedValues();
        var selectedLanguages = Arrays.copyOf(rawLanguages, rawLanguages.length, String[].class);
        var selectedThemes = Arrays.copyOf(rawThemes, rawThemes.length, String[].class);

        // The fields are saved whether or not the enable box is checked, so the settings survive
        // being switched off and on.
        return new OfflineModeConfig(
                offlineModeEnabledBox.isSelected(),
                (Integer) tokenExpirySpinner.getValue(),
                alwaysAskIdEnabledPBox.isSelected(),
                PermissionsConfig.of(type, securityLevels),
                selectedThemes,
                selectedLanguages
        );
    }

    @Override
    public ResourceType getResourceType() {
        return OfflineModeConfig.RESOURCE_TYPE;
    }

    /**
     * Each call goes to the RPC, so the constructor and every initPropsInternal call fetch the
     * list again.
     */
    private List<String> getAvailableThemes() {
        return perspectiveRpc.getAllAvailableThemes();
    }

    // distinct display names of the locales of all available translations
    private List<String> getAvailableTranslationLanguages() {
        // For example, two translations that share a locale give a single entry.
        var languages = perspectiveRpc.getAllAvailableTranslations()
                .stream()
                .map(t -> t.getLocale().getDisplayName())
                .collect(Collectors.toSet());

        // order is not guaranteed by Collectors.toSet()
        return languages.stream().toList();
    }

    //prevents any list UI selection
    static class DisabledItemSelectionModel extends DefaultListSelectionModel {
        @Override
        public void setSelectionInterval(int index0, int index1) {
            // DefaultListSelectionModel ignores an interval with index -1, so rows never become
            // selected.
            super.setSelectionInterval(-1, -1);
        }
    }

    //keys for translations and tooltips
    private static class Keys {
        /**
         * Each tooltip key is its label key plus this postfix. For example, modeEnabledTip is
         * perspective.ProjectProps.OfflineMode.Enabled.Tooltip.
         */
        static String tipPostFix = ".Tooltip";
        static String baseKey = "perspective.ProjectProps.OfflineMode";
        static String title = baseKey + ".Title";
        static String modeEnabled = baseKey + ".Enabled";
        static String modeEnabledTip = modeEnabled + tipPostFix;
        static String tokenExpiry = baseKey + ".Security.TokenExpiration";
        static String tokenExpiryTip = tokenExpiry + tipPostFix;
        static String tokenExpiryUnits = tokenExpiry + ".Unit";
        static String alwaysAsk = baseKey + ".Security.AlwaysAskIdp";
        static String alwaysAskTip = alwaysAsk + tipPostFix;
        static String languages = baseKey + ".Languages";
        static String languagesTip = languages + tipPostFix;
        static String themes = baseKey + ".Themes";
        static String themesTip = themes + tipPostFix;
    }
}
