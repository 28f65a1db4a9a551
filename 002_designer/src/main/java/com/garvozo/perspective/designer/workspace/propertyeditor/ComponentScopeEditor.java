/*
 * Shows one property scope of the current component selection as an editable JSON tree, and
 * attaches binding, change-script, persistence and access controls to each row. onSelectionChanged
 * swaps the whole document: a non-empty selection gets a ComponentPropsDocumentModel with a schema
 * chosen by scope, and anything else gets an empty object model, with the loaded flag recording
 * which one is active. Each row's BindingCompatibleNodeEditor adds its gutter control, status
 * icons, tag drop handler and "propConfig" listener only while that flag is set, and removes the
 * listener again on destroy. Every edit to a binding, script, persistence or access is built as a
 * PropertyConfigChange for each selected component path and sent through the DesignAdapter
 * returned by the editor supplier. The static colors, borders and icons at the end set how the
 * gutter and icons look.
 */
package com.garvozo.perspective.designer.workspace.propertyeditor;

import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.jsonedit.ChoicePicker;
import com.garvozo.ignition.client.jsonedit.DocumentModel;
import com.garvozo.ignition.client.jsonedit.DocumentNode;
import com.garvozo.ignition.client.jsonedit.JsonEditor;
import com.garvozo.ignition.client.jsonedit.MenuLike;
import com.garvozo.ignition.client.jsonedit.NodeEditor;
import com.garvozo.ignition.client.jsonedit.NodeType;
import com.garvozo.ignition.client.jsonedit.ValueEditor;
import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.client.util.ShapeIcon;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.PaintingUtils;
import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.config.PropertyChangeScriptConfig;
import com.garvozo.perspective.common.config.PropertyConfig;
import com.garvozo.perspective.common.config.PropertyConfigCollection;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.config.constants.TagBindingConstants;
import com.garvozo.perspective.common.config.styles.StyleClassConfig;
import com.garvozo.perspective.common.messages.PropertyConfigChange;
import com.garvozo.perspective.common.property.PropertyAccess;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.api.BindingDesignDelegate;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.api.PropertySuggestionSourceRegistry;
import com.garvozo.perspective.designer.binding.DesignerBindingRegistryImpl;
import com.garvozo.perspective.designer.workspace.ComponentSelection;
import com.garvozo.perspective.designer.workspace.PropertyChangeScriptEditorFrame;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.garvozo.perspective.designer.workspace.bindingeditor.BindingEditorFrame;
import com.garvozo.perspective.designer.workspace.frames.PropertyFrameKey;
import com.jidesoft.comparator.AlphanumComparator;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Path2D;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ComponentScopeEditor extends JsonEditor {


    /**
     * Read through get() at each use instead of being kept once, so config changes, context
     * lookups and the deep-selection query in onSelectionChanged all go to whatever adapter the
     * supplier returns at that moment.
     */
    protected final Supplier<DesignAdapter> editor;
    /**
     * Fixed for the life of the editor; it picks the schema in onSelectionChanged, the scope of
     * every PropertyKey built here, the default title and the root "add child" text key.
     */
    protected final PropertyType scope;
    /**
     * Last selection applied; onSelectionChanged compares it by reference, so passing the same
     * instance again rebuilds nothing.
     */
    protected ComponentSelection selection;

    /**
     * True only while the model is a ComponentPropsDocumentModel built from a non-empty selection;
     * row editors check it through isModelValid before they cast the model or register listeners.
     */
    private boolean loaded = false;
    /**
     * Bound property; setTitle fires a "title" change with the old and new text.
     */
    private String title;

    private static final LoggerEx LOG = PerspectiveModule.getLogger("ComponentScopeEditor");

    /**
     * Starts with an empty "{}" document, and the real model arrives with the first
     * onSelectionChanged call. The title comes from the scope name in upper case, for example
     * props becomes "PROPS".
     */
    ComponentScopeEditor(Supplier<DesignAdapter> editor, PropertyType scope) {
        super("{}", false);
        this.editor = editor;
        this.scope = scope;
        setTitle(scope.name().toUpperCase());
    }

    public String getTitle() {
        return title;
    }

    /**
     * Uses the JComponent property-change mechanism, which sends no event when the old and new
     * titles are equal and non-null.
     */
    public void setTitle(String title) {
        String old = this.title;
        this.title = title;
        firePropertyChange("title", old, title);
    }

    public PropertyType getScope() {
        return scope;
    }

    /**
     * Fixed to false for every instance, whatever the scope or selection; isScrollable below is
     * the same.
     */
    protected boolean isToolbarVisible() {
        return false;
    }

    protected boolean isScrollable() {
        return false;
    }

    /**
     * Does nothing when the same selection object arrives again. A null or empty selection
     * installs a plain empty-object model and clears loaded, and a non-empty one installs a props
     * model. The title is set in both cases: a session selection in the custom scope gets "SESSION
     * CUSTOM", and any other gets just "CUSTOM".
     */
    void onSelectionChanged(ComponentSelection selection) {

        if (this.selection != selection) {
            if (selection != null && !selection.isEmpty()) {
                loaded = true;

                // Only the props, meta and position scopes get a schema; every other scope, custom
                // included, passes null to the model. The position schema also depends on the
                // adapter's current deep selection.
                JsonSchema schema = null;
                if (scope == PropertyType.props)
                    schema = selection.getPropsSchema();
                else if (scope == PropertyType.meta)
                    schema = PerspectiveModule.META_SCHEMA;
                else if (scope == PropertyType.position)
                    schema = selection.getPositionSchema(editor.get().getDeepSelection());

                // The new model takes the adapter, selection and scope at this moment, and
                // replaces the whole document rather than patching it.
                setModel(new ComponentPropsDocumentModel(editor.get(), selection, scope, schema));
            } else {
                loaded = false;
                setModel(new DocumentModel(new JsonObject()));
            }
            // Kept outside the model branch, so a null selection reaches here and needs its own
            // null check.
            if (selection != null && selection.isSession()) {
                setTitle("SESSION " + scope.name().toUpperCase());
            } else {
                setTitle(scope.name().toUpperCase());
            }
            // Stored only after the model and title are in place.
            this.selection = selection;
        }
    }

    /**
     * Guard for getPropsModel: when this returns false the model is a plain DocumentModel.
     */
    public boolean isModelValid() {
        return loaded;
    }

    /**
     * Unchecked cast that throws ClassCastException while the empty-selection model is installed,
     * so callers must first check isModelValid.
     */
    public ComponentPropsDocumentModel getPropsModel() {
        return (ComponentPropsDocumentModel) super.getModel();
    }

    /**
     * Every row of the tree, at any depth, gets the binding-aware editor.
     */
    @Override
    protected NodeEditor newNodeEditor(int depth, NodeEditor parent, DocumentNode node) {
        return new BindingCompatibleNodeEditor(this, depth, parent, node);
    }

    @Override
    protected void insertNewNode(DocumentNode parent, DocumentNode newNode, int insertionPoint) {
        // The base insertion runs first so the new node is attached and has its final path before
        // setPersistent builds a key from it.
        super.insertNewNode(parent, newNode, insertionPoint);
        // New root-level custom properties on a view are made persistent
        if (scope == PropertyType.custom && parent.isRoot() && getPropsModel().getSelection().isView()) {
            setPersistent(newNode);
        }
    }

    /**
     * Sends the persistent flag only for the first selected component path, while the row actions
     * below loop over all paths. An empty path list does nothing. A root key "speed" added in the
     * custom scope becomes PropertyKey(custom, the node path text).
     */
    void setPersistent(DocumentNode node) {
        ComponentPropsDocumentModel model = getPropsModel();
        List<String> componentPaths = model.getSelection().getPaths();
        if (!componentPaths.isEmpty()) {
            PropertyKey property = new PropertyKey(scope, node.getPath().toString());
            editor.get()
                .alterPropertyConfig(new PropertyConfigChange(componentPaths.get(0), property).setPersistent(true), true);
        }
    }

    /**
     * The view-params entries are added only for object parents whose schema has a "view-params"
     * extension with a string "path". They go in before the standard insert entries from the
     * parent class.
     */
    @Override
    protected void configureInsertMenu(MenuLike menu, DocumentNode parent, int insertPt) {
        if (parent.isObject()) {
            parent.findSchema()
                .flatMap(schema -> schema.getExtension("view-params"))
                .flatMap(extension -> Optional.ofNullable(JsonUtilities.readString(extension, "path", null)))
                .ifPresent(path -> configureViewParamsMenu(menu, parent, path));
        }
        super.configureInsertMenu(menu, parent, insertPt);
    }

    /**
     * Turns the extension's path into a view path string, loads that view resource and passes its
     * params to ViewParamsSubMenu. A path in neither form, a missing node, or a node whose value
     * is not a String leaves viewPath null, and then no submenu is added.
     */
    private void configureViewParamsMenu(MenuLike menu, DocumentNode parent, String viewPathPropertyPath) {
        String viewPath = null;

        // "/..." is resolved from the document root, "../..." from the parent's sibling
        if (viewPathPropertyPath.startsWith("/")) {
            String rootPath = viewPathPropertyPath.substring(1);
            DocumentNode rootNode = parent.getModel().getRoot();
            viewPath = rootNode.findNode(JsonPath.parse(rootPath))
                .filter(node -> node.getValue() instanceof String)
                .map(node -> (String) node.getValue())
                .orElse(null);
        }
        // The two forms cannot both match, because "../" never starts with "/". This form expects
        // the parent to have a parent of its own; the key is the text after "../", for example
        // "../path" looks up "path".
        if (viewPathPropertyPath.startsWith("../")) {
            String key = viewPathPropertyPath.substring(3);
            viewPath = parent.getParent().findChild(key)
                .filter(node -> node.getValue() instanceof String)
                .map(node -> (String) node.getValue())
                .orElse(null);
        }

        if (viewPath != null) {
            // The assert only runs when assertions are on; otherwise a null project would fail at
            // the next call.
            DesignableProject project = editor.get().getContext().getProject();
            assert project != null;
            // A folder at that path, or no resource at all, adds nothing to the menu.
            project.getResource(ViewConfig.RESOURCE_TYPE.subPath(viewPath))
                .filter(r -> !r.isFolder())
                .map(resource -> ViewConfig.fromProjectResource(resource, ViewWorkspace.GSON))
                .ifPresent(viewConfig -> {
                    Set<String> protectedKeys = Collections.emptySet();
                    if (getModel() instanceof ComponentPropsDocumentModel) {
                        // Params that already carry a binding or change script are not offered for insertion
                        PropertyConfigCollection propConfigs = getPropsModel().getPropertyConfigCollection();
                        // Only props-scope entries are checked, whatever this editor's scope. An
                        // entry counts when its parsed path's parent equals this parent's path.
                        // Its last key is then protected, and numeric array-index keys are dropped
                        // by the String filter.
                        protectedKeys = propConfigs
                            .filterByConfig(config -> config.binding != null || config.onChange != null)
                            .filter(entry -> entry.getKey().scope == PropertyType.props)
                            .map(entry -> JsonPath.parse(entry.getKey().path))
                            .filter(path -> parent.getPath().equals(path.getParent()))
                            .filter(path -> path.getKey() instanceof String)
                            .map(path -> (String) path.getKey())
                            .collect(Collectors.toSet());
                    }
                    // The set is empty when the model is not a props model, so then every view
                    // param is offered.
                    ViewParamsSubMenu.forViewConfig(viewConfig)
                        .protectKeys(protectedKeys)
                        .configure(menu, parent);
                });
        }
    }

    /**
     * Row editor that adds a binding gutter, status icons, a tag drop target and a binding/option
     * context menu to each node. Everything except getAddChildText and the value helpers needs a
     * valid props model.
     */
    protected class BindingCompatibleNodeEditor extends PerspectiveNodeEditor {
        /**
         * The five icon labels are created for every row but only shown by updateIcons when the
         * row's property config calls for them.
         */
        private final JLabel nonPersistent;
        private final JLabel changeScript;

        private final JLabel accessPrivate;
        private final JLabel accessProtected;
        private final JLabel accessSystem;

        /**
         * Set only in onInit when the model is valid and the node is non-null, and otherwise left
         * null.
         */
        private BindingControl bindingControl;

        public BindingCompatibleNodeEditor(JsonEditor jsonEditor,
                                           int depth,
                                           @Nullable NodeEditor parentEditor,
                                           @Nullable DocumentNode node) {

            super(jsonEditor, depth, parentEditor, node);

            nonPersistent = new JLabel(VectorIcons.get("property-transient", Color.LIGHT_GRAY));
            nonPersistent.setToolTipText(i18n("perspective.PropEditor.NonPersistent.Tooltip"));

            accessPrivate = new JLabel(VectorIcons.get("monitor-off", Color.LIGHT_GRAY));
            accessPrivate.setToolTipText(i18n("perspective.PropEditor.AccessPrivate.Tooltip"));

            accessProtected = new JLabel(VectorIcons.get("lock", Color.LIGHT_GRAY));
            accessProtected.setToolTipText(i18n("perspective.PropEditor.AccessProtected.Tooltip"));

            accessSystem = new JLabel(VectorIcons.get("property-system", Color.LIGHT_GRAY));
            accessSystem.setToolTipText(i18n("perspective.PropEditor.AccessSystem.Tooltip"));

            changeScript = new JLabel(SCRIPT_ICON);
            changeScript.setToolTipText(i18n("perspective.PropEditor.ChangeScript.Tooltip"));
        }

        /**
         * Kept in a field so onDestroy can remove the very listener that onInit added.
         */
        private final PropertyChangeListener
            propConfigListener = e -> onPropConfigChanged((PropertyConfigCollection) e.getNewValue());

        /**
         * Uses bindingControl without a null check; this works because the listener is only
         * registered in onInit after bindingControl is created.
         */
        protected void onPropConfigChanged(PropertyConfigCollection newCollection) {
            updateIcons();
            bindingControl.updateUiState();
        }

        @Override
        protected void onInit() {

            // The same condition guards onDestroy, so registering and removing the listener stay
            // paired.
            if (isModelValid() && getNode() != null) {
                bindingControl = new BindingControl();

                MainEditor mainEditor = getMainEditor();

                // The gutter holds the BindingControl, and the icon strip gets the labels in this
                // order: script, non-persistent, then the three access icons.
                mainEditor.setGutterComponent(bindingControl);

                mainEditor.addIconComponent(changeScript);
                mainEditor.addIconComponent(nonPersistent);
                mainEditor.addIconComponent(accessPrivate);
                mainEditor.addIconComponent(accessProtected);
                mainEditor.addIconComponent(accessSystem);

                // Sets the icons once now; later refreshes come from the "propConfig" listener
                // registered next.
                updateIcons();

                getModel().addPropertyChangeListener("propConfig", propConfigListener);

                // Accepts drops of tag-browse nodes on the row and turns them into a tag binding.
                // getSourceActions returns NONE, so rows cannot be dragged out.
                mainEditor.setTransferHandler(new TransferHandler(){

                    @Override
                    public boolean canImport(TransferSupport support) {
                        DataFlavor flavor = LocalObjectTransferable.flavorForClass(NodeBrowseInfo.class);
                        return support.isDataFlavorSupported(flavor);
                    }

                    @Override
                    public boolean importData(TransferSupport support) {

                        try {
                            NodeBrowseInfo tagInfo = (NodeBrowseInfo) support.getTransferable()
                                    .getTransferData(LocalObjectTransferable.flavorForClass(NodeBrowseInfo.class));

                            // Builds a tag binding from the dropped node's full path and applies
                            // it to every selected component through alterPropertyConfig.
                            BindingConfig binding = TagBindingConstants.makeTagBinding(tagInfo.getFullPath(), "value", false);

                            alterPropertyConfig(change -> change.alterBinding(binding));

                            return true;
                        } catch (Exception ignored) {}
                        // Reached when reading or casting the transfer data throws; the drop is
                        // refused with no message.
                        return false;
                    }

                    @Override
                    public int getSourceActions(JComponent c) {
                        return TransferHandler.NONE;
                    }
                });
            }
        }

        /**
         * Changing from an object or array that has bindings on its children asks for confirmation
         * first. Yes sets the new type and then removes the child property configs, while No or
         * closing the dialog keeps everything. For example, an object with 3 bound children shows
         * a dialog naming 3.
         */
        @Override
        protected void changeNodeType(NodeType type) {
            DocumentNode node = getNode();
            if (node != null) {

                NodeType oldType = node.getType();

                // The same type again is a no-op, so no dialog appears.
                if (Objects.equals(oldType, type))
                    return;

                ComponentPropsDocumentModel model = getPropsModel();
                if (NodeType.isObjectOrArray(oldType)) {

                    String path = getNode().getPath().toString();

                    int numBindings = model.findBindingsOnChildren(path).size();
                    if (numBindings > 0) {
                        int option = JOptionPane.showConfirmDialog(
                            IgnitionDesigner.getFrame(),
                            i18n("perspective.PropEditor.ChangeType.message", numBindings),
                            i18n("perspective.PropEditor.ChangeType.title"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE
                        );

                        // 0 is JOptionPane.YES_OPTION; closing the dialog returns CLOSED_OPTION,
                        // which counts as No.
                        if (option == 0) {
                            node.setType(type);

                            model.getSelection()
                                .removeChildPropertyConfigs(model.getScope(), path);
                        }
                    } else {
                        node.setType(type);
                    }
                } else {
                    node.setType(type);
                }
            }
        }

        /**
         * Only objects whose schema format is "inline-style" get a helper; a null schema or any
         * other format gets none.
         */
        @Override
        protected Optional<JComponent> getObjectHelper(JsonSchema schema) {
            if (schema != null && "inline-style".equals(schema.getFormat()))
                return Optional.of(new InlineStyleHelper(getNode()));

            return Optional.empty();
        }

        /**
         * Adds pickers to the value row according to the schema: a format-specific picker for
         * string schemas, then a suggestion picker for any schema that names a known suggestion
         * source.
         */
        @Override
        protected JComponent createValueEditor(DocumentNode node, MouseListener popupListener) {
            return new ValueEditor(node, popupListener) {
                @Override
                protected void addSchemaHelpers(@Nonnull JsonSchema schema, JPanel panel) {
                    super.addSchemaHelpers(schema, panel);
                    if (schema.acceptsType(JsonType.STRING)) {
                        String format = schema.getFormat();
                        if ("style-list".equals(format)) {
                            // The style picker is skipped when the project has no style classes;
                            // once added, it gets the names again through the method reference.
                            if (!getStyleNames().isEmpty()) {
                                panel.add(new StyleNamePicker(node, BindingCompatibleNodeEditor.this::getStyleNames));
                            }
                        } else if ("view-path".equals(format)) {
                            DesignerContext context = editor.get().getContext();
                            panel.add(new ViewPathPicker(DesignerHook.get(context).getWorkspace(), node));
                            panel.add(new GoToViewPath(DesignerHook.get(context).getWorkspace(), node));
                        } else if ("udt-path".equals(format)) {
                            DesignerContext context = editor.get().getContext();
                            panel.add(new UdtPicker(DesignerHook.get(context).getWorkspace(), node));
                        } else if ("icon-path".equals(format)) {
                            panel.add(new IconPicker(node, DesignerHook.get(editor.get().getContext())));
                        }
                    }

                    // The "suggestion-source" extension must be a JSON string; a non-string value
                    // or a name the registry does not know adds no picker. The suggestions are
                    // fetched once, when the helpers are built.
                    PropertySuggestionSourceRegistry suggestionRegistry = PropertySuggestionSourceRegistry.get(editor.get().getContext());
                    schema.getExtension("suggestion-source")
                        .filter(e -> e.isJsonPrimitive() && e.getAsJsonPrimitive().isString())
                        .map(JsonElement::getAsString)
                        .flatMap(suggestionRegistry::findSuggestionSource)
                        .ifPresent(source -> panel.add(new ChoicePicker(
                            node,
                            source.getSuggestions(node, schema)
                        )));

                }
            };
        }

        /**
         * Returns the raw names of the project's style class resources in alphanumeric order, for
         * example "s10", "s2" sorted as "s2", "s10". It returns an empty list only when editor is
         * null.
         */
        private List<String> getStyleNames() {
            if (editor != null) {
                DesignableProject project = editor.get().getContext().getProject();
                assert project != null;
                return project.getResourcesOfType(StyleClassConfig.RESOURCE_TYPE).stream()
                    .map(StyleClassConfig::getRawName)
                    .sorted(new AlphanumComparator(false)) //consider numbers ascending
                    .collect(Collectors.toList());


            } else {
                LOG.warnf("Editor was null, could not load style names.");
            }

            return Collections.emptyList();
        }

        /**
         * Removes the same listener instance under the same condition that added it in onInit.
         */
        @Override
        protected void onDestroy() {
            if (isModelValid() && getNode() != null) {
                getModel().removePropertyChangeListener("propConfig", propConfigListener);
            }
        }

        /**
         * A row with no property config is treated as persistent, with no script, and PUBLIC
         * access, so all icons stay hidden. The non-persistent icon is hidden for SYSTEM access,
         * so a non-persistent SYSTEM property shows only the system icon. A non-persistent PRIVATE
         * property shows two icons.
         */
        private void updateIcons() {
            Optional<PropertyConfig> propConfig = getPropsModel().findPropConfig(this);

            boolean persistent =  propConfig.map(PropertyConfig::isPersistent)
                .orElse(true);
            boolean hasPropertyChangeScript = propConfig.map(PropertyConfig::hasPropertyChangeScript)
                .orElse(false);

            PropertyAccess access = propConfig.map(PropertyConfig::getAccess)
                .orElse(PropertyAccess.PUBLIC);

            changeScript.setVisible(hasPropertyChangeScript);
            nonPersistent.setVisible(!persistent && access != PropertyAccess.SYSTEM);

            accessPrivate.setVisible(access == PropertyAccess.PRIVATE);
            accessProtected.setVisible(access == PropertyAccess.PROTECTED);
            accessSystem.setVisible(access == PropertyAccess.SYSTEM);
        }

        /**
         * Builds the menu from the row's current config: a binding section (edit, copy, paste,
         * enable or disable, remove) and then an option section (add or edit script, remove
         * script, persistence, access). For a system property the persistence item and the access
         * submenu are disabled.
         */
        @Override
        protected void initContextMenu(JPopupMenu menu) {
            Optional<PropertyConfig> propConfig = getPropsModel().findPropConfig(this);

            boolean persistent =  propConfig.map(PropertyConfig::isPersistent)
                .orElse(true);

            PropertyConfigCollection rowCollection = getPropsModel().getPropertyConfigCollection();
            boolean system = rowCollection.isSystem(propertyKey());

            JCheckBoxMenuItem persistentMenuItem = new JCheckBoxMenuItem(i18n("perspective.PropEditor.NonPersistent.MenuItem"), persistent);
            // The checkbox starts at the current persistent value, and every state change is sent
            // to all selected components through setPersistent.
            Listen.toStateChange(persistentMenuItem, this::setPersistent);
            persistentMenuItem.setEnabled(!system);

            JMenu accessMenu = new JMenu(i18n("perspective.PropEditor.AccessMenu"));
            // SYSTEM is not offered here, although updateIcons can show it.
            accessMenu.add(new SetAccessAction(PropertyAccess.PUBLIC));
            accessMenu.add(new SetAccessAction(PropertyAccess.PRIVATE));
            accessMenu.add(new SetAccessAction(PropertyAccess.PROTECTED));
            accessMenu.setEnabled(!system);

            PropertyChangeScriptConfig existingScript = null;
            if (propConfig.isPresent()) {
                existingScript = propConfig.get().onChange;
            }

            menu.add(new JLabel(i18n("perspective.PropEditor.BindingSection")));

            BindingConfig binding = propConfig.map(pc -> pc.binding).orElse(null);
            menu.add(new EditBindingAction(binding));
            menu.add(new JMenuItem(new CopyBindingAction(binding)));

            // Clipboard text is used for Paste only when it parses as a BindingConfig with both
            // type and config set. Non-string contents, bad JSON, or an empty string (which Gson
            // turns into null, so the field access throws) all leave it null and the paste item
            // disabled.
            BindingConfig clipboardBinding = null;
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                try {
                    String contents = (String) clipboard.getData(DataFlavor.stringFlavor);
                    clipboardBinding = ViewWorkspace.GSON.fromJson(contents, BindingConfig.class);
                    if (clipboardBinding.type == null || clipboardBinding.config == null)
                        clipboardBinding = null;
                } catch (Exception ignored) {}
            }
            menu.add(new PasteBindingAction(clipboardBinding));

            // Enable or disable and remove appear only for a bound row, and the toggle matches the
            // binding's current state.
            if (binding != null) {
                if (binding.isEnabled()) {
                    menu.add(new DisableBindingAction(binding));
                } else {
                    menu.add(new EnableBindingAction(binding));
                }
                menu.add(new RemoveBindingAction(binding));
            }

            menu.add(new JLabel(i18n("perspective.PropEditor.OptionSection")));

            menu.add(new JMenuItem(new EditPropertyChangeScriptAction(existingScript)));
            if (existingScript != null) {
                menu.add(new JMenuItem(new RemovePropertyChangeScriptAction()));
            }

            menu.add(persistentMenuItem);
            menu.add(accessMenu);
        }

        /**
         * The label is the capitalized access name, for example PRIVATE becomes "Private", and the
         * tooltip key becomes "perspective.PropEditor.AccessPrivate.Tooltip", the same key as the
         * matching icon's tooltip.
         */
        private class SetAccessAction extends AbstractAction {

            final PropertyAccess access;

            SetAccessAction(PropertyAccess access) {
                super(StringUtils.capitalize(access.name().toLowerCase()));
                putValue(SHORT_DESCRIPTION, i18n(String.format("perspective.PropEditor.Access%s.Tooltip", StringUtils.capitalize(access.name().toLowerCase()))));
                this.access = access;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                alterPropertyConfig(change -> change.setAccess(access));
            }
        }

        @Override
        protected String getAddChildText(DocumentNode parent) {
            // For the custom scope at the root the key is
            // "perspective.PropEditor.NewRootProperty.custom"; nested parents use the parent's
            // text.
            if (getScope() != null && parent.isRoot()) {
                return i18n("perspective.PropEditor.NewRootProperty." + getScope().name());
            }
            return super.getAddChildText(parent);
        }

        /**
         * Also used when no binding exists, in which case it passes null to openBindingEditor; it
         * is enabled only for mutable rows.
         */
        private class EditBindingAction extends AbstractAction {

            private final BindingConfig binding;

            EditBindingAction(BindingConfig binding) {
                super(i18n("perspective.PropEditor.EditBinding"));
                this.binding = binding;
                setEnabled(isMutable());
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                openBindingEditor(binding);
            }
        }

        /**
         * Serializes with the same ViewWorkspace.GSON that the paste check uses, so a copied
         * binding parses back for Paste.
         */
        private class CopyBindingAction extends AbstractAction {

            private final BindingConfig binding;

            CopyBindingAction(BindingConfig binding) {
                super(i18n("perspective.PropEditor.CopyBinding"));
                this.binding = binding;
                setEnabled(binding != null);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                if (binding != null) {
                    String json = ViewWorkspace.GSON.toJson(binding);
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(json), null);
                }
            }
        }

        /**
         * Builds one PropertyConfigChange for each selected component path with the same key, lets
         * the caller fill it in, and sends each one to the adapter. An empty selection sends
         * nothing; for example, three selected components get three separate changes.
         */
        private void alterPropertyConfig(Consumer<PropertyConfigChange> change) {
            ComponentPropsDocumentModel model = getPropsModel();
            List<String> componentPaths = model.getSelection().getPaths();

            for (String componentPath : componentPaths) {
                PropertyConfigChange configChange = new PropertyConfigChange(componentPath, propertyKey());
                change.accept(configChange);

                editor.get()
                    .alterPropertyConfig(configChange, true);
            }
        }

        /**
         * Holds the binding read from the clipboard when the menu was built, not at click time.
         */
        private class PasteBindingAction extends AbstractAction {

            private final BindingConfig binding;

            PasteBindingAction(BindingConfig binding) {
                super(i18n("perspective.PropEditor.PasteBinding"));
                this.binding = binding;
                setEnabled(binding != null && isMutable());
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                if (binding != null) {
                    alterPropertyConfig(change -> change.alterBinding(binding));
                }
            }
        }

        private class EnableBindingAction extends AbstractAction {

            private final BindingConfig binding;

            EnableBindingAction(BindingConfig binding) {
                super(i18n("perspective.PropEditor.EnableBinding"));
                this.binding = binding;
                setEnabled(isMutable());
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                if (binding != null) {
                    // Edits a copy made with the BindingConfig copy constructor, so the snapshot
                    // held by the action is not changed.
                    BindingConfig enabled = new BindingConfig(binding);
                    enabled.setEnabled(true);
                    alterPropertyConfig(change -> change.alterBinding(enabled));
                }
            }
        }

        private class DisableBindingAction extends AbstractAction {

            private final BindingConfig binding;

            DisableBindingAction(BindingConfig binding) {
                super(i18n("perspective.PropEditor.DisableBinding"));
                this.binding = binding;
                setEnabled(isMutable());
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                if (binding != null) {
                    // Same copy-then-flip approach as EnableBindingAction, with the flag set to
                    // false.
                    BindingConfig disabled = new BindingConfig(binding);
                    disabled.setEnabled(false);
                    alterPropertyConfig(change -> change.alterBinding(disabled));
                }
            }
        }

        private class RemoveBindingAction extends AbstractAction {

            private final BindingConfig binding;

            RemoveBindingAction(BindingConfig binding) {
                super(i18n("perspective.PropEditor.RemoveBinding"));
                this.binding = binding;
                setEnabled(isMutable());
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                if (binding != null) {
                    // The confirm text names the binding by its localized registry name, or by its
                    // raw type when the registry has no match.
                    DesignerBindingRegistryImpl registry = DesignerHook.get(editor.get().getContext()).getBindingRegistry();
                    String bindingName = registry.findBinding(binding.type)
                        .map(d -> i18n(d.getNameKey()))
                        .orElse(binding.type);

                    // showConfirm returns a Boolean, and only an explicit TRUE removes the
                    // binding; any other result leaves it in place.
                    if (Boolean.TRUE.equals(
                        ErrorUtil.showConfirm(
                            i18n("perspective.PropEditor.RemoveBinding.Confirm", bindingName, getPath()),
                            i18n("words.confirm")
                        )
                    )) {
                        alterPropertyConfig(PropertyConfigChange::setRemovedBinding);
                    }
                }
            }
        }

        private class EditPropertyChangeScriptAction extends AbstractAction {

            @Nullable PropertyChangeScriptConfig existing;

            /**
             * The label depends on whether a script already exists: "Edit" for an existing one and
             * "Add" otherwise.
             */
            EditPropertyChangeScriptAction(@Nullable PropertyChangeScriptConfig existing) {
                this.existing = existing;

                if (existing != null) {
                    putValue(Action.NAME, i18n("perspective.PropEditor.ChangeScript.Edit"));
                } else {
                    putValue(Action.NAME, i18n("perspective.PropEditor.ChangeScript.Add"));
                }

            }

            @Override
            public void actionPerformed(ActionEvent e) {
                ComponentPropsDocumentModel model = getPropsModel();
                try {
                    // The frame key combines the adapter, every selected path and the row's key.
                    // The existing script, which may be null, is passed as the starting value.
                    PropertyChangeScriptEditorFrame.FRAME_MANAGER.open(new PropertyFrameKey(
                        editor.get(),
                        model.getSelection().getPaths(),
                        propertyKey()
                    ), existing);
                } catch (Exception ex) {
                    ErrorUtil.showError("Unable to open the Property Change Script Editor", ex);
                }
            }
        }

        private class RemovePropertyChangeScriptAction extends AbstractAction {

            RemovePropertyChangeScriptAction() {
                super(i18n("perspective.PropEditor.ChangeScript.Delete"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Unlike binding removal, this confirmation is parented to the enclosing scope
                // editor.
                if (Boolean.TRUE.equals(ErrorUtil.showConfirm(
                    ComponentScopeEditor.this,
                    i18n("perspective.PropEditor.ChangeScript.Delete.Confirm"),
                    i18n("words.confirm")
                ))) {
                    alterPropertyConfig(PropertyConfigChange::removedPropertyChangeScript);
                }
            }
        }

        /**
         * Applies to every selected component, while the outer setPersistent(DocumentNode) only
         * changes the first one.
         */
        private void setPersistent(boolean persistent) {
            alterPropertyConfig(change -> change.setPersistent(persistent));
        }

        /**
         * Needs a non-null node. When a key is being renamed its dirty path is used, so the config
         * is keyed to the pending name rather than the old one.
         */
        private PropertyKey propertyKey() {
            DocumentNode node = getNode();

            String path;
            if (node.getDirtyKey() != null) { // Deals with renaming of keys
                path = node.getDirtyPath().toString();
            } else {
                path = getPath();
            }

            return new PropertyKey(scope, path);
        }

        /**
         * Passes the node's current JSON together with the binding, which is null for a new one.
         * Rows the model marks as non-editable get an error dialog instead of the frame.
         */
        protected void openBindingEditor(@Nullable BindingConfig binding) {
            DocumentNode node = getNode();

            ComponentPropsDocumentModel model = getPropsModel();

            if (model.isValueEditable(node)) {

                JsonElement value = node.toJson();

                try {
                    BindingEditorFrame.FRAME_MANAGER.open(new PropertyFrameKey(
                            editor.get(),
                            model.getSelection().getPaths(),
                            propertyKey())
                        , Pair.of(binding, value)
                    );
                } catch (Exception e) {
                    ErrorUtil.showError("Unable to open the Binding Editor", e);
                }
            } else {
                ErrorUtil.showError("Cannot configure binding on system property.");
            }
        }

        /**
         * Gutter label whose color and tooltip reflect the row's own binding, and, for objects and
         * arrays, a right-edge border reflecting their children's bindings.
         */
        private class BindingControl extends JLabel {

            /**
             * hover tracks the pointer over this label, and mainHover tracks the main editor's
             * "hover" property; either one is enough to show the hover state.
             */
            private boolean hover = false;
            private boolean mainHover = false;

            BindingControl() {
                super(LINK_ICON);
                setBorder(CHILD_BINDING_NONE);
                updateUiState();
                // When hovering in the gutter, we actually send mouse events not here, but to the main editor
                // so we have to register for both
                addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseEntered(MouseEvent e) {
                        hover = true;
                        updateUiState();
                    }

                    @Override
                    public void mouseExited(MouseEvent e) {
                        hover = false;
                        updateUiState();
                    }

                    @Override
                    public void mousePressed(MouseEvent e) {
                        // Only the left button opens the editor. The binding is read again from
                        // the model at click time, and the main editor is blurred first.
                        if (e.getButton() == MouseEvent.BUTTON1) {
                            getMainEditor().blurEditor();
                            openBindingEditor(
                                    getPropsModel().getBinding(getPath())
                            );
                        }
                    }
                });

                getMainEditor().addPropertyChangeListener("hover", e -> {
                    mainHover = (boolean) e.getNewValue();
                    updateUiState();
                });
            }

            /**
             * A bound row takes priority over hover and shows the enabled or disabled color and
             * tooltip. An unbound row shows the hover color only while hovered, and is otherwise
             * transparent with no tooltip. The border is only reset for objects and arrays: any
             * enabled child binding gives the enabled border, so one enabled and one disabled
             * child still show enabled.
             */
            private void updateUiState() {

                boolean hover = this.hover || mainHover;
                String path = getPath();

                BindingConfig binding = getPropsModel().getBinding(path);

                if (binding != null) {
                    String type = binding.type;

                    Optional<BindingDesignDelegate> del = DesignerHook.get(editor.get().getContext())
                        .getBindingRegistry()
                        .findBinding(binding.type);

                    if (del.isPresent()) {
                        // Without a registered delegate the tooltip shows the raw binding type
                        // string.
                        type = i18n(del.get().getNameKey());
                    }

                    if (binding.isEnabled()) {
                        setForeground(BINDING_ENABLED);
                        setToolTipText(i18n("perspective.Binding.EditTooltip", type));
                    } else {
                        setForeground(BINDING_DISABLED);
                        setToolTipText(i18n("perspective.Binding.EditTooltip.Disabled", type));
                    }

                } else if (hover) {
                    setForeground(BINDING_HOVER);
                    setToolTipText(i18n("perspective.Binding.AddTooltip"));
                } else {
                    setForeground(PaintingUtils.TRANSPARENT);
                    setToolTipText(null);
                }

                if (getNode().isObjectOrArray()) {
                    Set<BindingConfig> childBindings = getPropsModel().findBindingsOnChildren(path);
                    if (childBindings.isEmpty()) {
                        setBorder(CHILD_BINDING_NONE);
                    } else {
                        Optional<BindingConfig> enabledChildBinding = childBindings.stream().filter(BindingConfig::isEnabled).findAny();
                        if (enabledChildBinding.isPresent()) {
                            setBorder(CHILD_BINDING_ENABLED);
                        } else {
                            setBorder(CHILD_BINDING_DISABLED);
                        }
                    }
                }
            }
        }
    }

    /**
     * The gutter foreground colors for the hover, enabled and disabled states; the last two also
     * color the child-binding borders.
     */
    private static final Color BINDING_HOVER = TypeUtilities.toColor("#D8D8D8");
    private static final Color BINDING_ENABLED = TypeUtilities.toColor("#33C3FE");
    private static final Color BINDING_DISABLED = TypeUtilities.toColor("#ADADAD");

    /**
     * Every border variant has the same insets, 2 on the left and 2 on the right. The bound
     * variants swap the right padding for a 2-pixel matte line, so the gutter width does not
     * change.
     */
    private static final Border CHILD_BINDING_NONE = new EmptyBorder(0, 2, 0, 2);
    private static final Border CHILD_BINDING_ENABLED =
        new CompoundBorder(
            new MatteBorder(0, 0, 0, 2, BINDING_ENABLED),
            new EmptyBorder(0, 2, 0, 0)
        );

    private static final Border CHILD_BINDING_DISABLED = new CompoundBorder(
        new MatteBorder(0, 0, 0, 2, BINDING_DISABLED),
        new EmptyBorder(0, 2, 0, 0)
    );

    /**
     * A 14 by 7 vector shape with a null color argument, unlike SCRIPT_ICON; BindingControl sets
     * the label's foreground for each state.
     */
    private static final ShapeIcon LINK_ICON = new ShapeIcon(
        () -> {
            Path2D path = new Path2D.Double();
            path.moveTo(1.33, 3.5);
            path.curveTo(1.33, 2.3, 2.3, 1.33, 3.5, 1.33);
            path.lineTo(6.3, 1.33);
            path.lineTo(6.3, 0);
            path.lineTo(3.5, 0);
            path.curveTo(1.57, 0, 0, 1.57, 0, 3.5);
            path.curveTo(0, 5.43, 1.57, 7, 3.5, 7);
            path.lineTo(6.3, 7);
            path.lineTo(6.3, 5.67);
            path.lineTo(3.5, 5.67);
            path.curveTo(2.3, 5.67, 1.33, 4.7, 1.33, 3.5);
            path.closePath();
            path.moveTo(4.2, 4.2);
            path.lineTo(9.8, 4.2);
            path.lineTo(9.8, 2.8);
            path.lineTo(4.2, 2.8);
            path.lineTo(4.2, 4.2);
            path.closePath();
            path.moveTo(10.5, 0);
            path.lineTo(7.7, 0);
            path.lineTo(7.7, 1.33);
            path.lineTo(10.5, 1.33);
            path.curveTo(11.7, 1.33, 12.67, 2.3, 12.67, 3.5);
            path.curveTo(12.67, 4.7, 11.7, 5.67, 10.5, 5.67);
            path.lineTo(7.7, 5.67);
            path.lineTo(7.7, 7);
            path.lineTo(10.5, 7);
            path.curveTo(12.43, 7, 14, 5.43, 14, 3.5);
            path.curveTo(14, 1.57, 12.43, 0, 10.5, 0);
            path.closePath();
            return path;
        },
        null,
        14,
        7
    );

    /**
     * A 12 by 12 vector shape drawn in LIGHT_GRAY, shown by the change-script label when
     * updateIcons finds a script.
     */
    private static final ShapeIcon SCRIPT_ICON = new ShapeIcon(
        () -> {
            Path2D shape = new Path2D.Double();
            shape.moveTo(11.29, 0);
            shape.lineTo(0.71, 0);
            shape.curveTo(0.32, 0, 0, 0.25, 0, 0.55);
            shape.lineTo(0, 11.45);
            shape.curveTo(0, 11.75, 0.32, 12, 0.71, 12);
            shape.lineTo(11.29, 12);
            shape.curveTo(11.68, 12, 12, 11.75, 12, 11.45);
            shape.lineTo(12, 0.55);
            shape.curveTo(12, 0.25, 11.68, 0, 11.29, 0);
            shape.closePath();
            shape.moveTo(10.67, 11);
            shape.lineTo(1.33, 11);
            shape.lineTo(1.33, 1);
            shape.lineTo(10.67, 1);
            shape.lineTo(10.67, 11);
            shape.closePath();
            shape.moveTo(2.67, 7.5);
            shape.curveTo(2.67, 7.23, 2.89, 7, 3.16, 7);
            shape.lineTo(4.84, 7);
            shape.curveTo(5.11, 7, 5.33, 7.23, 5.33, 7.5);
            shape.curveTo(5.33, 7.77, 5.11, 8, 4.84, 8);
            shape.lineTo(3.16, 8);
            shape.curveTo(2.88, 8, 2.67, 7.77, 2.67, 7.5);
            shape.closePath();
            shape.moveTo(2.67, 5.5);
            shape.curveTo(2.67, 5.23, 3.01, 5, 3.41, 5);
            shape.lineTo(8.45, 5);
            shape.curveTo(8.86, 5, 9.19, 5.23, 9.19, 5.5);
            shape.curveTo(9.19, 5.77, 8.88, 6, 8.45, 6);
            shape.lineTo(3.41, 6);
            shape.curveTo(3.01, 6, 2.67, 5.77, 2.67, 5.5);
            shape.closePath();
            shape.moveTo(2.67, 3.5);
            shape.curveTo(2.67, 3.23, 3.01, 3, 3.41, 3);
            shape.lineTo(8.45, 3);
            shape.curveTo(8.86, 3, 9.19, 3.23, 9.19, 3.5);
            shape.curveTo(9.19, 3.77, 8.88, 4, 8.45, 4);
            shape.lineTo(3.41, 4);
            shape.curveTo(3.01, 4, 2.67, 3.77, 2.67, 3.5);
            shape.closePath();
            shape.moveTo(9.14, 7.14);
            shape.curveTo(9.26, 7.23, 9.33, 7.35, 9.33, 7.5);
            shape.curveTo(9.33, 7.63, 9.26, 7.76, 9.14, 7.86);
            shape.curveTo(9.03, 7.96, 8.84, 8, 8.67, 8);
            shape.curveTo(8.5, 8, 8.32, 7.94, 8.19, 7.86);
            shape.curveTo(8.06, 7.77, 8, 7.64, 8, 7.5);
            shape.curveTo(8, 7.37, 8.08, 7.24, 8.19, 7.14);
            shape.curveTo(8.44, 6.95, 8.9, 6.95, 9.14, 7.14);
            shape.closePath();
            return shape;
        },
        Color.LIGHT_GRAY,
        12,
        12
    );
}
