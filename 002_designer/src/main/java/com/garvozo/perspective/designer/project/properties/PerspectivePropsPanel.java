/*
 * Builds a Swing settings panel that edits one project properties object: update notifications,
 * locale, time zone, identity provider adapter, page timeouts, launch listing visibility and
 * thumbnail, and three closing messages. The constructor creates and lays out the widgets and
 * registers them with the inherited change listener. initPropsInternal copies stored properties
 * into the widgets and starts two background workers that fetch the locale list and the identity
 * provider adapters over a module RPC. When a worker finishes on the event thread, it rebuilds its
 * combo box with the listener detached, so the rebuild does not count as an edit. dryCommit checks
 * the input before a save, and commit reads every widget back into a fresh properties object.
 */
package com.garvozo.perspective.designer.project.properties;

import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.idp.IdpAdapterMeta;
import com.garvozo.ignition.common.i18n.LocaleComparator;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.gui.EnablerItemListener;
import com.garvozo.ignition.designer.propertyeditor.frameworkprops.ImageChooserField;
import com.garvozo.perspective.common.PerspectiveModuleRpc;
import com.garvozo.perspective.common.config.PerspectiveProjectProps;
import com.garvozo.plaf.ComboListCellRenderer;

import java.awt.Component;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Binds these widgets to PerspectiveProjectProps through the generic base panel, which supplies
 * listenTo and getListener for change tracking.
 */
public class PerspectivePropsPanel extends AbstractPerspectivePropsPanel<PerspectiveProjectProps> {
    private static final LoggerEx log = LoggerEx.newBuilder().build("PerspectivePropsPanel");

    /**
     * Upper bound for both page-timeout spinners: 36000 seconds is 10 hours.
     */
    private static final int MAX_PAGE_TIMEOUT_SECONDS = 36000;

    /**
     * Sentinel first entry of the IdP selector that stands for no adapter. commit recognises it by
     * reference, not by its id, and stores a null idp for it.
     */
    private static final SelectedIdpAdapter NONE_PLACEHOLDER_IDP = new SelectedIdpAdapter(
        "",
        IdpAdapterMeta.of(
            BundleUtil.i18n("perspective.ProjectProps.Props.IDP.None"),
            BundleUtil.i18n("perspective.ProjectProps.Props.IDP.Description"),
            ""
        )
    );

    /**
     * RPC proxy to the gateway module, called only from the background methods of the two workers
     * below.
     */
    private final PerspectiveModuleRpc perspectiveRpc;

    private JCheckBox notificationEnabled;
    private JTextArea updateMessage;
    private JSpinner updateTimeout;
    private JComboBox<Pair<String, Locale>> localeSelector;
    private JCheckBox includeSubLocales;
    /**
     * Full locale list from the last finished locale worker, including the Browser and Gateway
     * entries. refreshLocaleSelector filters it into the combo model, and it stays null until a
     * worker completes.
     */
    private List<Pair<String, Locale>> availableLocales;
    /**
     * Locale string from the last initPropsInternal call, returned by commit while the combo has
     * no selected item.
     */
    private String savedLocale;
    private JComboBox<String> timezoneSelector;
    private JLabel idpAdapterSelectorLabel;
    private JComboBox<SelectedIdpAdapter> idpAdapterSelector;
    private JSpinner desktopSessionTimeoutSpinner;
    private JSpinner mobileSessionTimeoutSpinner;
    private JCheckBox hideFromLaunch;
    private ImageChooserField imageChooserField;
    private JTextArea sessionClosedMessage;
    private JTextArea pageClosedMessage;
    private JTextArea loggedOutMessage;

    public PerspectivePropsPanel() {
        super(PerspectiveProjectProps.class, new MigLayout("ins 0, fill"));

        perspectiveRpc = ModuleRPCFactory.create(
            "com.garvozo.perspective",
            PerspectiveModuleRpc.class
        );

        notificationEnabled = new JCheckBox(BundleUtil.i18n("perspective.ProjectProps.Props.UpdateNotification.Enabled"));
        notificationEnabled.setFont(HeaderLabel.FONT);
        notificationEnabled.setToolTipText(BundleUtil.i18n("perspective.ProjectProps.Props.UpdateNotification.Enabled.Tooltip"));

        updateMessage = new JTextArea(6, 20);
        updateMessage.setToolTipText(BundleUtil.i18n("perspective.ProjectProps.Props.UpdateNotification.Message.Tooltip"));
        updateMessage.setLineWrap(true);
        updateMessage.setWrapStyleWord(true);
        // Starts disabled, and it and updateTimeout are handed to EnablerItemListener together
        // with the checkbox.
        updateMessage.setEnabled(false);

        // Defaults to the props class default, allows 1 to 999 seconds and steps by 5.
        updateTimeout = new JSpinner(new SpinnerNumberModel(PerspectiveProjectProps.DEFAULT_TIMEOUT, 1, 999, 5));
        updateTimeout.setToolTipText(BundleUtil.i18n("perspective.ProjectProps.Props.UpdateNotification.Timeout.Tooltip"));
        updateTimeout.setEnabled(false);

        localeSelector = new JComboBox<>();
        localeSelector.setToolTipText(BundleUtil.i18n("perspective.ProjectProps.Props.LocaleSelector.Tooltip"));
        // Shows each Pair by its Locale's display name, or by its special key when the Locale is
        // null.
        localeSelector.setRenderer(new ComboListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                JList<?> list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus
            ) {
                JLabel ret = (JLabel) super.getListCellRendererComponent(
                    list,
                    value,
                    index,
                    isSelected,
                    cellHasFocus
                );
                // The cast holds because the combo model is only ever filled by
                // refreshLocaleSelector with Pair<String, Locale> items.
                Pair<String, Locale> pair = (Pair<String, Locale>) value;
                if (pair == null) {
                    ret.setText("Unknown");
                } else if (pair.getRight() == null) {
                    // The left element of the pair may be a language tag for a Locale returned
                    // from the getAllAvailableLocales RPC call, or it may be a constant representing
                    // a special option (e.g. "Browser" or "Gateway").
                    if ("Browser".equals(pair.getLeft())) {
                        ret.setText("Browser");
                    } else if ("Gateway".equals(pair.getLeft())) {
                        ret.setText("Gateway");
                    } else {
                        ret.setText("Unknown");
                    }
                } else {
                    // The display name follows the JVM default locale, so
                    // Locale.forLanguageTag("fr-CA") shows as French (Canada) under an English
                    // default.
                    ret.setText(pair.getRight().getDisplayName());
                }
                return ret;
            }
        });

        includeSubLocales = new JCheckBox(BundleUtil.i18n("perspective.ProjectProps.Props.IncludeRegional"));
        includeSubLocales.setToolTipText(BundleUtil.i18n("perspective.ProjectProps.Props.IncludeRegional"));
        // Rebuilds the list when regional locales are toggled and passes the current item along,
        // which the filter in refreshLocaleSelector keeps even when it is regional.
        includeSubLocales.addItemListener(e -> refreshLocaleSelector(
            localeSelector.getItemAt(localeSelector.getSelectedIndex())
        ));

        // The model holds the two special choices first, then every JVM time zone ID.
        timezoneSelector = new JComboBox<>(getTimezoneIds());
        timezoneSelector.setToolTipText(BundleUtil.i18n("perspective.ProjectProps.Props.TimezoneSelector.Tooltip"));

        idpAdapterSelectorLabel = new JLabel(BundleUtil.i18n("perspective.ProjectProps.Props.IdpAdapterSelector.Label"));
        idpAdapterSelector = new JComboBox<>();
        idpAdapterSelector.setToolTipText(BundleUtil.i18n("perspective.ProjectProps.Props.IdpAdapterSelector.Tooltip"));
        idpAdapterSelector.setRenderer(new ComboListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                JList<?> list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus
            ) {
                JLabel ret = (JLabel) super.getListCellRendererComponent(
                    list,
                    value,
                    index,
                    isSelected,
                    cellHasFocus
                );
                // The value is null when the combo has no items, for example before the adapter
                // worker has filled it.
                SelectedIdpAdapter selectedIdpAdapter = (SelectedIdpAdapter) value;
                if (selectedIdpAdapter == null || selectedIdpAdapter.meta == null) {
                    ret.setText("Unknown");
                } else {
                    ret.setText(selectedIdpAdapter.meta.getName());
                    ret.setToolTipText(selectedIdpAdapter.meta.getDescription());
                }
                return ret;
            }
        });

        // Header
        var pageTimeoutHeader = new JLabel(BundleUtil.i18n("perspective.ProjectProps.Props.SessionTimeout.Header"));
        pageTimeoutHeader.setFont(HeaderLabel.FONT);

        // Desktop Timeout
        desktopSessionTimeoutSpinner = new JSpinner(new SpinnerNumberModel(30, 1, MAX_PAGE_TIMEOUT_SECONDS, 10));
        desktopSessionTimeoutSpinner.setToolTipText(BundleUtil.i18n("perspective.ProjectProps.Props.SessionTimeout.Desktop.Tooltip"));
        desktopSessionTimeoutSpinner.setEnabled(true);

        // Mobile Timeout
        mobileSessionTimeoutSpinner = new JSpinner(new SpinnerNumberModel(30, 1, MAX_PAGE_TIMEOUT_SECONDS, 10));
        mobileSessionTimeoutSpinner.setToolTipText(BundleUtil.i18n("perspective.ProjectProps.Props.SessionTimeout.Mobile.Tooltip"));
        mobileSessionTimeoutSpinner.setEnabled(true);

        // Hidden
        hideFromLaunch = new JCheckBox(BundleUtil.i18n("perspective.ProjectProps.Props.HideFromLaunch.Label"));
        hideFromLaunch.setToolTipText(BundleUtil.i18n("perspective.ProjectProps.Props.HideFromLaunch.Tooltip"));

        // Launch Thumbnail
        imageChooserField = new ImageChooserField();
        imageChooserField.setToolTipText(BundleUtil.i18n("perspective.ProjectProps.Props.LaunchIcon.Tooltip"));

        // Message on Session Closed
        sessionClosedMessage = new JTextArea(6, 20);
        sessionClosedMessage.setToolTipText(BundleUtil.i18n("perspective.ProjectProps.Props.SessionClosedMessage.ToolTip"));
        sessionClosedMessage.setLineWrap(true);
        sessionClosedMessage.setWrapStyleWord(true);

        // Message on Page Closed
        pageClosedMessage = new JTextArea(6, 20);
        pageClosedMessage.setToolTipText(BundleUtil.i18n("perspective.ProjectProps.Props.PageClosedMessage.ToolTip"));
        pageClosedMessage.setLineWrap(true);
        pageClosedMessage.setWrapStyleWord(true);

        // Message on Logged Out
        loggedOutMessage = new JTextArea(6, 20);
        loggedOutMessage.setToolTipText(BundleUtil.i18n("perspective.ProjectProps.Props.LoggedOutMessage.ToolTip"));
        loggedOutMessage.setLineWrap(true);
        loggedOutMessage.setWrapStyleWord(true);

        // Create the layout
        EnablerItemListener.install(notificationEnabled, false, new JComponent[]{updateMessage, updateTimeout});

        add(notificationEnabled);
        add(new JLabel(BundleUtil.i18n("perspective.ProjectProps.Props.UpdateNotification.Timeout")));
        add(updateTimeout);
        add(new JLabel("sec"), "wrap");

        // The message area spans the four cells of the row above (checkbox, label, spinner, unit)
        // and leaves a gap of 16 before the next row.
        add(new JScrollPane(updateMessage), "gapleft 4px, spanx 4, pushx, growx, wrap 16");

        // newline plus split puts the label and combo in one cell, and "wrap u" ends the row with
        // an unrelated-component gap.
        add(new JLabel(BundleUtil.i18n("perspective.ProjectProps.Props.LocaleSelector.Label")), "newline, split");
        add(localeSelector, "wmin 150, wrap u");
        add(includeSubLocales, "gapleft 4px, spanx 4, pushx, growx, wrap 16");

        add(hideFromLaunch, "gapleft 4px, spanx 4, pushx, growx, wrap 16");

        add(new JLabel(BundleUtil.i18n("perspective.ProjectProps.Props.LaunchIcon.Label")), "newline, split");
        add(imageChooserField, "spanx 5, grow, wrap u");

        add(new JLabel(BundleUtil.i18n("perspective.ProjectProps.Props.TimezoneSelector.Label")), "newline, split");
        add(timezoneSelector, "wmin 150, wrap u");

        // The label and selector are held in fields so that initPropsInternal can remove the whole
        // row when the props carry no idp.
        add(idpAdapterSelectorLabel, "newline, split");
        add(idpAdapterSelector, "wmin 150, wrap u");

        add(pageTimeoutHeader, "spanx 2, wrap");
        // A nested three-column grid (label, spinner, unit) keeps the two timeout rows aligned
        // apart from the outer layout.
        var container = new JPanel(new MigLayout("wrap 3, ins 4 8"));
        container.add(new JLabel(BundleUtil.i18n("perspective.ProjectProps.Props.SessionTimeout.Desktop")));
        container.add(desktopSessionTimeoutSpinner);
        container.add(new JLabel("sec"));
        container.add(new JLabel(BundleUtil.i18n("perspective.ProjectProps.Props.SessionTimeout.Mobile")));
        container.add(mobileSessionTimeoutSpinner);
        container.add(new JLabel("sec"));
        add(container, "wrap 16");
        var sessionClosedMessageHeader = new JLabel(BundleUtil.i18n("perspective.ProjectProps.Props.SessionClosedMessage.Header"));
        sessionClosedMessageHeader.setFont(HeaderLabel.FONT);
        add(sessionClosedMessageHeader, "wrap 16");
        add(new JScrollPane(sessionClosedMessage), "gapleft 4px, spanx 4, pushx, growx, wrap 16");

        var pageClosedMessageHeader = new JLabel(BundleUtil.i18n("perspective.ProjectProps.Props.PageClosedMessage.Header"));
        pageClosedMessageHeader.setFont(HeaderLabel.FONT);
        add(pageClosedMessageHeader, "wrap 16");
        add(new JScrollPane(pageClosedMessage), "gapleft 4px, spanx 4, pushx, growx, wrap 16");

        var loggedOutMessageHeader = new JLabel(BundleUtil.i18n("perspective.ProjectProps.Props.LoggedOutMessage.Header"));
        loggedOutMessageHeader.setFont(HeaderLabel.FONT);
        add(loggedOutMessageHeader, "wrap 16");
        add(new JScrollPane(loggedOutMessage), "gapleft 4px, spanx 4, pushx, growx");

        // Registers the editable widgets with the inherited listener. The locale and IdP combos
        // are later detached and registered again by their refresh code.
        listenTo(new AbstractButton[]{notificationEnabled, hideFromLaunch});
        listenTo(new JTextComponent[]{updateMessage, sessionClosedMessage, pageClosedMessage, loggedOutMessage});
        listenTo(new JSpinner[]{updateTimeout, desktopSessionTimeoutSpinner, mobileSessionTimeoutSpinner});
        listenTo(new JComboBox[]{localeSelector, idpAdapterSelector, timezoneSelector});
        // Changes to the image chooser are tracked through its "path" property.
        imageChooserField.addPropertyChangeListener("path", getListener());
    }

    /**
     * A combo item that pairs an adapter id with its metadata. The renderer shows the metadata
     * name and description, and commit keeps only the id.
     */
    private static class SelectedIdpAdapter {
        private final String id;
        private final IdpAdapterMeta meta;

        private SelectedIdpAdapter(String id, IdpAdapterMeta meta) {
            this.id = id;
            this.meta = meta;
        }
    }

    private static String[] getTimezoneIds() {
        // ArrayUtils.insert returns a new array with "Gateway Timezone" at index 0 and "Client
        // Timezone" at index 1, followed by the IDs from TimeZone.getAvailableIDs().
        return ArrayUtils.insert(0, TimeZone.getAvailableIDs(), "Gateway Timezone", "Client Timezone");
    }

    @Override
    public boolean dryCommit() {
        // Holds back a save only when notifications are on and the message is blank.
        // StringUtils.isBlank treats text made only of whitespace as blank.
        if (notificationEnabled.isSelected() && StringUtils.isBlank(updateMessage.getText())) {
            String cancel = BundleUtil.i18n("words.cancel");
            String reset = BundleUtil.i18n("perspective.ProjectProps.Props.UpdateNotification.MissingMessage.Reset");
            // Because custom options are passed, the return value is an index: 0 for reset, 1 for
            // cancel, or CLOSED_OPTION (-1) when the dialog is closed.
            int response = JOptionPane.showOptionDialog(
                PerspectivePropsPanel.this,
                BundleUtil.i18n("perspective.ProjectProps.Props.UpdateNotification.MissingMessage"),
                BundleUtil.i18n("perspective.ProjectProps.Props.UpdateNotification.MissingMessage.Title"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                new Object[]{reset, cancel},
                reset
            );
            // OK_OPTION is 0, which matches the reset button's index. Cancel (1) and closing the
            // dialog (-1) both refuse the save.
            if (response == JOptionPane.OK_OPTION) {
                // Fills in a default message that carries a {timeLeft} placeholder and lets the
                // save go ahead.
                updateMessage.setText(
                    "This project has been changed. Please save your work, this session will " +
                        "automatically update in {timeLeft} seconds."
                );
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public String getCategory() {
        return "perspective.props";
    }

    @Override
    public String getTitleKey() {
        return "perspective.ProjectProps.Props.Title";
    }

    @Override
    public void initPropsInternal(PerspectiveProjectProps props) {
        // A null argument is replaced by a default props object, so the field reads below always
        // have an object to read from.
        props = props != null ? props : new PerspectiveProjectProps();
        // Kept so that commit can return it if the locale list never loads or nothing is selected.
        savedLocale = props.locale;
        // Builds the selection key in the same shape the locale worker produces. Browser and
        // Gateway get a null Locale and other values get the parsed tag, so Pair equality can
        // match a list entry: "de-DE" matches the worker's pair when the RPC returns an equal
        // Locale.
        Pair<String, Locale> locale = Pair.of(
            props.locale,
            "Browser".equals(props.locale) || "Gateway".equals(props.locale)
                ? null
                : Locale.forLanguageTag(props.locale)
        );

        // Only UpdateMode.Notify ticks the box, and commit maps an unticked box to Instant.
        notificationEnabled.setSelected(props.updateMode == PerspectiveProjectProps.UpdateMode.Notify);
        timezoneSelector.setSelectedItem(props.timezone);
        updateMessage.setText(props.updateMessage);
        updateTimeout.setValue(props.updateTimeout);
        desktopSessionTimeoutSpinner.setValue(props.desktopPageTimeoutSeconds);
        mobileSessionTimeoutSpinner.setValue(props.mobilePageTimeoutSeconds);
        hideFromLaunch.setSelected(props.hideFromLaunchListings);
        imageChooserField.setPath(props.thumbnailPath);
        sessionClosedMessage.setText(props.sessionClosedMessage);
        pageClosedMessage.setText(props.pageClosedMessage);
        loggedOutMessage.setText(props.loggedOutMessage);

        // Locales arrive asynchronously; the selector stays empty until the worker finishes, and
        // commit keeps the saved locale until then.
        new AvailableLocalesWorker(locale).execute();

        // Without a stored idp, the IdP row is removed from the panel and its selector stays
        // empty, so commit writes a null idp.
        if (props.idp == null) {
            remove(idpAdapterSelectorLabel);
            remove(idpAdapterSelector);
        } else {
            new AvailableIdpAdaptersWorker(props.idp).execute();
        }
    }

    private void refreshLocaleSelector(Pair<String, Locale> selectedLocale) {
        // Detaches the inherited listener so that clearing and replacing the model are not
        // reported as edits. listenTo attaches it again at the end.
        localeSelector.removeItemListener(getListener());
        localeSelector.removeAllItems();
        // Reads availableLocales, which the locale worker sets. The filters drop null pairs, then
        // keep special entries and locales with a non-blank display name. Unless regional locales
        // are shown, they then keep only the selected pair and locales with a language only.
        // Example with the box unticked: Browser (null Locale) passes because both Optionals are
        // empty, "en" passes with a blank country and variant, and "en-US" is dropped unless it
        // equals selectedLocale.
        localeSelector.setModel(
            new DefaultComboBoxModel<>(
                availableLocales.stream()
                    // check if left is null here too?
                    .filter(Objects::nonNull)
                    .filter(l -> Objects.isNull(l.getRight()) || StringUtils.isNotBlank(l.getRight().getDisplayName()))
                    .filter(l -> includeSubLocales.isSelected()
                        || Objects.equals(selectedLocale, l)
                        || Optional.ofNullable(l.getRight()).map(Locale::getCountry).map(StringUtils::isBlank).orElse(true)
                            && Optional.ofNullable(l.getRight()).map(Locale::getVariant).map(StringUtils::isBlank).orElse(true)
                    )
                    .toArray(Pair[]::new)
            )
        );
        // Reselects the pair the caller passed; the match compares both the key and the Locale.
        localeSelector.setSelectedItem(selectedLocale);
        listenTo(new JComboBox[]{localeSelector});
    }

    /**
     * Fetches the locale list off the event thread, then applies it in done() on the event thread.
     */
    private class AvailableLocalesWorker extends SwingWorker<List<Pair<String, Locale>>, Object> {

        /**
         * The pair to select once the list arrives, built by initPropsInternal from the stored
         * locale.
         */
        Pair<String, Locale> locale;

        AvailableLocalesWorker(Pair<String, Locale> locale) {
            this.locale = locale;
        }

        @Override
        protected List<Pair<String, Locale>> doInBackground() {
            // Sorts the RPC locales with LocaleComparator and keys each by its language tag.
            // Browser and Gateway, each with a null Locale, are then inserted at index 0, so the
            // two special entries always come first.
            return perspectiveRpc
                .getAllAvailableLocales()
                .stream()
                .sorted(new LocaleComparator())
                .map(l -> Pair.of(l.toLanguageTag(), l))
                .collect(Collectors.collectingAndThen(Collectors.toList(), pairs -> {
                    pairs.addAll(0, List.of(
                        Pair.of("Browser", null),
                        Pair.of("Gateway", null)
                    ));
                    return pairs;
                }));
        }

        @Override
        protected void done() {
            try {
                // get() rethrows a failure from the background work. The catch then logs it and
                // leaves both availableLocales and the selector unchanged.
                availableLocales = get();
                refreshLocaleSelector(locale);
            } catch (Exception e) {
                log.error("Error occurred while attempting to initialize locale selector", e);
            }
        }
    }

    /**
     * Fetches the map of adapter ids to metadata and rebuilds the selector, selecting the entry
     * whose id equals the stored one.
     */
    private class AvailableIdpAdaptersWorker extends SwingWorker<Map<String, IdpAdapterMeta>, Object> {

        /**
         * The stored idp id to preselect, compared with StringUtils.equals.
         */
        String idpAdapter;

        AvailableIdpAdaptersWorker(String idpAdapter) {
            this.idpAdapter = idpAdapter;
        }

        @Override
        protected Map<String, IdpAdapterMeta> doInBackground() {
            return perspectiveRpc.getAllAvailableIdpAdapters();
        }

        @Override
        protected void done() {
            try {
                Map<String, IdpAdapterMeta> availableIdpAdapters = get();
                // The listener is detached during the rebuild, so filling the combo is not
                // reported as a change.
                idpAdapterSelector.removeItemListener(getListener());
                idpAdapterSelector.removeAllItems();
                // Added first to an empty model, so it becomes the selected item and stays
                // selected when no id matches the stored idp.
                idpAdapterSelector.addItem(NONE_PLACEHOLDER_IDP);

                // Adapters follow the placeholder in the map's iteration order.
                for (Map.Entry<String, IdpAdapterMeta> availableIdpAdapter : availableIdpAdapters.entrySet()) {
                    String id = availableIdpAdapter.getKey();
                    IdpAdapterMeta meta = availableIdpAdapter.getValue();
                    SelectedIdpAdapter selectedIdpAdapter = new SelectedIdpAdapter(id, meta);
                    idpAdapterSelector.addItem(selectedIdpAdapter);
                    if (StringUtils.equals(idpAdapter, id)) {
                        idpAdapterSelector.setSelectedItem(selectedIdpAdapter);
                    }
                }
                // Reached only when get() succeeded, which is also the only path on which the
                // listener was removed.
                listenTo(new JComboBox[]{idpAdapterSelector});
            } catch (Exception e) {
                log.error("Error occurred while attempting to refresh the IdP Adapter selector", e);
            }
        }
    }

    @Override
    public Object commit() {
        // Builds a new props object from the widget state on each call; no earlier props instance
        // is reused.
        PerspectiveProjectProps props = new PerspectiveProjectProps();

        props.updateMode = notificationEnabled.isSelected() ?
            PerspectiveProjectProps.UpdateMode.Notify :
            PerspectiveProjectProps.UpdateMode.Instant;

        props.updateMessage = updateMessage.getText();
        // The spinner value is an Object from SpinnerNumberModel, converted to an integer through
        // TypeUtilities.toInteger.
        props.updateTimeout = TypeUtilities.toInteger(updateTimeout.getValue());

        // getItemAt returns null for index -1, for example before the locale list has loaded; the
        // saved locale is then kept.
        Pair<String, Locale> selectedLocale = localeSelector.getItemAt(localeSelector.getSelectedIndex());
        props.locale = selectedLocale != null ? selectedLocale.getLeft() : savedLocale;

        // Either one of the two special labels or a JVM time zone ID, as listed by getTimezoneIds.
        props.timezone = (String) timezoneSelector.getSelectedItem();

        SelectedIdpAdapter selectedIdp = (SelectedIdpAdapter) idpAdapterSelector.getSelectedItem();
        // Null when the selector has no items (the row was removed or not yet loaded) or when the
        // placeholder is chosen.
        props.idp = selectedIdp == null || selectedIdp == NONE_PLACEHOLDER_IDP ? null : selectedIdp.id;

        props.desktopPageTimeoutSeconds = TypeUtilities.toInteger(desktopSessionTimeoutSpinner.getValue());
        props.mobilePageTimeoutSeconds = TypeUtilities.toInteger(mobileSessionTimeoutSpinner.getValue());
        props.hideFromLaunchListings = hideFromLaunch.isSelected();
        // The path property of the image chooser, whose changes the constructor listens to.
        props.thumbnailPath = imageChooserField.getPath();

        props.sessionClosedMessage = sessionClosedMessage.getText();
        props.pageClosedMessage = pageClosedMessage.getText();

        props.loggedOutMessage = loggedOutMessage.getText();

        return props;
    }

    @Override
    public ResourceType getResourceType() {
        return PerspectiveProjectProps.RESOURCE_TYPE;
    }
}
