/*
 * Shows a polling checkbox beside a rate expression field and moves that state to and from the
 * "polling" JSON object. The rate field is enabled only while the checkbox is ticked. After
 * initialize loads values, every change notifies the edit context and fires a pollingConfig
 * property change carrying the previous and the new PollingConfig. toJson writes the same enabled
 * and rate keys that initialize reads.
 */
package com.garvozo.perspective.designer.binding;

import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.config.binding.PollingConfig;
import com.garvozo.perspective.designer.api.BindingEditContext;

import java.util.Optional;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

/**
 * Allows the user to configure how a binding polls for a new value.
 */
public class PollingOptionPanel extends JPanel {

    public static final String POLLING_CONFIG_PROPERTY = "pollingConfig";

    private final BindingEditContext editContext;

    private final JCheckBox enablePolling;
    private final ExpressionField rate;

    /**
     * Null until the first change, so the first property event reports a null old value.
     */
    private PollingConfig oldConfig;

    public PollingOptionPanel(BindingEditContext editContext) {
        super(new MigLayout("ins 0, gapx 2px"));

        this.editContext = editContext;

        enablePolling = new JCheckBox(BundleUtil.i18n("perspective.Binding.Polling.Enabled"));
        rate = new ExpressionField(editContext);

        add(enablePolling);
        add(rate, "wmin 65px");
        add(new JLabel(BundleUtil.i18n("perspective.Binding.Polling.Units")));

        rate.setEnabled(false);

        Listen.toStateChange(enablePolling, rate::setEnabled);
    }

    public void initialize(@Nullable JsonObject object) {
        // A missing polling object gives the defaults below; a present one fills absent keys one
        // by one, so {"enabled":true} yields polling enabled with rate "30".
        Optional<JsonObject> polling = JsonUtilities.readObject(object, "polling");
        if (polling.isPresent()) {
            initialize(
                new PollingConfig(
                    JsonUtilities.readBoolean(polling.get(), "enabled", false),
                    JsonUtilities.readString(polling.get(), "rate", "30")
                )
        );
        } else {
            initialize((PollingConfig) null);
        }
    }

    public void initialize(@Nullable PollingConfig polling) {
        if (polling != null) {
            enablePolling.setSelected(polling.enabled);
            rate.setText(polling.expression);
        } else {
            // Set defaults
            enablePolling.setSelected(false);
            rate.setText("30");
        }

        // Listeners are attached after the loaded values are set, and both rebuild the config from
        // the current widgets before firing.
        Listen.toStateChange(enablePolling, b -> {
            editContext.notifyConfigChanged();
            setPollingConfigInternal(toPollingConfig());
        });
        Listen.toDocumentChange(rate, s -> {
            editContext.notifyConfigChanged();
            setPollingConfigInternal(toPollingConfig());
        });
    }

    private void setPollingConfigInternal(PollingConfig newConfig) {
        // Remembers each new config so the next event can pass it as the old value.
        firePropertyChange(POLLING_CONFIG_PROPERTY, oldConfig, newConfig);
        oldConfig = newConfig;
    }

    public boolean isPollingEnabled() {
        return enablePolling.isSelected();
    }

    public PollingConfig toPollingConfig() {
        return new PollingConfig(enablePolling.isSelected(), rate.getText());
    }

    public JsonObject toJson() {
        JsonObject polling = new JsonObject();
        polling.addProperty("enabled", enablePolling.isSelected());
        polling.addProperty("rate", rate.getText());

        return polling;
    }
}
