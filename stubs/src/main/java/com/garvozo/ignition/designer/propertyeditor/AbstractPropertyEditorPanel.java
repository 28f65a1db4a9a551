// Stand-in for the host platform's com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel (not in the repository).
package com.garvozo.ignition.designer.propertyeditor;

import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.designer.model.DesignerContext;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import javax.swing.JPanel;

/**
 * A page of the project properties dialog that edits one project resource: the designer reads the
 * resource with deserialize, shows it through initProps, and stores commit()'s result with
 * serialize.
 */
public abstract class AbstractPropertyEditorPanel extends JPanel {

    protected AbstractPropertyEditorPanel() {
        this(new FlowLayout());
    }

    protected AbstractPropertyEditorPanel(LayoutManager layout) {
        super(layout);
    }

    public abstract String getCategory();

    public abstract String getTitleKey();

    public ResourceType getResourceType() {
        return null;
    }

    public int getResourceScope() {
        return 0;
    }

    public void initProps(Object props) {
    }

    /** The edited value to store; null when nothing is stored. */
    public Object commit() {
        return null;
    }

    /** True when commit() would succeed. */
    public boolean dryCommit() {
        return true;
    }

    public byte[] serialize(DesignerContext context, Object object) throws Exception {
        return null;
    }

    public Object deserialize(DesignerContext context, byte[] data) throws Exception {
        return null;
    }
}
