/*
 * Shows a modal dialog when an image is dropped into a view, with two ways to add it: upload the
 * image bytes to the gateway image store and link a component to the stored path, or embed the
 * dropped component definition as it is. The constructor parses the component definition from the
 * dropped JSON, builds both card panels, the two actions and the shared OK button, then selects
 * the link radio button, whose item listener fills the card panel and binds the OK button to the
 * matching action. Both actions finish by sending a one-element list holding the definition to the
 * view's "addComponents" store function, at the drop location, and then close the dialog.
 * Subclasses can react to radio changes through onActionChange and reuse the warning label through
 * setWarning.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.client.util.gui.progress.Task;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.images.ImageFormat;
import com.garvozo.ignition.common.images.ImageRpc;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.tools.ImageBrowser;
import com.garvozo.perspective.common.SystemProps;
import com.garvozo.perspective.common.config.ComponentConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;

public class ImageDropDialog {
    protected static final LoggerEx log = LogUtil.getModuleLogger("perspective", ImageDropDialog.class.getSimpleName());
    /**
     * Matches each character that is not a letter, digit, underscore, parenthesis, space or
     * hyphen; sanitizeImageName replaces every match with an underscore.
     */
    private static final Pattern ALLOWED_CHARACTERS = Pattern.compile("[^a-zA-Z_()0-9 -]");

    protected Gson gson;
    protected ViewWorkspace workspace;
    protected ComponentConfig definition;
    /**
     * The dropped image JSON, read for "definition", "size", "type", "width", "height" and an
     * optional "description".
     */
    private final JsonObject imageDetails;
    protected String location;
    protected JDialog dialog;

    private final HolderPanel<JPanel> cardPanel;
    protected JPanel embedPanel;
    protected JPanel warningPanel;
    private JLabel warningLabel;
    private final JPanel uploadAndLinkPanel;
    private final JTextField field;
    private final ImageBrowser browser;
    private final JButton okButton;

    private final Action uploadAction;
    private final Action embedAction;
    private final ImageRpc imageRpc;

    /**
     * Order matters here: imageDetails, definition and field must be set before the panels are
     * built, because createEmbedPanel and createLinkPanel read them. okButton and both actions
     * must exist before createRadioButtons runs, because selecting the link radio at once sets the
     * button's action.
     */
    ImageDropDialog(ViewWorkspace viewWorkspace, JsonObject imageObject, String dropPoint) {
        // The third argument makes the dialog modal, so open() blocks its caller until close()
        // hides the dialog.
        dialog = new JDialog(
            viewWorkspace.getContext().getFrame(),
            BundleUtil.i18n("perspective.ImageDrop.Title"),
            true
        );
        dialog.setIconImage(null);
        this.workspace = viewWorkspace;

        gson = new Gson();
        imageDetails = imageObject;
        // Both actions change this parsed definition before sending it to the view, so it is the
        // single copy of the component being added.
        definition = gson.fromJson(imageObject.get("definition"), ComponentConfig.class);
        location = dropPoint;

        cardPanel = new HolderPanel<>();
        field = new JTextField();
        browser = new ImageBrowser(dialog, null, true);
        embedPanel = createEmbedPanel();
        uploadAndLinkPanel = createLinkPanel();
        okButton = new JButton();

        // The RPC proxy used by uploadAndLinkImage, with its timeout taken from the designer RPC
        // timeout property.
        imageRpc = GatewayConnection.getRpcInterface(
            ProtoRpcSerializer.DEFAULT_INSTANCE,
            "ignition",
            ImageRpc.class,
            SystemProps.DESIGNER_RPC_TIMEOUT.getValue()
        );

        uploadAction = BaseAction.create("perspective.Action.Upload", null, this::uploadAndLinkImage);
        embedAction = BaseAction.create("perspective.Action.Embed", null, this::embedImage);

        JPanel panel = new JPanel(new MigLayout("ins 16"));
        panel.add(createRadioButtons(), "pushx, growx, wrap");
        panel.add(cardPanel, "w min:550:max, push, grow, wrap");
        panel.add(createButtonPanel(), "alignx right");

        dialog.setContentPane(panel);
        dialog.setResizable(false);
        IgnitionSwingUtilities.installEscapeCloseAction(dialog);
        dialog.pack();
    }

    /**
     * Because the dialog is modal, setVisible(true) returns only after close() runs or Escape
     * closes the dialog.
     */
    public void open() {
        CommonUI.centerComponent(dialog, workspace.getContext().getFrame());
        dialog.setVisible(true);
    }

    void close() {
        dialog.setVisible(false);
        dialog.dispose();
    }

    private JPanel createRadioButtons() {
        JPanel radios = new JPanel(new MigLayout("ins 0"));
        radios.setBorder(null);

        ButtonGroup radioGroup = new ButtonGroup();
        // Item listeners fire for both the deselected and the selected button, so acting only on
        // SELECTED makes each switch run once.
        ItemListener itemListener = e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                JRadioButton button = (JRadioButton) e.getSource();
                boolean isUpload = "upload".equals(button.getActionCommand());

                swapPanel(isUpload ? uploadAndLinkPanel : embedPanel);
                okButton.setAction(isUpload ? uploadAction : embedAction);
                onActionChange(button.getActionCommand());
            }
        };

        JRadioButton linkRadio = new JRadioButton(BundleUtil.i18n("perspective.ImageDrop.SaveLink"));
        linkRadio.setActionCommand("upload");
        linkRadio.addItemListener(itemListener);

        JRadioButton embedRadio = new JRadioButton(BundleUtil.i18n("perspective.ImageDrop.EmbedImage"));
        embedRadio.setActionCommand("embed");
        embedRadio.addItemListener(itemListener);

        radioGroup.add(linkRadio);
        radioGroup.add(embedRadio);

        radios.add(linkRadio);
        radios.add(embedRadio);

        // select only after the listeners are attached, so the initial panel and action get set
        linkRadio.setSelected(true);
        return radios;
    }

    /**
     * Override in subclasses to know when the radio button changes.
     */
    protected void onActionChange(String actionCommand) {

    }

    /**
     * pack() resizes the dialog to fit the newly shown card; the dialog is not resizable by the
     * user.
     */
    private void swapPanel(JPanel component) {
        cardPanel.setComponent(component);
        dialog.pack();
    }

    private JPanel createEmbedPanel() {
        JPanel panel = new JPanel(new MigLayout("ins 0, hidemode 3"));
        // The byte size is divided by 1024 with integer division: 153600 bytes gives 150 KB, which
        // shows the warning, while 102400 bytes gives exactly 100 and does not.
        int sizeKB = imageDetails.get("size").getAsInt() / 1024;

        warningPanel = new JPanel(new MigLayout("ins 8"));
        warningPanel.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500));

        // The label starts empty and gets text only from setWarning, so the panel stays hidden
        // unless a warning is set and shown.
        warningLabel = new JLabel("", VectorIcons.get("error", IgnitionLookAndFeel.Colors.IconWarning), SwingConstants.LEFT);
        warningLabel.setIconTextGap(8);

        warningPanel.add(warningLabel);
        warningPanel.setVisible(false);
        panel.add(warningPanel, "pushx, growx, wrap");

        if (sizeKB > 100) {
            // The HTML paragraph has a fixed width so that a long warning wraps instead of
            // widening the dialog.
            setWarning("<html><p style=\"width: 375px\">" + BundleUtil.i18n("perspective.ImageDrop.Warning", sizeKB) + "<p><html>");
            warningPanel.setVisible(true);
        }

        return panel;
    }

    /**
     * In case a child class needs to reuse the warning panel's label.
     * (For now, we only have one warning in here)
     */
    protected void setWarning(String warning) {
        warningLabel.setText(warning);
    }

    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel(new MigLayout("ins 0"));

        JButton cancelButton = new JButton(
            new BaseAction("Actions.Cancel") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ImageDropDialog.this.close();
                }
            }
        );

        // As the default button, okButton lets Enter run whichever action the selected radio has
        // bound to it.
        dialog.getRootPane().setDefaultButton(okButton);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        return buttonPanel;
    }

    private JPanel createLinkPanel() {
        JPanel panel = new JPanel(new MigLayout("ins 0", "[fill]"));
        panel.add(browser, "h min:400:max, push, grow, wrap");

        JPanel fileName = new JPanel(new MigLayout("ins 0"));

        fileName.add(new JLabel(BundleUtil.i18n("perspective.ImageDrop.SaveLink.FileName") + ":"), "sg a");
        // The file name field starts with the component's meta name; the upload later appends the
        // type value to this text to build the stored file name.
        field.setText(definition.meta.get("name").getAsString());
        fileName.add(field, "gapleft 16px, pushx, growx, wrap");

        fileName.add(new JLabel(BundleUtil.i18n("perspective.ImageDrop.SaveLink.Extension") + ":"), "sg a");
        String ext = imageDetails.get("type").getAsString();
        fileName.add(new JLabel(ext), "gapleft 16px, pushx, growx");

        panel.add(fileName);
        return panel;
    }

    /**
     * Sends the definition exactly as dropped, with its own source value, so no RPC or progress
     * task is involved and the dialog closes at once.
     */
    void embedImage() {
        JavaJsBridge bridge = workspace.getViewEditor().getBridge();
        String metaName = definition.meta.get("name").getAsString();
        definition.meta.addProperty("name", metaName);
        bridge.invokeStoreFunction("addComponents", gson.toJson(Collections.singletonList(definition)), location);

        close();
    }

    /**
     * Example: "3 logo!" becomes "3 logo_", and since '3' is not a letter an underscore is
     * prepended, giving "_3 logo_". An empty input returns "_" and null returns null.
     */
    private static String sanitizeImageName(String fileName) {
        if (fileName != null) {
            String name = ALLOWED_CHARACTERS.matcher(fileName).replaceAll("_");
            if (name.isEmpty()) {
                return "_";
            }
            char firstChar = name.charAt(0);
            if (!Character.isAlphabetic(firstChar) && firstChar != '_') {
                return "_" + name;
            } else {
                return name;
            }
        }
        return null;
    }

    private void uploadAndLinkImage() {
        // The format is looked up from the text after the last dot of the lower-cased type value;
        // an unknown format takes the else branch and the dialog stays open.
        String ext = imageDetails.get("type").getAsString().toLowerCase();
        // Check that the extension is one Ignition currently supports.
        // If not we can't show the image after linking so there's no point in continuing.
        ImageFormat type = ImageFormat.forExtension(FilenameUtils.getExtension(ext)).orElse(null);
        if (type != null) {
            String src = definition.props.get("source").getAsString();
            String parentDirectory = browser.getFolder();
            // Only the text after the first comma of the source is Base64-decoded; if there is no
            // comma, indexOf returns -1, so the substring starts at 0 and the whole source is
            // decoded.
            byte[] decodedImage = Base64.decode(src.substring(src.indexOf(',') + 1));
            // The stored name is the field text followed by the type value, with no separator
            // added.
            String name = field.getText() + ext;
            int width = imageDetails.get("width").getAsInt();
            int height = imageDetails.get("height").getAsInt();
            JsonElement description = imageDetails.get("description");

            // The upload runs as a background task with a progress note, so the Swing event thread
            // is not blocked while bytes are sent.
            Task.create(
                    BundleUtil.i18n("ImageBrowser.UploadProgress.Title"),
                    pl -> {
                        pl.setNote(BundleUtil.i18n("ImageBrowser.UploadProgress.Uploading"));
                        imageRpc.uploadImage(
                            name,
                            description != null ? description.getAsString() : "",
                            type,
                            parentDirectory,
                            width,
                            height,
                            decodedImage.length,
                            decodedImage
                        );
                        return null;
                    }
            )
                .runAsync(120)
                .thenAcceptAsync(result -> {
                    // The folder and name are concatenated directly, so the link path depends on
                    // the folder string that the image browser returns.
                    String fullPath = "/system/images/" + parentDirectory + name;
                    definition.props.addProperty("source", fullPath);
                    // The meta name is sanitized from the field text alone, without the extension
                    // that was added to the stored file name.
                    definition.meta.addProperty("name", sanitizeImageName(field.getText()));
                    JavaJsBridge bridge = workspace.getViewEditor().getBridge();
                    bridge.invokeStoreFunction("addComponents", gson.toJson(Collections.singletonList(definition)), location);

                    close();
                }, java.awt.EventQueue::invokeLater)
                .whenCompleteAsync((result, ex) -> {
                    if (ex != null) {
                        ErrorUtil.showError(ex);
                    }
                }, java.awt.EventQueue::invokeLater);
        } else {
            JOptionPane.showMessageDialog(
                dialog,
                BundleUtil.i18n("perspective.ImageDrop.SaveLink.NotSupported.Message", ext),
                BundleUtil.i18n("perspective.ImageDrop.SaveLink.NotSupported.Title"),
                JOptionPane.ERROR_MESSAGE
            );
        }
    }
}
