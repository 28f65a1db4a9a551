// Stand-in for the host platform's com.garvozo.ignition.client.util.EDTUtil (not in the repository).
package com.garvozo.ignition.client.util;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.Timer;

public class EDTUtil {
    /** pending coalesced tasks -> their timer */
    private static final Map<Runnable, Timer> PENDING = new ConcurrentHashMap<>();

    /** A runnable that, however often it is run, runs the task once on the next EDT turn. */
    public static Runnable memoize(Runnable task) {
        return () -> coalescingInvokeLater(task);
    }

    public static void coalescingInvokeLater(Runnable task) {
        coalescingInvokeLater(task, 0);
    }

    /** Runs the task after delayMs; a repeat request while it is pending restarts the wait. */
    public static void coalescingInvokeLater(Runnable task, int delayMs) {
        EventQueue.invokeLater(() -> {
            Timer timer = PENDING.get(task);
            if (timer != null) {
                timer.restart();
                return;
            }
            timer = new Timer(delayMs, e -> {
                PENDING.remove(task);
                task.run();
            });
            timer.setRepeats(false);
            PENDING.put(task, timer);
            timer.start();
        });
    }

    public static void invokeLater(Runnable task, int delayMs) {
        Timer timer = new Timer(delayMs, e -> task.run());
        timer.setRepeats(false);
        timer.start();
    }

    public static void invokeAfterFirstDisplayed(Component component, Runnable task) {
        if (component.isShowing()) {
            EventQueue.invokeLater(task);
            return;
        }
        component.addHierarchyListener(new HierarchyListener() {
            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && component.isShowing()) {
                    component.removeHierarchyListener(this);
                    EventQueue.invokeLater(task);
                }
            }
        });
    }
}
