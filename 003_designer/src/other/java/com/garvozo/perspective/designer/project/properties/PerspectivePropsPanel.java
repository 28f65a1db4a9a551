/*
 * Swing editor panel for a Perspective project's settings. initPropsInternal copies a
 * PerspectiveProjectProps into the widgets and starts two SwingWorkers that fetch the available
 * locales and the configured identity provider over the module RPC. commit reads every widget into
 * a new props object, and dryCommit runs a check just before it. The locale list is held in
 * availableLocales once its worker finishes, and refreshLocaleSelector filters it each time the
 * locale combo is rebuilt. So the locale combo stays empty until that worker completes, and commit
 * falls back to loadedLocale meanwhile.
 */
package com.garvozo.perspective.designer.project.properties;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.idp.IdentityProviderMeta;
import com.garvozo.ignition.common.i18n.LocaleUtils;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.gui.EnablerItemListener;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.propertyeditor.frameworkprops.ImageChooserField;
import com.garvozo.perspective.common.config.PerspectiveProjectProps;
import com.garvozo.perspective.common.rpc.PerspectiveModuleRpc;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.plaf.ComboListCellRenderer;

import java.awt.Component;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The superclass is given the props class and the panel's layout; listenTo and getListener, used
 * below for change tracking, are inherited from it.
 */
public class PerspectivePropsPanel extends AbstractPerspectivePropsPanel<PerspectiveProjectProps> {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build( "PerspectivePropsPanel" );
    /**
     * 60 * 60 * 10 = 36,000 seconds, ten hours; the upper bound of both page timeout spinners.
     */
    private static final int MAX_PAGE_TIMEOUT_SECONDS = 60 * 60 * 10;

    /**
     * Entry meaning no identity provider. Its null id, together with the identity comparison in
     * commit, makes selecting it store a null idp.
     */
    private static final SelectedIdentityProvider NONE_PLACEHOLDER_IDP = new SelectedIdentityProvider(
        null,
        BundleUtil.i18n( "perspective.ProjectProps.Props.IDP.None" ),
        BundleUtil.i18n( "perspective.ProjectProps.Props.IDP.Description" )
    );

    /**
     * Fetched once here and used by both background workers, which call it off the event thread.
     */
    private final PerspectiveModuleRpc perspectiveRpc;

    private final JCheckBox notificationEnabled;
    private final JTextArea updateMessage;
    private final JSpinner updateTimeout;

    private final JComboBox<Pair<String, Locale>> localeSelector;
    private final JCheckBox includeSubLocales;
    /**
     * Sorted locales from AvailableLocalesWorker, led by the Browser and Gateway entries; null
     * until that worker first succeeds.
     */
    private List<Pair<String, Locale>> availableLocales;
    /**
     * Raw locale string of the last loaded props; commit uses it when the locale combo has no
     * selection yet.
     */
    private String loadedLocale;

    private final JComboBox<String> timezoneSelector;

    private final JLabel identityProviderSelectorLabel;
    private final JComboBox<SelectedIdentityProvider> identityProviderSelector;

    private final JSpinner desktopSessionTimeoutSpinner;
    private final JSpinner mobileSessionTimeoutSpinner;

    private final JCheckBox hideFromLaunch;
    private final ImageChooserField imageChooserField;

    private final JTextArea sessionClosedMessage;
    private final JTextArea pageClosedMessage;
    private final JTextArea loggedOutMessage;

    public PerspectivePropsPanel( DesignerContext context ) {
        super( PerspectiveProjectProps.class, new MigLayout( "ins 0, fill" ) );

        perspectiveRpc = DesignerHook.get( context ).getRpc();

        notificationEnabled = new JCheckBox( BundleUtil.i18n( "perspective.ProjectProps." +
            "Props.UpdateNotification.Enabled" ) );
        notificationEnabled.setFont( HeaderLabel.FONT );
        notificationEnabled.setToolTipText( BundleUtil.i18n( "perspective.ProjectProps." +
            "Props.UpdateNotification.Enabled.Tooltip" ) );

        updateMessage = new JTextArea( 6, 20 );
        updateMessage.setToolTipText( BundleUtil.i18n( "perspective.ProjectProps." +
            "Props.UpdateNotification.Message.Tooltip" ) );
        updateMessage.setLineWrap( true );
        updateMessage.setWrapStyleWord( true );
        // Starts disabled, matching the notification checkbox, which starts unchecked.
        updateMessage.setEnabled( false );

        // Starts at 30, range 1 to 999, step 5.
        updateTimeout = new JSpinner( new SpinnerNumberModel( 30, 1, 999, 5 ) );
        updateTimeout.setToolTipText( BundleUtil.i18n( "perspective.ProjectProps." +
            "Props.UpdateNotification.Timeout.Tooltip" ) );
        updateTimeout.setEnabled( false );

        localeSelector = new JComboBox<>();
        localeSelector.setToolTipText( BundleUtil.i18n( "perspective.ProjectProps." +
            "Props.LocaleSelector.Tooltip" ) );
        // Items are pairs of a stored string and a Locale. Browser and Gateway have a null Locale
        // and show their key; real locales show Locale.getDisplayName in the designer's default
        // locale.
        localeSelector.setRenderer( new ComboListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus
            ) {
                JLabel ret = (JLabel) super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );

                @SuppressWarnings( "unchecked" )
                Pair<String, Locale> pair = ( (Pair<String, Locale>) value );

                // Null when nothing is selected, e.g. while the combo is still empty before the
                // locale worker finishes.
                if ( pair == null ) {
                    ret.setText( "Unknown" );
                } else if ( pair.getRight() == null ) {
                    if ( "Browser".equals( pair.getLeft() ) ) {
                        ret.setText( "Browser" );
                    } else if ( "Gateway".equals( pair.getLeft() ) ) {
                        ret.setText( "Gateway" );
                    } else {
                        ret.setText( "Unknown" );
                    }
                } else {
                    ret.setText( pair.getRight().getDisplayName() );
                }

                return ret;
            }
        } );

        includeSubLocales = new JCheckBox( BundleUtil.i18n( "perspective.ProjectProps.Props.IncludeRegional" ) );
        includeSubLocales.setToolTipText( BundleUtil.i18n( "perspective.ProjectProps.Props.IncludeRegional" ) );
        // Toggling rebuilds the list, passing the current selection so it stays listed even when
        // it is a regional locale that the new filter would hide.
        includeSubLocales.addItemListener( e -> refreshLocaleSelector( localeSelector.getItemAt( localeSelector.getSelectedIndex() ) ) );

        // Two pseudo-entries lead the list, followed by every ID from TimeZone.getAvailableIDs.
        timezoneSelector = new JComboBox<>( PerspectivePropsPanel.getTimezoneIds() );
        timezoneSelector.setToolTipText( BundleUtil.i18n( "perspective.ProjectProps.Props.TimezoneSelector.Tooltip" ) );

        identityProviderSelectorLabel = new JLabel( BundleUtil.i18n( "perspective.ProjectProps.Props.IdentityProviderSelector.Label" ) );
        identityProviderSelector = new JComboBox<>();
        identityProviderSelector.setToolTipText( BundleUtil.i18n( "perspective.ProjectProps.Props.IdentityProviderSelector.Tooltip" ) );
        // A provider whose lookup found nothing has a null name and renders as "Unknown"; the
        // description becomes the cell tooltip.
        identityProviderSelector.setRenderer( new ComboListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus
            ) {
                JLabel ret = (JLabel) super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );

                SelectedIdentityProvider selectedIdentityProvider = (SelectedIdentityProvider) value;

                if ( selectedIdentityProvider == null ) {
                    ret.setText( "Unknown" );
                } else {
                    ret.setText( selectedIdentityProvider.name() == null ? "Unknown" : selectedIdentityProvider.name() );
                    ret.setToolTipText( selectedIdentityProvider.description() );
                }
                return ret;
            }

        } );

        JLabel pageTimeoutHeader = new JLabel( BundleUtil.i18n( "perspective.ProjectProps." +
            "Props.SessionTimeout.Header" ) );
        pageTimeoutHeader.setFont( HeaderLabel.FONT );

        // Starts at 30 seconds, range 1 to 36,000, step 10; the mobile spinner below uses the same
        // model.
        desktopSessionTimeoutSpinner = new JSpinner( new SpinnerNumberModel( 30, 1, MAX_PAGE_TIMEOUT_SECONDS, 10 ) );
        desktopSessionTimeoutSpinner.setToolTipText( BundleUtil.i18n( "perspective.ProjectProps." +
            "Props.SessionTimeout.Desktop.Tooltip" ) );
        desktopSessionTimeoutSpinner.setEnabled( true );

        mobileSessionTimeoutSpinner = new JSpinner( new SpinnerNumberModel( 30, 1, MAX_PAGE_TIMEOUT_SECONDS, 10 ) );
        mobileSessionTimeoutSpinner.setToolTipText( BundleUtil.i18n( "perspective.ProjectProps." +
            "Props.SessionTimeout.Mobile.Tooltip" ) );
        mobileSessionTimeoutSpinner.setEnabled( true );

        hideFromLaunch = new JCheckBox();
        hideFromLaunch.setText( BundleUtil.i18n( "perspective.ProjectProps.Props.HideFromLaunch.Label" ) );
        hideFromLaunch.setToolTipText( BundleUtil.i18n( "perspective.ProjectProps.Props.HideFromLaunch.Tooltip" ) );

        imageChooserField = new ImageChooserField();
        imageChooserField.setToolTipText( BundleUtil.i18n( "perspective.ProjectProps.Props.LaunchIcon.Tooltip" ) );

        sessionClosedMessage = new JTextArea( 6, 20 );
        sessionClosedMessage.setToolTipText( BundleUtil.i18n( "perspective.ProjectProps.Props.SessionClosedMessage.ToolTip" ) );
        sessionClosedMessage.setLineWrap( true );
        sessionClosedMessage.setWrapStyleWord( true );

        pageClosedMessage = new JTextArea( 6, 20 );
        pageClosedMessage.setToolTipText( BundleUtil.i18n( "perspective.ProjectProps.Props.PageClosedMessage.ToolTip" ) );
        pageClosedMessage.setLineWrap( true );
        pageClosedMessage.setWrapStyleWord( true );

        loggedOutMessage = new JTextArea( 6, 20 );
        loggedOutMessage.setToolTipText( BundleUtil.i18n( "perspective.ProjectProps.Props.LoggedOutMessage.ToolTip" ) );
        loggedOutMessage.setLineWrap( true );
        loggedOutMessage.setWrapStyleWord( true );

        // Layout components
        EnablerItemListener.install( notificationEnabled, false, updateMessage, updateTimeout );

        add( notificationEnabled );
        add( new JLabel( BundleUtil.i18n( "perspective.ProjectProps." +
            "Props.UpdateNotification.Timeout" ) ) );
        add( updateTimeout );
        add( new JLabel( "sec" ), "wrap" );

        // Spans four columns so the text area takes the full width of the row above: checkbox,
        // timeout label, spinner and "sec".
        add( new JScrollPane( updateMessage ),
            "gapleft 4px, spanx 4, pushx, growx, wrap 16" );

        // "split" keeps the label and the combo that follows in one cell.
        add( new JLabel( BundleUtil.i18n( "perspective.ProjectProps." +
            "Props.LocaleSelector.Label" ) ), "newline, split" );
        add( localeSelector, "wmin 150, wrap u" );
        add( includeSubLocales, "gapleft 4px, spanx 4, pushx, growx, wrap 16" );
        add( hideFromLaunch, "gapleft 4px, spanx 4, pushx, growx, wrap 16");

        add( new JLabel( BundleUtil.i18n( "perspective.ProjectProps." +
            "Props.LaunchIcon.Label" ) ), "newline, split" );
        add( imageChooserField, "spanx 5, grow, wrap u");

        add( new JLabel( BundleUtil.i18n( "perspective.ProjectProps." +
            "Props.TimezoneSelector.Label" ) ), "newline, split" );
        add( timezoneSelector, "wmin 150, wrap u" );

        add( identityProviderSelectorLabel, "newline, split" );
        add( identityProviderSelector, "wmin 150, wrap u" );

        add( pageTimeoutHeader,
            "spanx 2, wrap" );

        // Nested three-column grid, so each label, spinner and "sec" unit form one row.
        JPanel container1 = new JPanel( new MigLayout( "wrap 3, ins 4 8" ) );

        container1.add( new JLabel( BundleUtil.i18n( "perspective.ProjectProps." +
            "Props.SessionTimeout.Desktop" ) ) );
        container1.add( desktopSessionTimeoutSpinner );
        container1.add( new JLabel( "sec" ) );

        container1.add( new JLabel( BundleUtil.i18n( "perspective.ProjectProps." +
            "Props.SessionTimeout.Mobile" ) ) );
        container1.add( mobileSessionTimeoutSpinner );
        container1.add( new JLabel( "sec" ) );

        add( container1, "wrap 16" );

        JLabel sessionClosedMessageHeader = new JLabel( BundleUtil.i18n( "perspective.ProjectProps." +
            "Props.SessionClosedMessage.Header" ) );
        sessionClosedMessageHeader.setFont( HeaderLabel.FONT );

        add( sessionClosedMessageHeader, "wrap 16" );
        add( new JScrollPane( sessionClosedMessage ),
            "gapleft 4px, spanx 4, pushx, growx, wrap 16" );

        JLabel pageClosedMessageHeader = new JLabel( BundleUtil.i18n( "perspective.ProjectProps." +
            "Props.PageClosedMessage.Header" ) );
        pageClosedMessageHeader.setFont( HeaderLabel.FONT );

        add( pageClosedMessageHeader, "wrap 16" );
        add( new JScrollPane( pageClosedMessage ),
            "gapleft 4px, spanx 4, pushx, growx, wrap 16" );

        JLabel loggedOutMessageHeader = new JLabel( BundleUtil.i18n( "perspective.ProjectProps." +
            "Props.LoggedOutMessage.Header" ) );
        loggedOutMessageHeader.setFont( HeaderLabel.FONT );
        add( loggedOutMessageHeader,
            "wrap 16" );
        add( new JScrollPane( loggedOutMessage ),
            "gapleft 4px, spanx 4, pushx, growx" );

        // Register listeners
        listenTo( notificationEnabled, hideFromLaunch );
        listenTo( updateMessage, sessionClosedMessage, pageClosedMessage, loggedOutMessage );
        listenTo( updateTimeout, desktopSessionTimeoutSpinner, mobileSessionTimeoutSpinner );
        // The locale and identity provider combos are detached from and reattached to the shared
        // listener whenever their items are rebuilt.
        listenTo( localeSelector, identityProviderSelector, timezoneSelector );

        // The image chooser is tracked through its "path" property change instead of listenTo.
        imageChooserField.addPropertyChangeListener( "path", getListener() );
    }

    /**
     * ArrayUtils.insert returns a new array with both labels at indices 0 and 1. commit stores the
     * chosen string as is, so picking one writes that label to props.timezone.
     */
    private static String[] getTimezoneIds() {
        return ArrayUtils.insert( 0,
            TimeZone.getAvailableIDs(),
            "Gateway Timezone",
            "Client Timezone"
        );
    }

    /**
     * Returns false to stop the commit. The one rule checked is that an enabled update
     * notification needs a non-blank message.
     */
    public boolean dryCommit() {
        if ( notificationEnabled.isSelected() && StringUtils.isBlank( updateMessage.getText() ) ) {
            String cancel = BundleUtil.i18n( "words.cancel" );
            String reset = BundleUtil.i18n( "perspective.ProjectProps.Props.UpdateNotification." +
                "MissingMessage.Reset" );
            int response = JOptionPane.showOptionDialog(
                this,
                BundleUtil.i18n( "perspective.ProjectProps.Props.UpdateNotification.MissingMessage" ),
                BundleUtil.i18n( "perspective.ProjectProps.Props.UpdateNotification." +
                    "MissingMessage.Title" ),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                new String[] {
                    reset,
                    cancel
                },
                reset
            );

            // Index 0 is the reset option; cancel returns 1 and closing the dialog returns -1, and
            // both take the false branch.
            if ( response == 0 ) {
                // Fills in a default message and lets the commit proceed; the {timeLeft} token is
                // stored literally in the text.
                updateMessage.setText( "This project has been changed. Please save your work, this session will automatically update in {timeLeft} seconds." );
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    public String getCategory() {
        return "perspective.props";
    }

    public String getTitleKey() {
        return "perspective.ProjectProps.Props.Title";
    }

    @Override
    public void initPropsInternal( PerspectiveProjectProps props ) {
        // Missing props are replaced by a default instance, so every widget below gets a value.
        props = props != null ? props : new PerspectiveProjectProps();
        loadedLocale = props.locale;

        // Builds a pair shaped like the worker's entries so that setSelectedItem can match it. For
        // example "de-DE" gives ("de-DE", Locale de_DE), which equals the worker's pair because
        // Pair equality compares both sides and toLanguageTag returns "de-DE".
        Pair<String, Locale> locale = Pair.of(
            props.locale,
            ( !"Browser".equals( props.locale ) && !"Gateway".equals( props.locale ) )
                ? Locale.forLanguageTag( props.locale )
                : null
        );

        notificationEnabled.setSelected( props.updateMode == PerspectiveProjectProps.UpdateMode.Notify );
        timezoneSelector.setSelectedItem( props.timezone );
        updateMessage.setText( props.updateMessage );
        updateTimeout.setValue( props.updateTimeout );
        desktopSessionTimeoutSpinner.setValue( props.desktopPageTimeoutSeconds );
        mobileSessionTimeoutSpinner.setValue( props.mobilePageTimeoutSeconds );
        hideFromLaunch.setSelected( props.hideFromLaunchListings );
        imageChooserField.setPath( props.thumbnailPath );
        sessionClosedMessage.setText( props.sessionClosedMessage );
        pageClosedMessage.setText( props.pageClosedMessage );
        loggedOutMessage.setText( props.loggedOutMessage );

        // Asynchronous: the combo is filled, and this pair selected, only in the worker's done
        // method.
        new AvailableLocalesWorker( locale ).execute();

        // With no configured idp the label and combo are removed from the panel and the combo
        // stays empty, so commit writes a null idp.
        if ( props.idp == null ) {
            remove( identityProviderSelectorLabel );
            remove( identityProviderSelector );
        } else {
            new AvailableIdentityProvidersWorker( props.idp ).execute();
        }
    }

    /**
     * Fetches the locale list off the event thread, then stores it and fills the combo on the
     * event thread.
     */
    private class AvailableLocalesWorker extends SwingWorker<List<Pair<String, Locale>>, Object> {

        Pair<String, Locale> locale;

        AvailableLocalesWorker( Pair<String, Locale> locale ) {
            this.locale = locale;
        }

        @Override
        protected List<Pair<String, Locale>> doInBackground() {
            // Sorted with LocaleUtils.LOCALE_COMPARATOR, then each Locale is keyed by its language
            // tag, the form stored in props.locale.
            return perspectiveRpc.getAllAvailableLocales().stream()
                .sorted( LocaleUtils.LOCALE_COMPARATOR )
                .map( l -> Pair.of( l.toLanguageTag(), l ) )
                .collect(
                    Collectors.collectingAndThen(
                        Collectors.toList(),
                        pairs -> {
                            // Inserted after sorting so Browser and Gateway always come first,
                            // whatever the comparator does.
                            pairs.addAll( 0, List.of( Pair.of( "Browser", null ), Pair.of( "Gateway", null ) ) );
                            return pairs;
                        }
                    )
                );
        }

        @Override
        protected void done() {
            try {
                // get rethrows a failure from doInBackground; it is logged, availableLocales stays
                // as it was and the combo is not rebuilt.
                availableLocales = get();
                refreshLocaleSelector( this.locale );
            } catch ( Exception e ) {
                LOG.error( "Error occurred while attempting to initialize locale selector", e );
            }
        }
    }

    /**
     * Rebuilds the combo from availableLocales, hiding regional locales unless the checkbox is on
     * or the locale is the one being selected. Requires availableLocales to be loaded.
     */
    private void refreshLocaleSelector( Pair<String, Locale> selectedLocale ) {
        // Detached so that clearing and replacing the model is not reported through the panel's
        // listener; reattached at the end.
        localeSelector.removeItemListener(getListener());
        localeSelector.removeAllItems();
        localeSelector.setModel(
            new DefaultComboBoxModel<>(
                availableLocales.stream()
                    .filter(Objects::nonNull)
                    .filter(l -> Objects.isNull(l.getRight()) || StringUtils.isNotBlank(l.getRight().getDisplayName()))
                    .filter(
                        l -> includeSubLocales.isSelected()
                            || Objects.equals(selectedLocale, l)
                            || (
                            Optional.ofNullable(l.getRight())
                                .map(Locale::getCountry)
                                .map(StringUtils::isBlank)
                                .orElse(
                                    true
                                )
                                && Optional.ofNullable(l.getRight())
                                .map(Locale::getVariant)
                                .map(StringUtils::isBlank)
                                .orElse(
                                    true
                                )
                        )
                    )
                    .toArray(Pair[]::new)
            )
        );
        // Re-selects the given pair in the new model, restoring the selection lost when the model
        // was replaced.
        localeSelector.setSelectedItem( selectedLocale );
        listenTo( localeSelector );
    }

    /**
     * Looks up one configured provider by id and fills the combo with just the placeholder and
     * that provider.
     */
    private class AvailableIdentityProvidersWorker extends SwingWorker<Optional<IdentityProviderMeta>, Object> {
        private final String identityProvider;

        private AvailableIdentityProvidersWorker( String identityProvider ) {
            // Only started when props.idp is non-null, which this check enforces.
            this.identityProvider = Objects.requireNonNull( identityProvider, "identityProvider cannot be null" );
        }

        @Override
        protected Optional<IdentityProviderMeta> doInBackground() {
            // Empty when the gateway has no provider for this id.
            return perspectiveRpc.getIdentityProvider( identityProvider );
        }

        @Override
        protected void done() {
            try {
                identityProviderSelector.removeItemListener(getListener());
                identityProviderSelector.removeAllItems();
                // The placeholder always comes first, so the user can clear the provider.
                identityProviderSelector.addItem( NONE_PLACEHOLDER_IDP );

                // Unknown ids still yield an entry with the id but null name and description; it
                // renders as "Unknown" and commit keeps the id.
                SelectedIdentityProvider selectedIdentityProvider = get()
                    .map( ( meta ) -> {
                        String name = meta.getName();
                        String description = meta.getDescription().orElse( null );

                        return new SelectedIdentityProvider( identityProvider, name, description );
                    } )
                    .orElseGet( () -> new SelectedIdentityProvider( identityProvider, null, null ) );

                identityProviderSelector.addItem( selectedIdentityProvider );
                identityProviderSelector.setSelectedItem( selectedIdentityProvider );
                listenTo( identityProviderSelector );
            } catch ( Exception e ) {
                // On failure the combo may be left holding only the placeholder, with no listener
                // reattached.
                LOG.error( "Error occurred while attempting to refresh the Identity Provider selector", e );
            }
        }
    }

    /**
     * Builds a fresh props object from the widgets, so any field not set here keeps
     * PerspectiveProjectProps' default rather than the loaded value.
     */
    public Object commit() {
        PerspectiveProjectProps props = new PerspectiveProjectProps();

        props.updateMode = notificationEnabled.isSelected()
            ? PerspectiveProjectProps.UpdateMode.Notify
            : PerspectiveProjectProps.UpdateMode.Instant;
        props.updateMessage = updateMessage.getText();
        // Spinner values come back as Object and are converted to integers; the spinner models
        // limit their range.
        props.updateTimeout = TypeUtilities.toInteger( updateTimeout.getValue() );

        @SuppressWarnings( "unchecked" )
        Pair<String, Locale> item = (Pair<String, Locale>)localeSelector.getItemAt( localeSelector.getSelectedIndex() );
        // getItemAt(-1) returns null when nothing is selected, e.g. before the locale worker
        // finishes, so the loaded string is written back unchanged.
        props.locale = item != null ? item.getLeft() : loadedLocale;

        props.timezone = (String)timezoneSelector.getSelectedItem();

        SelectedIdentityProvider selectedIdp = (SelectedIdentityProvider) identityProviderSelector.getSelectedItem();
        // The placeholder is matched by identity; a null selection, as when the combo was removed,
        // also yields a null idp.
        props.idp = (selectedIdp != null && selectedIdp != NONE_PLACEHOLDER_IDP) ? selectedIdp.id() : null;

        props.desktopPageTimeoutSeconds = TypeUtilities.toInteger( desktopSessionTimeoutSpinner.getValue() );
        props.mobilePageTimeoutSeconds = TypeUtilities.toInteger( mobileSessionTimeoutSpinner.getValue() );
        props.hideFromLaunchListings = hideFromLaunch.isSelected();
        props.thumbnailPath = imageChooserField.getPath();

        props.sessionClosedMessage = sessionClosedMessage.getText();
        props.pageClosedMessage = pageClosedMessage.getText();
        props.loggedOutMessage = loggedOutMessage.getText();

        return props;
    }

    public ResourceType getResourceType() {
        return PerspectiveProjectProps.RESOURCE_TYPE;
    }

    /**
     * One combo entry; id is null only for the placeholder, and name is null when the lookup found
     * nothing.
     */
    private record SelectedIdentityProvider( String id, String name, String description ) {
    }
}
