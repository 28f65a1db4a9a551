/*
 * Shows a modal dialog after an image is dropped onto a view and lets the user either upload the
 * image to the gateway and link to it, or embed it as dropped. The constructor reads the dropped
 * JSON, builds both option panels, and wires two radio buttons that swap the visible panel and the
 * OK button's action. Both confirm paths send the component definition as a one-element JSON array
 * to the view editor bridge's "addComponents" store function, at the drop location. The upload
 * path first stores the image through the gateway and replaces the component's source with the
 * stored image path.
 */
package com.garvozo.perspective.designer.workspace;

import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.tools.ImageBrowser;
import com.garvozo.perspective.common.config.ComponentConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.Map;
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

import net.miginfocom.swing.MigLayout;

public class ImageDropDialog {

    protected static final LoggerEx log = LogUtil.getModuleLogger("perspective", "ImageDropDialog");
    // Matches anything other than alphanumerics, ( ) _ - and space
    private static final Pattern ALLOWED_CHARACTERS = Pattern.compile("[^a-zA-Z_()0-9 -]");
    /**
     * Keys are lowercase extensions with a leading dot, and the dropped type is lowercased before
     * lookup, so ".PNG" finds ".png" and uploads as "PNG"; both ".jpg" and ".jpeg" upload as
     * "JPEG".
     */
    private static final Map<String, String> SUPPORTED_TYPES = Map.of(
        ".jpg", "JPEG",
        ".jpeg", "JPEG",
        ".png", "PNG",
        ".gif", "GIF",
        ".svg", "SVG"
    );

    Gson gson;
    ViewWorkspace workspace;
    ComponentConfig definition;
    /**
     * Raw dropped JSON; the code reads "definition", "size" and "type" from it, and "width",
     * "height" and an optional "description" when uploading.
     */
    private JsonObject imageDetails;
    /**
     * Drop point passed unchanged to the "addComponents" store function.
     */
    String location;
    protected JDialog dialog;
    /**
     * Holds whichever of the link or embed panels the selected radio button chose.
     */
    private HolderPanel<JPanel> cardPanel;
    protected JPanel embedPanel;
    protected JPanel warningPanel;
    private JLabel warningLabel;
    private JPanel uploadAndLinkPanel;
    private JTextField field;
    private ImageBrowser browser;
    private JButton okButton;
    private Action uploadAction;
    private Action embedAction;

    ImageDropDialog(ViewWorkspace viewWorkspace, JsonObject imageObject, String dropPoint) {
        // Modal, so setVisible(true) in open() blocks the caller until the dialog is hidden.
        dialog = new JDialog(
            viewWorkspace.getContext().getFrame(),
            i18n("perspective.ImageDrop.Title"),
            true
        );
        dialog.setIconImage(null);

        workspace = viewWorkspace;
        gson = new Gson();
        imageDetails = imageObject;
        // The deserialized definition is what gets added; its meta name and props source are read
        // and rewritten later.
        definition = gson.fromJson(imageObject.get("definition"), ComponentConfig.class);
        location = dropPoint;
        cardPanel = new HolderPanel<>();
        field = new JTextField();
        // The browser and text field must exist before createLinkPanel, which adds the browser and
        // fills the field; imageDetails must be set before createEmbedPanel reads its size.
        browser = new ImageBrowser(dialog, null, true);
        embedPanel = createEmbedPanel();
        uploadAndLinkPanel = createLinkPanel();
        // The OK button and both actions are created before createRadioButtons runs below, because
        // that method selects the link radio and its listener immediately calls setAction on the
        // OK button.
        okButton = new JButton();
        uploadAction = new BaseAction("perspective.Action.Upload") {
            @Override
            public void actionPerformed(ActionEvent e) {
                uploadAndLinkImage();
            }
        };
        embedAction = new BaseAction("perspective.Action.Embed") {
            @Override
            public void actionPerformed(ActionEvent e) {
                embedImage();
            }
        };

        JPanel panel = new JPanel(new MigLayout("ins 16"));
        panel.add(createRadioButtons(), "pushx, growx, wrap");
        panel.add(cardPanel, "w min:550:max, push, grow, wrap");
        panel.add(createButtonPanel(), "alignx right");
        dialog.setContentPane(panel);
        dialog.setResizable(false);

        // Lets the Escape key close the dialog like Cancel.
        IgnitionSwingUtilities.installEscapeCloseAction(dialog);
        // Packing after the first card is in place sizes the dialog to that card.
        dialog.pack();
    }

    /**
     * Displays the {@link ImageDropDialog}.
     */
    public void open() {
        CommonUI.centerComponent(dialog, workspace.getContext().getFrame());
        dialog.setVisible(true);
    }

    /**
     * Closes the dialog.
     */
    void close() {
        dialog.setVisible(false);
        dialog.dispose();
    }

    /**
     * Creates a panel populated with the options for saving the image.
     *
     * @return the {@link JPanel} which contains the image drop radio buttons.
     */
    private JPanel createRadioButtons() {
        JPanel radios = new JPanel(new MigLayout("ins 0"));
        radios.setBorder(null);

        ButtonGroup radioGroup = new ButtonGroup();
        // Reacting only to SELECTED skips the DESELECTED event that the other button in the group
        // also fires, so each change swaps panels once.
        ItemListener itemListener = e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                JRadioButton button = (JRadioButton) e.getSource();
                // "upload" picks the link panel and upload action; any other command picks the
                // embed panel and embed action.
                boolean isUpload = "upload".equals(button.getActionCommand());
                swapPanel(isUpload ? uploadAndLinkPanel : embedPanel);
                okButton.setAction(isUpload ? uploadAction : embedAction);

                onActionChange(button.getActionCommand());
            }
        };
        JRadioButton linkRadio = new JRadioButton(i18n("perspective.ImageDrop.SaveLink"));
        linkRadio.setActionCommand("upload");
        linkRadio.addItemListener(itemListener);
        JRadioButton embedRadio = new JRadioButton(i18n("perspective.ImageDrop.EmbedImage"));
        embedRadio.setActionCommand("embed");
        embedRadio.addItemListener(itemListener);

        radioGroup.add(linkRadio);
        radioGroup.add(embedRadio);
        radios.add(linkRadio);
        radios.add(embedRadio);
        // Selecting here fires the listener at once, so the dialog opens on the link panel with
        // Upload as the OK action.
        linkRadio.setSelected(true);

        return radios;
    }

    /**
     * A lifecycle method that can be implemented by any {@link ImageDropDialog} subtypes and is called when
     * the {@link ActionEvent} actionCommand is changed.
     *
     * @param actionCommand the current actionCommand.
     */
    protected void onActionChange(String actionCommand) {
        // Do nothing.
    }

    private void swapPanel(JPanel component) {
        cardPanel.setComponent(component);
        // The dialog is not resizable, so repacking is what fits it to the new card.
        dialog.pack();
    }

    private JPanel createEmbedPanel() {
        JPanel panel = new JPanel(new MigLayout(
            "ins 0, hidemode 3"
        )); // hidemode 3 so the hidden panel takes up no space.

        // Integer division truncates: 150000 bytes gives 146 KB and shows the warning, while
        // 102399 bytes gives 99 KB and does not.
        final int sizeKB = imageDetails.get("size").getAsInt() / 1024;

        // Kept in fields so setWarning and subtypes can change the text and visibility later.
        warningPanel = new JPanel(new MigLayout("ins 8"));
        warningPanel.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500));
        warningLabel = new JLabel("", VectorIcons.get("error", IgnitionLookAndFeel.Colors.IconWarning), JLabel.LEFT);
        warningLabel.setIconTextGap(8);
        warningPanel.add(warningLabel);
        warningPanel.setVisible(false);

        panel.add(warningPanel, "pushx, growx, wrap");

        if (sizeKB > 100) {
            setWarning(
                "<html><p style=\"width: 375px\">" +
                    i18n("perspective.ImageDrop.Warning", sizeKB) +
                    "<p><html>"
            );
            warningPanel.setVisible(true);
        }


        return panel;
    }

    /**
     * Sets the warning displayed at the top of the drop image box.
     *
     * @param warning the warning text to display.
     */
    protected void setWarning(String warning) {
        warningLabel.setText(warning);
    }

    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel(new MigLayout("ins 0"));
        JButton cancelButton = new JButton(new BaseAction("Actions.Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });

        // Enter triggers whichever action the OK button currently holds.
        dialog.getRootPane().setDefaultButton(okButton);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        return buttonPanel;
    }

    private JPanel createLinkPanel() {
        JPanel panel = new JPanel(new MigLayout("ins 0", "[fill]"));
        panel.add(browser, "h min:400:max, push, grow, wrap");

        JPanel fileName = new JPanel(new MigLayout("ins 0"));
        fileName.add(new JLabel(i18n("perspective.ImageDrop.SaveLink.FileName") + ":"), "sg a");
        // Prefills the meta name; the edited text becomes the uploaded file name and, sanitized,
        // the new meta name.
        field.setText(definition.meta.get("name").getAsString());
        fileName.add(field, "gapleft 16px, pushx, growx, wrap");
        fileName.add(new JLabel(i18n("perspective.ImageDrop.SaveLink.Extension") + ":"), "sg a");
        // Shown exactly as dropped; only the upload path lowercases it.
        String ext = imageDetails.get("type").getAsString();
        fileName.add(new JLabel(ext), "gapleft 16px, pushx, growx");

        panel.add(fileName);

        return panel;
    }

    /**
     * Submits the image for embedded usage when the dialog is confirmed.
     */
    void embedImage() {
        JavaJsBridge bridge = workspace.getViewEditor().getBridge();
        String metaName = definition.meta.get("name").getAsString();
        definition.meta.addProperty("name", metaName);
        // The definition is sent as dropped, so its source still holds the dropped image data
        // rather than a gateway path.
        bridge.invokeStoreFunction("addComponents", gson.toJson(Collections.singletonList(definition)), location);
        close();
    }

    /**
     * Replaces illegal characters with underscores and adds a leading
     * underscore for image names that begin with a character other
     * than a letter or underscore.
     *
     * @param fileName is the image name without an extension.
     * @return the sanitized image name.
     */
    private static String sanitizeImageName(String fileName) {
        // Null returns null, and an empty name is returned without the underscore prefix.
        if (fileName != null) {
            // Regex will replace all illegal chars with underscore
            String name = ALLOWED_CHARACTERS.matcher(fileName).replaceAll("_");
            if (name.isEmpty()) {
                return name;
            }
            char firstChar = name.charAt(0);

            // Digits, spaces, hyphens and parentheses can still lead after replacement, e.g. "3
            // rings" becomes "_3 rings".
            if (!Character.isAlphabetic(firstChar) && firstChar != '_') {
                name = "_" + name;
            }

            return name;
        }
        return null;
    }

    /**
     * Submits the image for linked usage when the dialog is confirmed. If the upload is successful, the
     * definition will be updated with a link.
     */
    private void uploadAndLinkImage() {
        // Lowercased type, e.g. ".png", used both as the lookup key and as the file suffix.
        String ext = imageDetails.get("type").getAsString().toLowerCase();
        if (SUPPORTED_TYPES.containsKey(ext)) {
            String src = definition.props.get("source").getAsString();
            String path = browser.getFolder();
            // The source is treated as a data URL and the text after the first comma is decoded;
            // with no comma, indexOf gives -1, so the whole string is decoded.
            byte[] decodedImage = Base64.decode(src.substring(src.indexOf(',') + 1));
            String type = SUPPORTED_TYPES.get(ext);
            // The raw field text plus extension is used for the upload; only the meta name set
            // below is sanitized.
            String name = field.getText() + ext;
            int width = imageDetails.get("width").getAsInt();
            int height = imageDetails.get("height").getAsInt();
            // Description is optional and is sent as an empty string when absent.
            JsonElement description = imageDetails.get("description");

            try {
                DTGatewayInterface
                    .getInstance()
                    .uploadImage(
                        null,
                        name,
                        description != null ? description.getAsString() : "",
                        type,
                        path,
                        width,
                        height,
                        decodedImage
                    );
                // E.g. folder "icons/" and name "logo.png" give "/system/images/icons/logo.png";
                // the folder is joined without adding a separator.
                final String fullPath = "/system/images/" + path + name;
                definition.props.addProperty("source", fullPath);
                definition.meta.addProperty("name", sanitizeImageName(field.getText()));
                JavaJsBridge bridge = workspace.getViewEditor().getBridge();
                bridge.invokeStoreFunction(
                    "addComponents",
                    gson.toJson(Collections.singletonList(definition)),
                    location
                );
            } catch (GatewayException e) {
                JOptionPane.showMessageDialog(
                    dialog,
                    e.getResponseMessage(),
                    i18n("perspective.ImageDrop.SaveLink.UploadError.Title"),
                    JOptionPane.ERROR_MESSAGE
                );
            } finally {
                // Closes the dialog after both a successful upload and a gateway error.
                close();
            }
        } else {
            // Unsupported types show an error but leave the dialog open, so the user can switch to
            // embedding.
            JOptionPane.showMessageDialog(
                dialog,
                i18n("perspective.ImageDrop.SaveLink.NotSupported.Message", ext),
                i18n("perspective.ImageDrop.SaveLink.NotSupported.Title"),
                JOptionPane.ERROR_MESSAGE
            );
        }
    }
}
