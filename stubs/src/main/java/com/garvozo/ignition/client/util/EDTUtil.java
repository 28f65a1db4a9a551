// Stand-in for the host platform's com.garvozo.ignition.client.util.EDTUtil (not in the repository).
package com.garvozo.ignition.client.util;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.swing.Timer;

public class EDTUtil {
    /** pending coalesced tasks with their timers, found by equals (a task may have equals but no hash code) */
    private static final List<Map.Entry<Runnable, Timer>> PENDING = new ArrayList<>();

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
            for (Map.Entry<Runnable, Timer> pending : PENDING) {
                if (pending.getKey().equals(task)) {
                    pending.getValue().restart();
                    return;
                }
            }
            Timer timer = new Timer(delayMs, null);
            Map.Entry<Runnable, Timer> pending = Map.entry(task, timer);
            timer.addActionListener(e -> {
                PENDING.removeIf(entry -> entry == pending);
                task.run();
            });
            timer.setRepeats(false);
            PENDING.add(pending);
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
