// Stand-in for the host platform's com.garvozo.ignition.designer.UndoManager (not in the repository).
package com.garvozo.ignition.designer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class UndoManager {
    private static final UndoManager INSTANCE = new UndoManager();

    private final Map<Object, Deque<UndoAction>> undoStacks = new HashMap<>();
    private final Map<Object, Deque<UndoAction>> redoStacks = new HashMap<>();
    private Object selectedContext;
    private boolean actionsEnabled = true;

    public static UndoManager getInstance() {
        return INSTANCE;
    }

    /** Records an action that already ran, in the selected context. */
    public void add(UndoAction action) {
        add(action, selectedContext);
    }

    public void add(UndoAction action, Object context) {
        undoStacks.computeIfAbsent(context, c -> new ArrayDeque<>()).push(action);
        redoStacks.remove(context);
    }

    public void setSelectedContext(Object context) {
        selectedContext = context;
    }

    public void destroyContext(Object context) {
        undoStacks.remove(context);
        redoStacks.remove(context);
        if (context == selectedContext) {
            selectedContext = null;
        }
    }

    public void disableActions() {
        actionsEnabled = false;
    }

    public void updateActions() {
        actionsEnabled = true;
    }

    public boolean undo() {
        return move(undoStacks, redoStacks, true);
    }

    public boolean redo() {
        return move(redoStacks, undoStacks, false);
    }

    private boolean move(Map<Object, Deque<UndoAction>> from, Map<Object, Deque<UndoAction>> to, boolean undo) {
        Deque<UndoAction> stack = from.get(selectedContext);
        if (!actionsEnabled || stack == null || stack.isEmpty()) {
            return false;
        }
        UndoAction action = stack.pop();
        boolean done = undo ? action.undo() : action.execute();
        if (done) {
            to.computeIfAbsent(selectedContext, c -> new ArrayDeque<>()).push(action);
        }
        return done;
    }

    public interface UndoAction {
        String getDescription();

        boolean undo();

        boolean execute();

        default boolean isGroupSequenceIndependent() {
            return false;
        }
    }
}
