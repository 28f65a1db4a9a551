/*
 * Base for designer editor windows that share one layout: a left title column, a main editing area
 * and a bottom Apply/Cancel button row, plus fonts and colors for subclasses to reuse. The
 * constructor puts sizing and showing on the event queue. Each window's bounds are remembered per
 * runtime class when it is closed or cancelled, so reopening the same kind of editor restores
 * where it was. Subclasses build their content, call setContentSections, and implement doApply and
 * onWindowClosed.
 */
package com.garvozo.perspective.designer.ui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.designer.gui.BottomButtonPanel;
import com.garvozo.ignition.designer.gui.BrandedFrame;
import com.garvozo.ignition.designer.gui.CommonUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractEditorFrame extends BrandedFrame {

    public static final Color GRAY1 = new Color(0xf2f2f2);
    public static final Color GRAY2 = new Color(0xe4e4e4);
    public static final Color GRAY3 = new Color(0xc9c9c9);
    public static final Color GRAY4 = new Color(0x797979);

    public static final Color BLUE = new Color(0x47a9e6);

    /**
     * These fonts are derived from the look and feel's label font when the class first loads, so
     * they follow whatever Label.font UIManager holds at that moment.
     */
    public static final Font TITLE = UIManager.getFont("Label.font").deriveFont(Font.BOLD, 16);
    public static final Font HEADING = UIManager.getFont("Label.font").deriveFont(Font.BOLD, 13);
    public static final Font SUBHEAD = UIManager.getFont("Label.font").deriveFont(Font.BOLD, 11);
    public static final Font H1 = UIManager.getFont("Label.font").deriveFont(Font.PLAIN, 14);
    public static final Font H2 = UIManager.getFont("Label.font").deriveFont(Font.BOLD, 12);
    public static final Font H3 = UIManager.getFont("Label.font").deriveFont(Font.BOLD, 10);

    /**
     * Keyed by the concrete subclass, so each editor type keeps its own last bounds. The map lives
     * only in memory, for as long as the class stays loaded.
     */
    private static Map<Class, Rectangle> SAVED_BOUNDS = new HashMap<>();

    protected AbstractEditorFrame(Frame parentFrame, Dimension prefSize) {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Captured here so the deferred code below looks up bounds for the concrete subclass.
        Class actualClass = this.getClass();
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing through the title bar passes through windowClosing, so bounds are stored
                // here.
                saveBounds();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                onWindowClosed();
            }
        });
        // Deferred so the subclass constructor finishes building its content before the frame is
        // sized and made visible.
        EventQueue.invokeLater(() -> {
            if (SAVED_BOUNDS.containsKey(actualClass)) {
                setBounds(SAVED_BOUNDS.get(actualClass));
            } else {
                // This is the first opening of this editor type, so the frame uses the preferred
                // size and is centered on the parent frame.
                setSize(prefSize);
                CommonUI.centerComponent(AbstractEditorFrame.this, parentFrame);
            }
            setVisible(true);
        });
    }

    private void saveBounds() {
        SAVED_BOUNDS.put(this.getClass(), getBounds());
    }

    protected JPanel createBottomButtonPanel() {
        // The Apply and Cancel buttons call doApply and doCancel through method references, so
        // subclass overrides of either take effect here.
        return new BottomButtonPanel(this::doApply, this::doCancel);
    }

    /**
     * Close the frame, saving all the user inputs and applying them to backing objects.
     */
    protected abstract void doApply();

    /**
     * Tasks to do when the window is closed -- regardless of whether Cancel or OK is pressed
     */
    protected abstract void onWindowClosed();

    /**
     * Called when an already open frame is brought back to the front instead of a new one being made.
     */
    public void onWindowReopened() {
    }

    /**
     * Override for custom behavior.
     */
    protected void doCancel() {
        // Bounds are saved before dispose because dispose fires windowClosed but not
        // windowClosing, so the listener above would not store them.
        saveBounds();
        setVisible(false);
        dispose();
    }

    /**
     * Lays out two columns. The left panel only stretches vertically, the main component takes the
     * remaining space both ways, and the button row spans both columns underneath. It replaces the
     * content pane, so call it once the sections are built.
     */
    protected void setContentSections(JComponent leftPanel, JComponent mainComponent) {

        JPanel panel = new JPanel(new MigLayout("ins 0, gap 0"));
        panel.setBorder(new MatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Base400));
        panel.add(leftPanel, "growy, pushy, shpx 0");
        panel.add(mainComponent, "push, grow, wrap");
        panel.add(createBottomButtonPanel(), "spanx 2, growx");
        this.setContentPane(panel);
    }

    public static JPanel createLeftPanel(String titleString) {
        JLabel title = new AntialiasLabel(titleString);
        title.setFont(TITLE);

        JPanel panel = new JPanel(new MigLayout("ins 16"));
        panel.setBackground(IgnitionLookAndFeel.Colors.Base400);
        panel.add(title, "wrap 16px");

        // The fixed preferred width of 225 gives every editor the same left column width.
        panel.setPreferredSize(new Dimension(225, 200));

        return panel;
    }
}
