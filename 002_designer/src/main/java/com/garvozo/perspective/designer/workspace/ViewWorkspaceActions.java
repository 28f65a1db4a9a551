/*
 * Builds and holds the Swing actions behind the view workspace's toolbar and menus. These cover
 * the event and script editors, the configuration explorer, jumping to a source view, duplicate,
 * paste-and-replace, drawing conversion, zoom, z-order, wrap-in, and three mutually exclusive
 * tools (selection, pipe draw, pipe move). Most commands act on the current design adapter
 * (currentEditor) or on the view editor's JavaJsBridge. The instance subscribes to the current
 * adapter's event bus and moves that subscription when the workspace's design adapter changes. Its
 * @Subscribe handlers defer work to the event queue, where updateEnabled recomputes enablement and
 * the deep-selection toolbar is rebuilt. The shared fields pipeMode and
 * notifyEditorsOnPipeModeChange keep the tool actions and the editors' pipe mode in step.
 */
package com.garvozo.perspective.designer.workspace;

import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.ClipboardUtil;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.action.StateChangeAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Platform;
import com.garvozo.ignition.designer.gui.ZoomIndicator;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.ComponentConfig;
import com.garvozo.perspective.common.config.EventConfig;
import com.garvozo.perspective.common.config.ScriptConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.util.PropertyJsonUtil;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.api.ComponentDesignDelegate;
import com.garvozo.perspective.designer.api.ComponentDesignDelegateRegistry;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.workspace.actioneditor.ActionEditorFrame;
import com.garvozo.perspective.designer.workspace.configexplorer.ConfigurationExplorer;
import com.garvozo.perspective.designer.workspace.events.DeepSelectionChangeEvent;
import com.garvozo.perspective.designer.workspace.events.PipeModeChangeEvent;
import com.garvozo.perspective.designer.workspace.events.PipeSelectionChangeEvent;
import com.garvozo.perspective.designer.workspace.events.SelectionChangeEvent;
import com.garvozo.perspective.designer.workspace.events.SelectionPropertyUpdateEvent;
import com.garvozo.perspective.designer.workspace.nav.ComponentNode;
import com.garvozo.perspective.designer.workspace.nav.ViewNode;
import com.garvozo.perspective.designer.workspace.scriptseditor.ScriptEditorFrame;

import java.awt.EventQueue;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Action;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.StringUtils;

public class ViewWorkspaceActions {

	/**
	 * Name of the modifier key inserted into the pipe draw status-bar hint: "option" on macOS and
	 * "alt" on every other platform.
	 */
	private final String osSpecificPipeHotKey;
	private static final LoggerEx log = LoggerEx.newBuilder()
			.build("Perspective", ViewWorkspaceActions.class.getSimpleName());

	/**
	 * Owning workspace, which supplies the editors, the view editor, the toolbars, the edit action
	 * handler, the zoom indicator and the designer context used throughout.
	 */
	private final ViewWorkspace workspace;

	public final Action configureEvents;
	public final Action configureScripts;
	public final Action configurationExplorer;
	public final Action duplicate;

	public final Action modifySourceView;
	public final PasteAndReplaceAction pasteAndReplace;

	public final Action convertToDrawing;
	public final Action flatten;

	public final Action zoomIn;
	public final Action zoomOut;
	public final Action zoomReset;
	public final Action[] zoomActions;

	public final BaseAction moveToBack;
	public final BaseAction moveBackward;
	public final BaseAction moveForward;
	public final BaseAction moveToFront;
	public final Action[] zIndexActions;

	/**
	 * Direction handed unchanged to the bridge's reorderSelectedComponents by ReorderAction.
	 */
	public enum ReorderType {
		front,
		back,
		forward,
		backward
	}

	private final Action breakpoint;
	private final Action coordinate;
	private final Action flexColumn;
	private final Action flexRow;
	public final Action[] wrapInActions;

	/**
	 * Container kind handed unchanged to the bridge's wrapComponent by WrapAction.
	 */
	public enum WrapInType {
		flex_row,
		flex_column,
		coordinate,
		breakpoint
	}


	public final StateChangeAction pipeDrawToolAction;
	public final StateChangeAction pipeMoveToolAction;
	public final StateChangeAction selectionToolAction;
	public final StateChangeAction[] toolActions;
	/**
	 * Null while the selection tool is active, "draw" or "move" while a pipe tool is active. Each
	 * tool handler reads it on deselection to decide whether it must reselect itself.
	 */
	private String pipeMode;
	/**
	 * Cleared only while onPipeModeChange mirrors a mode reported by an editor, so that the tool
	 * handlers do not push that same mode back out to every editor.
	 */
	private boolean notifyEditorsOnPipeModeChange = true;

	/**
	 * Construction order matters: toolActions is assigned before
	 * selectionToolAction.setSelected(true), so the handler's loop over toolActions has an array
	 * to walk if selecting fires it.
	 */
	ViewWorkspaceActions(ViewWorkspace workspace) {
		if (Platform.getCurrent().getOperatingSystem().equals(Platform.OperatingSystem.OSX)) {
			osSpecificPipeHotKey = "option";
		} else {
			osSpecificPipeHotKey = "alt";
		}

		this.workspace = workspace;

		configureEvents = configureEventsAction();
		configureScripts = configureScriptsAction();
		configurationExplorer = configExplorerAction();

		modifySourceView = new ModifySourceAction();
		duplicate = duplicateAction();
		convertToDrawing = convertSelectionToDrawingAction();
		flatten = flattenAction();
		pasteAndReplace = new PasteAndReplaceAction();
		// Every change reported by the edit action handler re-parses the clipboard as a component
		// list. Paste-and-replace counts as valid only for exactly one component. For example, two
		// copied components give size 2 and so false, and non-JSON text throws and so false.
		workspace.getEditActionHandler().addChangeListener(e -> {
			try {
				String data = ClipboardUtil.doPasteTransferableFromClipboard();
				List<ComponentConfig> configs = ViewWorkspace.GSON.fromJson(data, ComponentConfig.COMPONENT_LIST_TYPE_TOKEN);
				pasteAndReplace.isClipboardContentValid = configs != null && configs.size() == 1;
			} catch (Exception ex) {
				pasteAndReplace.isClipboardContentValid = false;
			}
			pasteAndReplace.updateEnabled();
		});

		// Each zoom action passes the workspace's ZoomIndicator to the given method reference. The
		// bundle key becomes "perspective.Designer.Toolbar." plus the first argument.
		zoomIn = new ZoomAction("ZoomIn", "zoom-in", ZoomIndicator::zoomIn);
		zoomOut = new ZoomAction("ZoomOut", "zoom-out", ZoomIndicator::zoomOut);
		zoomReset = new ZoomAction("ZoomReset", "zoom-reset", ZoomIndicator::zoomReset);
		zoomActions = new Action[]{zoomIn, zoomOut, zoomReset};

		moveToBack = new ReorderAction(ReorderType.back, "MoveToBack", "send-back");
		moveBackward = new ReorderAction(ReorderType.backward, "MoveBackward", "send-backward");
		moveForward = new ReorderAction(ReorderType.forward, "MoveForward", "send-forward");
		moveToFront = new ReorderAction(ReorderType.front, "MoveToFront", "send-front");
		zIndexActions = new Action[]{moveToBack, moveBackward, moveForward, moveToFront};

		// On selection, this handler clears pipeMode, tells each ViewResourceEditor (unless
		// suppressed), blanks the status bar, restores the normal z-order labels and deselects the
		// other tools. On deselection while pipeMode is still null, no other tool took over, so it
		// reselects itself and the group is not left without a tool.
		selectionToolAction =
				new StateChangeAction("perspective.Designer.Toolbar.SelectionTool", VectorIcons.get("tool-selection")) {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if (ItemEvent.SELECTED == e.getStateChange()) {
							pipeMode = null;
							if (notifyEditorsOnPipeModeChange) {
								workspace.getEditors().forEach(ed -> {
									if (ed instanceof ViewResourceEditor) {
										((ViewResourceEditor)ed).setPipeMode(null);
									}
								});
							}
							workspace.getContext().getStatusBar().setMessage("", true);

							moveToBack.setBundleKey("perspective.Designer.Toolbar.MoveToBack");
							moveBackward.setBundleKey("perspective.Designer.Toolbar.MoveBackward");
							moveForward.setBundleKey("perspective.Designer.Toolbar.MoveForward");
							moveToFront.setBundleKey("perspective.Designer.Toolbar.MoveToFront");

							for (StateChangeAction toolAction : toolActions) {
								// this refers to the anonymous StateChangeAction, so every tool
								// except this one is deselected.
								if (!toolAction.equals(this)) {
									toolAction.setSelected(false);
								}
							}
						} else if (pipeMode == null) {
							// The state of this action shouldn't change unless some other tool is selected
							setSelected(true);
						}
					}
				};
		// Same pattern as the selection tool, with mode "draw", a status hint that names the
		// platform's modifier key, and pipe-specific z-order labels. Its else branch reselects
		// only while pipeMode is still "draw".
		pipeDrawToolAction =
				new StateChangeAction("perspective.Designer.Toolbar.PipeDrawTool", VectorIcons.get("tool-pipe-draw")) {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if (ItemEvent.SELECTED == e.getStateChange()) {
							pipeMode = "draw";
							if (notifyEditorsOnPipeModeChange) {
								workspace.getEditors().forEach(ed -> {
									if (ed instanceof ViewResourceEditor) {
										((ViewResourceEditor)ed).setPipeMode("draw");
									}
								});
							}
							workspace.getContext().getStatusBar().setMessage(
									BundleUtil.i18n("perspective.Designer.StatusBar.PipingDrawModeHint", osSpecificPipeHotKey),
									true
							);

							moveToBack.setBundleKey("perspective.Designer.Toolbar.PipeMoveToBack");
							moveBackward.setBundleKey("perspective.Designer.Toolbar.PipeMoveBackward");
							moveForward.setBundleKey("perspective.Designer.Toolbar.PipeMoveForward");
							moveToFront.setBundleKey("perspective.Designer.Toolbar.PipeMoveToFront");

							for (StateChangeAction toolAction : toolActions) {
								if (!toolAction.equals(this)) {
									toolAction.setSelected(false);
								}
							}
						} else if (pipeMode != null && pipeMode.equals("draw")) {
							// The state of this action shouldn't change unless some other tool is selected
							setSelected(true);
						}
					}
				};
		// Same pattern with mode "move" and its own hint. Its else branch keeps the tool selected
		// only while pipeMode is still "move".
		pipeMoveToolAction =
				new StateChangeAction("perspective.Designer.Toolbar.PipeMoveTool", VectorIcons.get("tool-pipe-move")) {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if (ItemEvent.SELECTED == e.getStateChange()) {
							pipeMode = "move";
							if (notifyEditorsOnPipeModeChange) {
								workspace.getEditors().forEach(ed -> {
									if (ed instanceof ViewResourceEditor) {
										((ViewResourceEditor)ed).setPipeMode("move");
									}
								});
							}
							workspace.getContext().getStatusBar().setMessage(
									BundleUtil.i18n("perspective.Designer.StatusBar.PipingMoveModeHint"),
									true
							);

							moveToBack.setBundleKey("perspective.Designer.Toolbar.PipeMoveToBack");
							moveBackward.setBundleKey("perspective.Designer.Toolbar.PipeMoveBackward");
							moveForward.setBundleKey("perspective.Designer.Toolbar.PipeMoveForward");
							moveToFront.setBundleKey("perspective.Designer.Toolbar.PipeMoveToFront");

							for (StateChangeAction toolAction : toolActions) {
								if (!toolAction.equals(this)) {
									toolAction.setSelected(false);
								}
							}
						} else if (pipeMode != null && pipeMode.equals("move")) {
							// The state of this action shouldn't change unless some other tool is selected
							setSelected(true);
						}
					}
				};
		// Used by each tool handler to deselect its peers, and by updateEnabled to enable or
		// disable all three together.
		toolActions = new StateChangeAction[]{
				selectionToolAction, pipeDrawToolAction, pipeMoveToolAction};
		selectionToolAction.setSelected(true);

		// Subscribes to the adapter that is already selected when the actions are built. Later
		// changes are handled by the listener below.
		if (workspace.getSelectedBridgeAdapter() != null) {
			currentEditor = workspace.getSelectedBridgeAdapter();
			currentEditor.getEventBus().register(this);
		}
		// Moves the event-bus subscription from the old adapter to newAdapter, then refreshes both
		// the deep-selection toolbar and the general enablement for the new selection.
		workspace.addDesignAdapterChangeListener(newAdapter -> {
			if(workspace.getSelectedBridgeAdapter() != null && currentEditor != null) {
				currentEditor.getEventBus().unregister(this);
				currentEditor = null;
			}
			if (newAdapter != null) {
				currentEditor = newAdapter;
				currentEditor.getEventBus().register(this);
			}
			deepSelectionChangeLater.run();
			selectionChangeLater.run();
		});

		// The second argument is the suffix of a "perspective.WrapIn." bundle key.
		breakpoint = new WrapAction(WrapInType.breakpoint, "Breakpoint");
		coordinate = new WrapAction(WrapInType.coordinate, "Coordinate");
		flexColumn = new WrapAction(WrapInType.flex_column, "FlexColumn");
		flexRow = new WrapAction(WrapInType.flex_row, "FlexRow");
		wrapInActions = new Action[]{breakpoint, coordinate, flexColumn, flexRow};
	}

	/**
	 * Opens the action editor for all selected paths, seeded with the anchor's existing event
	 * config, or null when the anchor has none.
	 */
	private Action configureEventsAction() {
		// perspective.Events.Menu
		return BaseAction.create(
				"perspective.Events.Menu",
				null,
				() -> {
					if (currentEditor != null) {
						EventConfig existingConfig = currentEditor.getSelection()
								.getAnchorEventConfig().orElse(null);
						ActionEditorFrame.openFrame(currentEditor, currentEditor.getSelection().getPaths(), existingConfig);
					}
				});
	}

	private Action configureScriptsAction() {
		// perspective.Scripts.Menu
		return BaseAction.create(
				"perspective.Scripts.Menu",
				null,
				() -> {
					// Scripts cannot be configured on a view selection, only on components.
					if (currentEditor != null && !currentEditor.getSelection().isView()) {
						ScriptConfig existingConfig = currentEditor.getSelection()
								.getAnchorScriptConfig().orElse(null);
						ScriptEditorFrame.openFrame(currentEditor, currentEditor.getSelection().getPaths(), existingConfig);
					}
				});
	}

	/**
	 * Picks the resource and component to show. The defaults are the view editor's resource and
	 * the anchor path. A single selected project-tree node overrides the resource: a ViewNode
	 * gives its own resource and no component, while a ComponentNode gives its editor's resource
	 * and keeps the anchor path. Nothing opens when no resource path results.
	 */
	@Nonnull
	private BaseAction configExplorerAction() {
		return BaseAction.create(
				"perspective.ConfigExplorer",
				null,
				() -> {
					if (currentEditor != null) {
						ResourcePath resourcePath = workspace.getViewEditor() != null
								? workspace.getViewEditor().getResourcePath()
								: null;

						// An anchor path of "session" or a blank anchor path becomes null, so the
						// explorer opens without focusing a component.
						String selectionPath = currentEditor.getSelection()
								.getAnchorPath()
								.filter(Predicate.not(path -> path.equals("session") || path.isBlank()))
								.orElse(null);

						//If the user, in the resource tree, selected an editor file OTHER than the current...
						TreePath[] selectedPaths = currentEditor.getContext()
								.getProjectBrowserRoot()
								.getSelectionModel()
								.getSelectionPaths();

						// Only a single selected tree node overrides the target; with none or
						// several selected, the current view editor's resource is used.
						if (selectedPaths != null && selectedPaths.length == 1) {
							Object lastPathComponent = selectedPaths[0].getLastPathComponent();

							if (lastPathComponent instanceof ViewNode) {
								resourcePath = ((ViewNode) lastPathComponent).getResourcePath();
								selectionPath = null; // a view rather than a component is selected in the tree, so don't look to find a component.
							} else if (lastPathComponent instanceof ComponentNode) {
								var editor = ((ComponentNode) lastPathComponent).getEditor();
								if (editor != null) {
									resourcePath = editor.getResourcePath();
								}
							}
						}

						if (resourcePath != null) {
							ConfigurationExplorer.FRAME_MANAGER.open(currentEditor, resourcePath, selectionPath);
						}
					}
				}
		);
	}

	/**
	 * Opens the view named by the "path" prop of the selected component. It stays enabled only
	 * when that path names an existing project resource other than the view being edited.
	 * currentSelectionProps caches the decoded props and is refreshed either from a full selection
	 * or from a property-update event.
	 */
	public class ModifySourceAction extends BaseAction {
		@Nullable
		private JsonObject currentSelectionProps;

		ModifySourceAction() {
			super("perspective.ModifySource", null);
			Optional.ofNullable(currentEditor)
					.map(DesignAdapter::getSelection)
					.ifPresent(this::updateStoredSelection);
		}

		/**
		 * Uses only the first component's details. Its props scope is decoded, and anything that
		 * is not a JSON object, or an empty details list, leaves currentSelectionProps null, which
		 * disables the action.
		 */
		private void updateStoredSelection(ComponentSelection selection) {
			currentSelectionProps = Optional.of(selection)
					.map(ComponentSelection::getComponentDetails)
					.filter(Predicate.not(List::isEmpty))
					.map(list -> list.get(0))
					.map(details -> details.getScope(PropertyType.props))
					.map(PropertyJsonUtil::decodeQualifiedJsonObjectValue)
					.filter(JsonElement::isJsonObject)
					.map(JsonElement::getAsJsonObject)
					.orElse(null);
			updateEnabled();
		}

		/**
		 * Looks up the anchor path as a key in event.changes and reads its "props" object. When
		 * the anchor is absent from the changes, the cached props become null until the next full
		 * selection update.
		 */
		public void updateStoredSelection(SelectionPropertyUpdateEvent event) {
			currentSelectionProps = currentEditor.getSelection()
					.getAnchorPath()
					.filter(event.changes::has)
					.map(event.changes::get)
					.flatMap(e -> JsonUtilities.readObject(e, "props"))
					.map(PropertyJsonUtil::decodeQualifiedJsonObjectValue)
					.map(JsonElement::getAsJsonObject)
					.orElse(null);

			updateEnabled();
		}

		/**
		 * For example, props {"path":"Main/Header"} map to
		 * ViewConfig.RESOURCE_TYPE.subPath("Main/Header"). A missing or blank path gives an empty
		 * Optional.
		 */
		private Optional<ResourcePath> getSourceViewPath() {
			return Optional.ofNullable(currentSelectionProps)
					.map(it -> JsonUtilities.readString(it, "path", null))
					.filter(StringUtils::isNotBlank)
					.map(ViewConfig.RESOURCE_TYPE::subPath);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			getSourceViewPath().ifPresent(workspace::open);
		}

		/**
		 * Requires a source path, one that differs from the open view's resource path, and one the
		 * project actually resolves to a resource.
		 */
		@Override
		protected boolean evaluateEnabled() {
			return getSourceViewPath()
					.filter(path -> !workspace.getViewEditor().getResourcePath().equals(path))
					.flatMap(path -> workspace.getContext().getProject().getResource(path))
					.isPresent();
		}
	}

	/**
	 * Passes the Transferable returned by doCopy straight to doPaste, so the selection is copied
	 * and pasted in one step.
	 */
	private Action duplicateAction() {
		// perspective.Duplicate.Menu
		return BaseAction.create(
				"perspective.Duplicate.Menu",
				VectorIcons.get("duplicate"),
				() -> {
					if (currentEditor != null) {
						Transferable copy = workspace.getEditActionHandler().doCopy();
						workspace.getEditActionHandler().doPaste(copy);
					}
				});
	}

	/**
	 * Forwards to the bridge of the workspace's view editor, the same editor that holds the
	 * selection.
	 */
	private Action convertSelectionToDrawingAction() {
		// perspective.ConvertToDrawing.Menu
		return BaseAction.create(
				"perspective.ConvertToDrawing.Menu",
				null,
				() -> {
					if (currentEditor != null) {
						ViewResourceEditor editor = workspace.getViewEditor();
						JavaJsBridge bridge = editor.getBridge();

						bridge.convertSelectionToDrawing();
					}
				});
	}

	/**
	 * Forwards to the bridge, which flattens the selected SVG content.
	 */
	private Action flattenAction() {
		// perspective.Flatten.Menu
		return BaseAction.create("perspective.Flatten.Menu",
				VectorIcons.get("shape-union"),
				() -> {
					if (currentEditor != null) {
						ViewResourceEditor editor = workspace.getViewEditor();
						JavaJsBridge bridge = editor.getBridge();

						bridge.flattenSelectedSvg();
					}
				});
	}


	/**
	 * Replaces the single selected component with the one component on the clipboard.
	 * isClipboardContentValid is maintained by the clipboard listener set up in the outer
	 * constructor.
	 */
	public class PasteAndReplaceAction extends BaseAction {
		private boolean isClipboardContentValid = false;

		PasteAndReplaceAction() {
			super("perspective.PasteAndReplace.Menu", VectorIcons.get("paste"));
		}

		protected boolean evaluateEnabled() {
			return currentEditor != null &&
					isClipboardContentValid &&
					// Top-level components can't be replaced
					currentEditor.getSelection().getSelectionCount() == 1 &&
					!currentEditor.getSelection().getPaths().contains("0");
		}

		/**
		 * Re-reads the clipboard at click time, asks for confirmation, then has the bridge replace
		 * the component at the anchor path. Any failure, including a missing anchor through
		 * orElseThrow, is only logged as a warning.
		 */
		public void actionPerformed(ActionEvent e) {
			ViewResourceEditor editor = workspace.getViewEditor();
			if (currentEditor == null || editor == null) {
				return;
			}
			JavaJsBridge bridge = editor.getBridge();

			try {
				String data = ClipboardUtil.doPasteTransferableFromClipboard();
				String modalQuestion = BundleUtil.i18n("perspective.PasteAndReplace.Dialog.Prompt");
				// A null clipboard result skips the prompt entirely. Only an explicit TRUE from
				// the dialog proceeds.
				if (data != null) {
					Boolean result = ErrorUtil.showConfirm(
							modalQuestion,
							BundleUtil.i18n("phrase.Replace")
					);
					if (Boolean.TRUE.equals(result)) {
						bridge.replaceComponentFromClipboard(
								editor.getSelection().getAnchorPath().orElseThrow(),
								data
						);
					}
				}
			} catch (Exception ex) {
				log.warn("Unable to retrieve clipboard data.", ex);
			}
		}
	}

	/**
	 * Applies the stored method reference to the workspace's zoom indicator, and does nothing
	 * while the workspace has none.
	 */
	private class ZoomAction extends BaseAction {
		private final Consumer<ZoomIndicator> action;

		ZoomAction(String bundleKey, String iconKey, Consumer<ZoomIndicator> action) {
			super("perspective.Designer.Toolbar." + bundleKey, VectorIcons.get(iconKey));
			this.action = action;
		}

		public void actionPerformed(ActionEvent e) {
			if (workspace.zoomIndicator != null) {
				action.accept(workspace.zoomIndicator);
			}
		}
	}


	/**
	 * Sends its fixed ReorderType to the bridge. Its bundle key is swapped between the normal and
	 * the pipe labels by the tool handlers.
	 */
	private class ReorderAction extends BaseAction {
		private final ReorderType type;

		ReorderAction(ReorderType type, String bundleKey, String iconKey) {
			super("perspective.Designer.Toolbar." + bundleKey, VectorIcons.get(iconKey));
			this.type = type;
		}

		public void actionPerformed(ActionEvent e) {
			if (currentEditor != null) {
				ViewResourceEditor editor = workspace.getViewEditor();
				JavaJsBridge bridge = editor.getBridge();

				bridge.reorderSelectedComponents(type);
			}
		}
	}


	/**
	 * Asks the bridge to wrap with the fixed container kind. The first wrapComponent argument is
	 * always passed as null here.
	 */
	private class WrapAction extends BaseAction {
		private final WrapInType wrapInType;

		WrapAction(WrapInType wrapInType, String bundleKey) {
			// perspective.WrapIn.<keyName>
			super("perspective.WrapIn." + bundleKey, null);
			this.wrapInType = wrapInType;
		}

		public void actionPerformed(ActionEvent e) {
			if (currentEditor != null) {
				ViewResourceEditor editor = workspace.getViewEditor();
				JavaJsBridge bridge = editor.getBridge();

				bridge.wrapComponent(null, wrapInType);
			}
		}
	}


	/**
	 * DeepSelection related actions
	 */

	private DesignAdapter currentEditor;

	/**
	 * Deep-selection events only trigger the shared toolbar refresh runnable.
	 */
	@Subscribe
	public void onDeepSelectionChanged(DeepSelectionChangeEvent event) {
		deepSelectionChangeLater.run();
	}

	/**
	 * Shared by this subscriber and by the design-adapter change listener.
	 */
	private final Runnable deepSelectionChangeLater = EDTUtil.memoize(this::updateDeepSelectionToolbar);

	/**
	 * Removes the previous deep-select buttons from the designer toolbar. It then asks the
	 * delegate registered for the deep-selected component type for a new toolbar, adds its
	 * buttons, stores it on the workspace and always revalidates the designer toolbar.
	 */
	private void updateDeepSelectionToolbar() {
		if (workspace.deepSelectToolbar != null) {
			workspace.deepSelectToolbar.getToolbarButtons().forEach(button -> {
				// A component index of -1 means the button is not on the toolbar, so only buttons
				// actually present are removed.
				if (-1 != workspace.viewDesignerToolbar.getComponentIndex(button)) {
					workspace.viewDesignerToolbar.remove(button);
				}
			});
		}

		ViewResourceEditor viewEditor = workspace.getViewEditor();
		if (viewEditor != null) {
			DeepSelection deepSelection = viewEditor.getDeepSelection();
			if (deepSelection != null) {
				// Registry or delegate failures are logged, and the toolbar is still revalidated
				// below.
				try {
					ComponentDesignDelegateRegistry registry = DesignerHook.get(workspace.getContext()).getComponentDesignDelegateRegistry();
					registry.find(workspace.getViewEditor().getDeepSelection().type)
							.flatMap(delegate -> delegate.deepSelectionToolbarButtons(viewEditor))
							.ifPresent(toolbar -> {
								workspace.deepSelectToolbar = toolbar;
								toolbar.getToolbarButtons().forEach(btn -> workspace.viewDesignerToolbar.add(btn));
							});
				} catch (Exception e) {
					log.warn("Failed collecting component design delegate from registry", e);
				}
			}
		}

		workspace.viewDesignerToolbar.revalidate();
	}


	/**
	 * Deferred to the event queue: it refreshes enablement first, then forwards the event to any
	 * deep-select toolbar.
	 */
	@Subscribe
	public void onSelectionChanged(SelectionChangeEvent event) {
		EventQueue.invokeLater(() -> {
			selectionChangeLater.run();

			if (workspace.deepSelectToolbar != null) {
				workspace.deepSelectToolbar.onSelectionChange(event);
			}
		});
	}

	/**
	 * Mirrors a pipe mode reported by an editor onto the three tools. For example, "move" selects
	 * only the move tool, while null or any other string selects the selection tool.
	 */
	@Subscribe
	public void onPipeModeChange(PipeModeChangeEvent event) {
		EventQueue.invokeLater(() -> {
			pipeMode = event.pipeMode;
			boolean pipeDrawMode = pipeMode != null && pipeMode.equals("draw");
			boolean pipeMoveMode = pipeMode != null && pipeMode.equals("move");
			boolean componentSelectionMode = !pipeDrawMode && !pipeMoveMode;
			// Update the toolbar without triggering unnecessary cycles
			notifyEditorsOnPipeModeChange = false;
			pipeDrawToolAction.setSelected(pipeDrawMode);
			pipeMoveToolAction.setSelected(pipeMoveMode);
			selectionToolAction.setSelected(componentSelectionMode);
			notifyEditorsOnPipeModeChange = true;

			selectionChangeLater.run();
		});
	}

	@Subscribe
	public void onPipeSelectionChanged(PipeSelectionChangeEvent event) {
		EventQueue.invokeLater(selectionChangeLater);
	}

	/**
	 * Shared by the adapter listener, the selection and pipe events, and the pipe-mode mirror.
	 */
	private final Runnable selectionChangeLater = EDTUtil.memoize(this::updateEnabled);

	/**
	 * Recomputes enablement for every action. In preview mode the zoom, z-order, source,
	 * paste-replace and tool actions are disabled, along with the zoom indicator and the
	 * deep-select toolbar. Otherwise flags derived from the view editor's selection decide each
	 * action.
	 */
	public void updateEnabled() {

		if (workspace.getPaletteFrame() != null) {
			workspace.getPaletteFrame().deselect();
		}

		if (workspace.isPreviewing()) {
			if (workspace.deepSelectToolbar != null) {
				workspace.deepSelectToolbar.setEnabled(false);
			}
			if (workspace.zoomIndicator != null) {
				workspace.zoomIndicator.setEnabled(false);
			}
			if (workspace.viewWorkspaceActions != null) {
				for (Action action : workspace.viewWorkspaceActions.zoomActions) {
					action.setEnabled(false);
				}
				for (Action action : workspace.viewWorkspaceActions.zIndexActions) {
					action.setEnabled(false);
				}
				modifySourceView.setEnabled(false);
				pasteAndReplace.setEnabled(false);
			}
			for (Action toolAction : toolActions) {
				toolAction.setEnabled(false);
			}

		} else {
			ViewResourceEditor editor = workspace.getViewEditor();

			boolean rootSelected = false;
			boolean viewSelected = false;
			boolean componentsSelected = false;
			boolean pipeSelected = false;
			boolean zOrderEnabled = false;
			// zOrderEnabled covers two cases. Sibling components selected with the selection tool
			// and no pipe gives true. Components mixed with a selected pipe gives false. Only
			// sibling pipes selected gives true.
			if (editor != null) {
				boolean componentsAreSiblings = editor.getSelection().isSiblings();
				boolean pipesAreSiblings = editor.arePipesSiblings();
				rootSelected = editor.getSelection().containsRootContainer();
				viewSelected = editor.getSelection().isView();
				// Components count as selected only under the selection tool, so the component
				// actions stay disabled in the pipe modes.
				componentsSelected = !editor.getSelection().isEmpty() &&
						selectionToolAction.isSelected();
				pipeSelected = editor.isPipeSelected();
				zOrderEnabled = (componentsSelected && componentsAreSiblings && !pipeSelected) ||
						(!componentsSelected && pipeSelected && pipesAreSiblings);
			}

			configureEvents.setEnabled(componentsSelected);
			configureScripts.setEnabled(componentsSelected && !viewSelected);

			// In pipe draw mode duplicate applies to pipes, and otherwise to components other than
			// the root container or the view.
			if (pipeDrawToolAction.isSelected()) {
				duplicate.setEnabled(pipeSelected);
			} else {
				duplicate.setEnabled(componentsSelected && !rootSelected && !viewSelected);
			}

			if (workspace.deepSelectToolbar != null) {
				workspace.deepSelectToolbar.setEnabled(selectionToolAction.isSelected());
			}
			if (workspace.zoomIndicator != null) {
				workspace.zoomIndicator.setEnabled(true);
			}
			for (Action action : zoomActions) {
				action.setEnabled(true);
			}
			for (Action action : zIndexActions) {
				action.setEnabled(zOrderEnabled);
			}
			// The cast holds because the constructor assigns a ModifySourceAction to
			// modifySourceView. Without an editor, its cached props are cleared.
			ModifySourceAction modifySourceAction = (ModifySourceAction) modifySourceView;
			if (editor != null) {
				modifySourceAction.updateStoredSelection(editor.getSelection());
			} else {
				modifySourceAction.currentSelectionProps = null;
			}
			pasteAndReplace.updateEnabled();

			// Pipe tools are only available when the deep-selected component supports piping
			boolean toolSelectionEnabled = editor != null && editor.getDeepSelection() != null;
			if (toolSelectionEnabled) {
				// For example, a deep-selected type whose delegate is missing or reports
				// isPipingEnabled false disables all three tools.
				ComponentDesignDelegateRegistry registry = DesignerHook.get(workspace.getContext()).getComponentDesignDelegateRegistry();
				ComponentDesignDelegate delegate = registry.find(editor.getDeepSelection().type).orElse(null);
				toolSelectionEnabled = delegate != null && delegate.isPipingEnabled();
			}

			for (Action toolAction : toolActions) {
				toolAction.setEnabled(toolSelectionEnabled);
			}
			// With the tools disabled, the selection tool is forced on so no pipe mode stays
			// active.
			if (!toolSelectionEnabled) {
				selectionToolAction.setSelected(true);
			}
		}
	}

	/**
	 * Deferred to the event queue before the source-view action re-reads the changed props.
	 */
	@Subscribe
	public void onSelectionPropertyUpdate(SelectionPropertyUpdateEvent event) {
		EventQueue.invokeLater(() -> reactToPropertyUpdate(event));
	}

	/**
	 * Routes the event to the ModifySourceAction overload that reads the anchor's props from
	 * event.changes.
	 */
	private void reactToPropertyUpdate(SelectionPropertyUpdateEvent event) {
		((ModifySourceAction) modifySourceView).updateStoredSelection(event);
	}
}
