/*
 * Lists the kinds of session event scripts and gives each one three factories the designer uses: a
 * navigation tree node, a resource editor for a given path, and a search object over a resource.
 * Each constant carries a resource type, a singleton flag, a title key and an icon, and it
 * overrides the three abstract factory methods. BY_RESOURCE_TYPE maps a resource type back to its
 * constant, so code that holds only a resource can reach the matching factories. The eight
 * singleton kinds build single script nodes, and the two non-singleton kinds, MESSAGE and
 * KEY_EVENT, build folder nodes.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.message.MessageHandlerKey;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.navtree.icon.InteractiveSvgIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.scripteditor.search.MessageHandlerScriptSearchObject;
import com.garvozo.ignition.designer.scripteditor.search.ShutdownScriptSearchObject;
import com.garvozo.ignition.designer.scripteditor.search.StartupScriptSearchObject;
import com.garvozo.ignition.designer.scripteditor.workspace.EventScriptFolderNode;
import com.garvozo.ignition.designer.scripteditor.workspace.ShutdownScriptTab;
import com.garvozo.ignition.designer.scripteditor.workspace.StartupScriptTab;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.garvozo.perspective.common.config.KeyEvent;
import com.garvozo.perspective.common.config.SystemEventsConfig;
import com.garvozo.perspective.designer.search.script.AccelerometerScriptSearchObject;
import com.garvozo.perspective.designer.search.script.AuthChallengeScriptSearchObject;
import com.garvozo.perspective.designer.search.script.BarcodeScriptSearchObject;
import com.garvozo.perspective.designer.search.script.BluetoothScriptSearchObject;
import com.garvozo.perspective.designer.search.script.KeyEventScriptSearchObject;
import com.garvozo.perspective.designer.search.script.NfcScanScriptSearchObject;
import com.garvozo.perspective.designer.search.script.PageStartupScriptSearchObject;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Icon;

public enum SessionEventScriptType {

    /**
     * The node's supplier produces the serialized startup script text, tab-indented and built from
     * the session startup descriptor, only when the node calls it.
     */
    STARTUP(
        SystemEventsConfig.STARTUP_RESOURCE_TYPE,
        true,
        "perspective.SessionEvents.Startup",
        VectorIcons.getInteractive("scroll-run")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(TabbedResourceWorkspace workspace) {
            return new StartupScriptTab.StartupScriptNode(
                workspace,
                SystemEventsConfig.STARTUP_RESOURCE_TYPE.rootPath(),
                getTitleKey(),
                () -> ScriptConfig.StartupScript.serialize("\t", true, SystemEventsConfig.STARTUP_DESCRIPTOR)
            );
        }

        @Override
        public ResourceEditor<?> createEditor(TabbedResourceWorkspace workspace, ResourcePath path) {
            return new SessionStartupScriptTab(workspace, path);
        }

        // The anonymous subclass prefixes the owner name so that session scripts can be told apart
        // in search results: an owner name "Startup" is shown as "(P) Startup". It also supplies
        // the session startup descriptor in place of the base one.
        @Override
        public SearchObject createSearchObject(TabbedResourceWorkspace workspace, Resource resource) {
            return new StartupScriptSearchObject(
                workspace,
                workspace.getContext(),
                resource
            ) {
                @Override
                public String getOwnerName() {
                    return String.format("(P) %s", super.getOwnerName());
                }

                protected ExtensionFunctionDescriptor getDescriptor() {
                    return SystemEventsConfig.STARTUP_DESCRIPTOR;
                }
            };
        }
    },
    /**
     * Mirrors STARTUP step for step, but uses the shutdown resource type, shutdown descriptor,
     * shutdown node and shutdown search object.
     */
    SHUTDOWN(
        SystemEventsConfig.SHUTDOWN_RESOURCE_TYPE,
        true,
        "perspective.SessionEvents.Shutdown",
        VectorIcons.getInteractive("scroll-stop")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(TabbedResourceWorkspace workspace) {
            return new ShutdownScriptTab.ShutdownScriptNode(
                workspace,
                SystemEventsConfig.SHUTDOWN_RESOURCE_TYPE.rootPath(),
                getTitleKey(),
                () -> ScriptConfig.ShutdownScript.serialize("\t", true, SystemEventsConfig.SHUTDOWN_DESCRIPTOR)
            );
        }

        @Override
        public ResourceEditor<?> createEditor(TabbedResourceWorkspace workspace, ResourcePath path) {
            return new SessionShutdownScriptTab(workspace, path);
        }

        @Override
        public SearchObject createSearchObject(TabbedResourceWorkspace workspace, Resource resource) {
            return new ShutdownScriptSearchObject(
                workspace,
                workspace.getContext(),
                resource
            ) {
                // Adds the same "(P) " prefix that STARTUP uses, so shutdown results are labelled
                // the same way.
                @Override
                public String getOwnerName() {
                    return String.format("(P) %s", super.getOwnerName());
                }

                protected ExtensionFunctionDescriptor getDescriptor() {
                    return SystemEventsConfig.SHUTDOWN_DESCRIPTOR;
                }
            };
        }
    },
    /**
     * From here through NFC_SCAN, each kind hands all three factories to its own tab, node and
     * search classes; the node takes only the workspace, and the resource path and default content
     * are left to those classes.
     */
    PAGE_STARTUP(
        SystemEventsConfig.PageStartupScript.RESOURCE_TYPE,
        true,
        "perspective.SessionEvents.PageStartup",
        VectorIcons.getInteractive("scroll-run")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(TabbedResourceWorkspace workspace) {
            return new PageStartupScriptTab.PageStartupScriptNode(workspace);
        }

        @Override
        public ResourceEditor<?> createEditor(TabbedResourceWorkspace workspace, ResourcePath path) {
            return new PageStartupScriptTab(workspace, path);
        }

        @Override
        public SearchObject createSearchObject(TabbedResourceWorkspace workspace, Resource resource) {
            return new PageStartupScriptSearchObject(workspace, workspace.getContext(), resource);
        }
    },
    /**
     * Same pattern as PAGE_STARTUP, titled by the key for a completed authentication challenge.
     */
    AUTH_CHALLENGE(
        SystemEventsConfig.AuthChallengeScript.RESOURCE_TYPE,
        true,
        "perspective.SessionEvents.AuthChallengeCompleted",
        VectorIcons.getInteractive("scroll-run")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(TabbedResourceWorkspace workspace) {
            return new AuthChallengeScriptTab.AuthChallengeScriptNode(workspace);
        }

        @Override
        public ResourceEditor<?> createEditor(TabbedResourceWorkspace workspace, ResourcePath path) {
            return new AuthChallengeScriptTab(workspace, path);
        }

        @Override
        public SearchObject createSearchObject(TabbedResourceWorkspace workspace, Resource resource) {
            return new AuthChallengeScriptSearchObject(workspace, workspace.getContext(), resource);
        }
    },
    /**
     * Barcode scan event: single node and editor, with its own search object.
     */
    BARCODE(
        SystemEventsConfig.BarcodeScript.RESOURCE_TYPE,
        true,
        "perspective.Action.Barcode.Event",
        VectorIcons.getInteractive("barcode-scanned")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(TabbedResourceWorkspace workspace) {
            return new BarcodeScriptTab.BarcodeScriptNode(workspace);
        }

        @Override
        public ResourceEditor<?> createEditor(TabbedResourceWorkspace workspace, ResourcePath path) {
            return new BarcodeScriptTab(workspace, path);
        }

        @Override
        public SearchObject createSearchObject(TabbedResourceWorkspace workspace, Resource resource) {
            return new BarcodeScriptSearchObject(workspace, workspace.getContext(), resource);
        }
    },
    /**
     * Bluetooth event: single node and editor, with its own search object.
     */
    BLUETOOTH(
        SystemEventsConfig.BluetoothScript.RESOURCE_TYPE,
        true,
        "perspective.Action.Bluetooth.Event",
        VectorIcons.getInteractive("bluetooth-scanned")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(TabbedResourceWorkspace workspace) {
            return new BluetoothScriptTab.BluetoothScriptNode(workspace);
        }

        @Override
        public ResourceEditor<?> createEditor(TabbedResourceWorkspace workspace, ResourcePath path) {
            return new BluetoothScriptTab(workspace, path);
        }

        @Override
        public SearchObject createSearchObject(TabbedResourceWorkspace workspace, Resource resource) {
            return new BluetoothScriptSearchObject(workspace, workspace.getContext(), resource);
        }
    },
    /**
     * Accelerometer event: single node and editor, with its own search object.
     */
    ACCELEROMETER(
        SystemEventsConfig.AccelerometerScript.RESOURCE_TYPE,
        true,
        "perspective.Action.Accelerometer.Event",
        VectorIcons.getInteractive("event-accelerometer")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(TabbedResourceWorkspace workspace) {
            return new AccelerometerScriptTab.AccelerometerScriptNode(workspace);
        }

        @Override
        public ResourceEditor<?> createEditor(TabbedResourceWorkspace workspace, ResourcePath path) {
            return new AccelerometerScriptTab(workspace, path);
        }

        @Override
        public SearchObject createSearchObject(TabbedResourceWorkspace workspace, Resource resource) {
            return new AccelerometerScriptSearchObject(workspace, workspace.getContext(), resource);
        }
    },
    /**
     * NFC scan event, titled by the NDEF event key: single node and editor, with its own search
     * object.
     */
    NFC_SCAN(
        SystemEventsConfig.NfcScanScript.RESOURCE_TYPE,
        true,
        "perspective.Action.NfcNdef.Event",
        VectorIcons.getInteractive("event-nfc")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(TabbedResourceWorkspace workspace) {
            return new NfcScanScriptTab.NfcScanScriptNode(workspace);
        }

        @Override
        public ResourceEditor<?> createEditor(TabbedResourceWorkspace workspace, ResourcePath path) {
            return new NfcScanScriptTab(workspace, path);
        }

        @Override
        public SearchObject createSearchObject(TabbedResourceWorkspace workspace, Resource resource) {
            return new NfcScanScriptSearchObject(workspace, workspace.getContext(), resource);
        }
    },
    /**
     * Uses the three-argument constructor, so isSingleton is false for this kind.
     */
    MESSAGE(
        SystemEventsConfig.MESSAGE_RESOURCE_TYPE,
        "perspective.Action.Message.Event",
        VectorIcons.getInteractive("mail-out")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(TabbedResourceWorkspace workspace) {
            return new SessionMessageHandlerScriptFolderNode(workspace);
        }

        @Override
        public ResourceEditor<?> createEditor(TabbedResourceWorkspace workspace, ResourcePath path) {
            return new SessionMessageHandlerScriptTab(workspace, path);
        }

        // Uses the shared message handler search object as it is, without the "(P) " owner prefix
        // added for startup and shutdown.
        @Override
        public SearchObject createSearchObject(TabbedResourceWorkspace workspace, Resource resource) {
            return new MessageHandlerScriptSearchObject(workspace, workspace.getContext(), resource);
        }

        public static class SessionMessageHandlerScriptFolderNode extends EventScriptFolderNode {

            public SessionMessageHandlerScriptFolderNode(TabbedResourceWorkspace workspace) {
                // Passes scope 1 and a supplier whose default content is a message handler script
                // serialized with a fresh MessageHandlerKey, tab indentation and the message
                // handler descriptor.
                super(
                    workspace,
                    SystemEventsConfig.MESSAGE_RESOURCE_TYPE,
                    MESSAGE.getTitleKey(),
                    1,
                    () -> ScriptConfig.MessageHandlerScript.serialize(new MessageHandlerKey(), "\t",
                        ScriptConfig.MessageHandlerScript.DESCRIPTOR)
                );
                // The icons are assigned after super so they replace whatever the base folder node
                // set in its constructor.
                this.icon = InteractiveSvgIcon.createIcon("/images/svgicons/scripts/folder-message.svg");
                this.expandedIcon = InteractiveSvgIcon.createIcon("/images/svgicons/scripts/folder-message-open.svg");
                // MESSAGE is read only when a folder node is constructed, which happens after enum
                // initialization has finished, so the constant is already set.
                this.newResourceIcon = MESSAGE.getIcon();
            }
        }
    },
    /**
     * Also uses the three-argument constructor, so isSingleton is false for this kind.
     */
    KEY_EVENT(
        SystemEventsConfig.KeyEventScript.RESOURCE_TYPE,
        "perspective.SessionEvents.KeyEvents",
        VectorIcons.getInteractive("keyboard-key")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(TabbedResourceWorkspace workspace) {
            return new KeyEventScriptFolderNode(workspace);
        }

        @Override
        public ResourceEditor<?> createEditor(TabbedResourceWorkspace workspace, ResourcePath path) {
            return new KeyEventScriptTab(workspace, path);
        }

        @Override
        public SearchObject createSearchObject(TabbedResourceWorkspace workspace, Resource resource) {
            return new KeyEventScriptSearchObject(workspace, workspace.getContext(), resource);
        }

        public static class KeyEventScriptFolderNode extends EventScriptFolderNode {

            public KeyEventScriptFolderNode(TabbedResourceWorkspace workspace) {
                // The public constructor fixes the key event resource type and scope 1 before
                // delegating to the private constructor.
                this(workspace, SystemEventsConfig.KeyEventScript.RESOURCE_TYPE, 1);
            }

            private KeyEventScriptFolderNode(TabbedResourceWorkspace workspace, ResourceType resourceType, int scope) {
                // Default content for a new key event script is a KeyEvent built with its
                // no-argument constructor and serialized with tab indentation.
                super(
                    workspace,
                    resourceType,
                    SessionEventScriptType.KEY_EVENT.getTitleKey(),
                    scope,
                    () -> SystemEventsConfig.KeyEventScript.serialize(new KeyEvent(), "\t")
                );
                this.icon = InteractiveSvgIcon.createIcon("/images/svgicons/scripts/folder-key.svg");
                this.expandedIcon = InteractiveSvgIcon.createIcon("/images/svgicons/scripts/folder-key-open.svg");
                this.newResourceIcon = KEY_EVENT.getIcon();
            }
        }
    },

    ;

    private final ResourceType resourceType;
    private final boolean isSingleton;
    private final String titleKey;
    private final Icon icon;
    /**
     * Static fields are initialized after all enum constants, so values() is complete at this
     * point. toUnmodifiableMap throws if two constants share a resource type, or if a resource
     * type is null, which would make class initialization fail.
     */
    public static final Map<ResourceType, SessionEventScriptType> BY_RESOURCE_TYPE =
        Arrays.stream(values())
            .collect(Collectors.toUnmodifiableMap(SessionEventScriptType::getResourceType, Function.identity()));

    /**
     * Convenience constructor for non-singleton kinds: isSingleton defaults to false.
     */
    SessionEventScriptType(ResourceType resourceType, String titleKey, Icon icon) {
        this(resourceType, false, titleKey, icon);
    }

    SessionEventScriptType(ResourceType resourceType, boolean isSingleton, String titleKey, Icon icon) {
        this.resourceType = resourceType;
        this.isSingleton = isSingleton;
        this.titleKey = titleKey;
        this.icon = icon;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    /**
     * True for STARTUP through NFC_SCAN, and false for MESSAGE and KEY_EVENT.
     */
    public boolean isSingleton() {
        return isSingleton;
    }

    /**
     * Returns the localization key, not translated text; nodes receive it unchanged.
     */
    public String getTitleKey() {
        return titleKey;
    }

    public Icon getIcon() {
        return icon;
    }

    /**
     * Each constant returns a new navigation node bound to the given workspace.
     */
    public abstract AbstractResourceNavTreeNode createNode(TabbedResourceWorkspace workspace);

    /**
     * Each constant returns a new editor for the resource at the given path.
     */
    public abstract ResourceEditor<?> createEditor(TabbedResourceWorkspace workspace, ResourcePath path);

    /**
     * Each constant returns a search object for the given resource in the workspace.
     */
    public abstract SearchObject createSearchObject(TabbedResourceWorkspace workspace, Resource resource);

}
