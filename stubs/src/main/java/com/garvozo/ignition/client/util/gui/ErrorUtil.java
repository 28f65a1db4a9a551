// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.ErrorUtil (not in the repository).
package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import javax.swing.JOptionPane;
import org.slf4j.LoggerFactory;

/** Logs an error and, with a screen, shows it in a dialog. */
public class ErrorUtil {

    public static void showError(Throwable t) {
        showError(t.getMessage() != null ? t.getMessage() : t.toString(), t);
    }

    public static void showError(String message) {
        showError(message, null);
    }

    public static void showError(String message, Throwable t) {
        showError(message, t, true);
    }

    public static void showError(String message, Throwable t, boolean showDialog) {
        LoggerFactory.getLogger(ErrorUtil.class).error(message, t);
        if (showDialog && !GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Asks a yes/no question; true for yes, false for no or when there is no screen. */
    public static Boolean showConfirm(String message, String title) {
        return showConfirm(null, message, title);
    }

    public static Boolean showConfirm(Component parent, String message, String title) {
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    public static void showWarning(String message) {
        LoggerFactory.getLogger(ErrorUtil.class).warn(message);
        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(null, message, "Warning", JOptionPane.WARNING_MESSAGE);
        }
    }

    public static void showInfo(Component parent, String message, String title) {
        LoggerFactory.getLogger(ErrorUtil.class).info(message);
        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
        }
    }

    public static String showInput(String message, String initialValue) {
        return showInput(null, message, initialValue);
    }

    public static String showInput(Component parent, String message, String initialValue) {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        return JOptionPane.showInputDialog(parent, message, initialValue);
    }
}
