/*
 * A toolbar button that is visible only when a document node's value names a view resource in the
 * project that is not inherited, and opens that view in the workspace when clicked. EditorHelper
 * feeds node values to updateUi, which stores viewPath; openView later rebuilds the resource path
 * from that stored field.
 */
package com.garvozo.perspective.designer.workspace.propertyeditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.jsonedit.DocumentNode;
import com.garvozo.ignition.client.jsonedit.EditorHelper;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;

import java.awt.Insets;

import javax.swing.Icon;

public class GoToViewPath extends JideToolbarButton {

	private String viewPath;
	private final ViewWorkspace workspace;
	private final DesignableProject project;
	private static final Icon GO_TO_VIEW_ICON = VectorIcons.get("go-to-view").scaleToSize(14);

	public GoToViewPath(ViewWorkspace workspace, DocumentNode node) {
		super(GO_TO_VIEW_ICON, BundleUtil.i18n("perspective.PropEditor.GoToView"));

		this.workspace = workspace;
		this.project = workspace.getContext().getProject();

		setMargin(new Insets(5, 4, 5, 4));

		new EditorHelper(node, this::updateUi);

		Listen.toAction(this, this::openView);

	}

	private void openView() {
		ResourcePath path = getResourcePath();
		// Existence is checked again at click time because the project may have changed since the
		// last value update.
		if (doesPathExist(path))
			workspace.open(path);
	}

	private void updateUi(Object value) {
		boolean showIcon = false;

		// A null value hides the button but keeps the previous viewPath.
		if (value != null) {
			viewPath = value.toString();

			ResourcePath path = getResourcePath();

			showIcon = !viewPath.equals("") && doesPathExist(path);
		}

		setVisible(showIcon);
	}

	private ResourcePath getResourcePath() {
		return ViewConfig.RESOURCE_TYPE.subPath(viewPath);
	}

	private boolean doesPathExist(ResourcePath path) {
		// Inherited views count as absent, so their button stays hidden.
		if (project.isInherited(path)) {
			return false;
		}

		return project.getResource(path).isPresent();
	}

}
