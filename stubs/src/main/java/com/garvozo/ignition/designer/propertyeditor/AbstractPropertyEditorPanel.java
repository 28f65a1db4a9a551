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
public abstract class AbstractPropertyEditorPanel extends JPanel implements javax.swing.Scrollable {

    protected AbstractPropertyEditorPanel() {
        this(new FlowLayout());
    }

    protected AbstractPropertyEditorPanel(LayoutManager layout) {
        super(layout);
    }

    /** True once the user edited this page since it was shown (the dialog then offers to save it). */
    protected boolean changed;

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        boolean old = this.changed;
        this.changed = changed;
        firePropertyChange("changed", old, changed);
    }

    private final ChangeMarker listener = new ChangeMarker();

    /** The listener that marks the page changed, whatever kind of event it hears. */
    protected ChangeMarker getListener() {
        return listener;
    }

    /** Marks the page changed whenever one of the components is edited. */
    protected void listenTo(javax.swing.JComponent... components) {
        for (javax.swing.JComponent c : components) {
            if (c instanceof javax.swing.AbstractButton) {
                ((javax.swing.AbstractButton) c).addItemListener(listener);
            } else if (c instanceof javax.swing.JSpinner) {
                ((javax.swing.JSpinner) c).addChangeListener(listener);
            } else if (c instanceof javax.swing.JComboBox) {
                ((javax.swing.JComboBox<?>) c).addItemListener(listener);
            } else if (c instanceof javax.swing.text.JTextComponent) {
                ((javax.swing.text.JTextComponent) c).getDocument().addDocumentListener(listener);
            }
        }
    }

    /** Hears any edit and marks the page changed. */
    protected class ChangeMarker implements java.awt.event.ItemListener, java.awt.event.ActionListener,
        javax.swing.event.ChangeListener, javax.swing.event.DocumentListener, java.beans.PropertyChangeListener {
        @Override
        public void itemStateChanged(java.awt.event.ItemEvent e) {
            setChanged(true);
        }

        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
            setChanged(true);
        }

        @Override
        public void stateChanged(javax.swing.event.ChangeEvent e) {
            setChanged(true);
        }

        @Override
        public void insertUpdate(javax.swing.event.DocumentEvent e) {
            setChanged(true);
        }

        @Override
        public void removeUpdate(javax.swing.event.DocumentEvent e) {
            setChanged(true);
        }

        @Override
        public void changedUpdate(javax.swing.event.DocumentEvent e) {
            setChanged(true);
        }

        @Override
        public void propertyChange(java.beans.PropertyChangeEvent evt) {
            setChanged(true);
        }
    }

    /** Called when the properties dialog closes. */
    public void notifyClosed() {
    }

    @Override
    public java.awt.Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(java.awt.Rectangle visibleRect, int orientation, int direction) {
        return 16;
    }

    @Override
    public int getScrollableBlockIncrement(java.awt.Rectangle visibleRect, int orientation, int direction) {
        return orientation == javax.swing.SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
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
