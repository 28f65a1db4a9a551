// Stand-in for JIDE's com.jidesoft.docking.DockableFrame (not in jide-oss).
package com.jidesoft.docking;

import com.jidesoft.docking.event.DockableFrameListener;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.Icon;
import javax.swing.JPanel;

public class DockableFrame extends JPanel {
    private String key;
    private Icon frameIcon;
    private String title;
    private String tabTitle;
    private String sideTitle;
    private int initMode;
    private int initSide;
    private int initIndex;
    private Container contentPane;
    private final DockContext context = new DockContext();

    public DockableFrame() {
        super(new BorderLayout());
    }

    public DockableFrame(String key, Icon frameIcon) {
        this();
        this.key = key;
        this.frameIcon = frameIcon;
        setName(key);
    }

    public DockContext getContext() {
        return context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTabTitle(String tabTitle) {
        this.tabTitle = tabTitle;
    }

    public void setSideTitle(String sideTitle) {
        this.sideTitle = sideTitle;
    }

    public void setInitMode(int initMode) {
        this.initMode = initMode;
    }

    public void setInitSide(int initSide) {
        this.initSide = initSide;
    }

    public void setInitIndex(int initIndex) {
        this.initIndex = initIndex;
    }

    public void setContentPane(Container contentPane) {
        if (this.contentPane != null) {
            remove(this.contentPane);
        }
        this.contentPane = contentPane;
        if (contentPane != null) {
            add(contentPane, BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }

    /**
     * Listeners are only stored here: this stub never fires a DockableFrameEvent, so they are
     * never called, whereas JIDE notifies them as the frame changes state.
     */
    public void addDockableFrameListener(DockableFrameListener l) {
        listenerList.add(DockableFrameListener.class, l);
    }
}
