/*
 * Builds a params submenu for a view's params node by comparing the node's children with the view
 * config's top-level param definitions. configure works out once which defined params are missing
 * and which existing keys are stale. Its actions then act on those fixed results: one item per
 * missing param adds that param; Sync adds every missing param and removes stale keys; Sync and
 * Reset also overwrites existing defined params with their defaults. Each default comes from the
 * view config's params object, or is an empty string when none is stored.
 */
package com.garvozo.perspective.designer.workspace.propertyeditor;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.client.jsonedit.DocumentModelBuilder;
import com.garvozo.ignition.client.jsonedit.DocumentNode;
import com.garvozo.ignition.client.jsonedit.MenuLike;
import com.garvozo.ignition.client.jsonedit.NodeType;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.garvozo.perspective.common.config.ParamType;
import com.garvozo.perspective.common.config.ViewConfig;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Utilities for building an extra menu for a view.params node & submenu.
 */
public class ViewParamsSubMenu {
    private final ViewConfig viewConfig;
    /**
     * Keys that the sync actions never remove; the set stays empty until protectKeys is given a
     * non-null set.
     */
    private Set<String> protectedKeys = Collections.emptySet();

    public static ViewParamsSubMenu forViewConfig(ViewConfig viewConfig) {
        return new ViewParamsSubMenu(viewConfig);
    }

    private ViewParamsSubMenu(ViewConfig viewConfig) {
        this.viewConfig = viewConfig;
    }

    public ViewParamsSubMenu protectKeys(Set<String> protectedKeys) {
        // A null argument leaves the current set in place.
        if (protectedKeys != null) {
            this.protectedKeys = protectedKeys;
        }
        return this;
    }

    /**
     * Adds a menu containing a list of params that are missing from the current document, as well as actions for
     * syncing and resetting the params object with the view json.
     *
     * @param menu View param menu to be added to
     * @param parent Document model node that menu is originating from
     */
    public void configure(MenuLike menu, DocumentNode parent) {
        Set<String> existingKeys = new HashSet<>();
        // Keys are read only once, here; the actions below use these snapshots even if the node
        // changes before they run.
        parent.getChildren().forEachRemaining(node -> existingKeys.add(node.getKeyAsString()));

        Predicate<Pair<String, ParamType>> isTopLevel = p ->
            !p.getLeft().contains(".") && !p.getLeft().contains("[");

        // List of missing definitions that should be added via submenu item clicks
        List<Pair<String, ParamType>> missingParams = viewConfig.getParamDefinitions()
            .filter(isTopLevel)
            .filter(param -> !existingKeys.contains(param.getLeft()))
            .sorted(Comparator.comparing(Pair::getLeft))
            .collect(Collectors.toList());

        // List of stale keys to be removed in sync operation
        Set<String> keysToDeleteForSync = new HashSet<>(existingKeys);
        // A key is stale when it exists but is not a defined top-level param, not declared by the
        // node's schema and not protected. Example: children {a, old, x}, definitions {a, b} and
        // protected {x} give missing [b] and stale {old}.
        keysToDeleteForSync.removeAll(viewConfig.getParamDefinitions()
            .filter(isTopLevel)
            .map(Pair::getLeft)
            .collect(Collectors.toSet()));
        // Keys declared by the node's JSON schema are kept even when the view does not define
        // them; without a schema, no extra keys are kept.
        keysToDeleteForSync.removeAll(parent.findSchema()
            .map(JsonSchema::getDeclaredProperties)
            .orElse(Collections.emptyList()));
        keysToDeleteForSync.removeAll(protectedKeys);

        JMenu subMenu = new JMenu(BundleUtil.i18n("perspective.PropEditor.ParamsMenu.Title"));
        menu.add(subMenu);

        if (!missingParams.isEmpty()) {
            // Menu items for missing props that need to be added
            for (Pair<String, ParamType> param : missingParams) {
                // The label is the param name followed by its direction in parentheses, and the
                // icon is the matching direction icon from ViewParamsEditor.
                subMenu.add(new AbstractAction(String.format("%s (%s)", param.getLeft(), param.getRight())) {
                    {
                        putValue(Action.SMALL_ICON, ViewParamsEditor.ICONS.get(param.getRight()));
                    }

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        addViewParam(viewConfig, param, parent);
                    }
                });
            }
            // The separator is added only when missing-param items sit above it.
            subMenu.addSeparator();
        }

        // Copy missing keys to document model, delete stale keys from model
        subMenu.add(new BaseAction("perspective.PropEditor.ParamsMenu.Sync") {
            {
                // Disabled when there is nothing to add or remove; the reset action below has no
                // such check because it can still change existing values.
                setEnabled(!missingParams.isEmpty() || !keysToDeleteForSync.isEmpty());
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                missingParams.stream().sorted(Comparator.comparing(Pair::getLeft))
                    .forEach(param -> addViewParam(viewConfig, param, parent));

                // Removal looks each key up first, so a key that is already gone is skipped.
                keysToDeleteForSync.forEach(toRemove ->
                    parent.findChild(toRemove).ifPresent(parent::removeChild));
            }
        });

        // Reset existing params to their default values, copy missing values to document model, delete stale keys
        subMenu.add(new BaseAction("perspective.PropEditor.ParamsMenu.SyncReset") {

            @Override
            public void actionPerformed(ActionEvent e) {
                viewConfig.getParamDefinitions()
                    .map(Pair::getLeft)
                    .filter(existingKeys::contains)
                    .forEach(param -> parent.findChild(param).ifPresent(node -> {
                        // Falls back to an empty string when the view config has no params object
                        // or no entry for this name.
                        JsonElement defaultValue = new JsonPrimitive("");
                        if (viewConfig.params != null && viewConfig.params.has(param)) {
                            defaultValue = viewConfig.params.get(param);
                        }

                        setViewParamValue(node, defaultValue);
                    }));

                missingParams.stream().sorted(Comparator.comparing(Pair::getLeft)).forEach(param1 ->
                    addViewParam(viewConfig, param1, parent)
                );

                keysToDeleteForSync.forEach(toRemove ->
                    parent.findChild(toRemove).ifPresent(parent::removeChild));
            }
        });
    }

    private void addViewParam(ViewConfig viewConfig, Pair<String, ParamType> param, DocumentNode parent) {
        JsonElement value = new JsonPrimitive("");

        if (viewConfig.params != null && viewConfig.params.has(param.getLeft())) {
            value = viewConfig.params.get(param.getLeft());
        }

        // Turns the default JSON into a detached node tree; its root is then given the param's key
        // and attached as a new child.
        DocumentNode child = new DocumentModelBuilder.GsonDocumentModelBuilder(value).buildRoot();

        child.setKey(param.getLeft());
        parent.appendChild(child);
    }

    private void setViewParamValue(DocumentNode node, JsonElement defaultValue) {
        // The node's type is switched to match the default's JSON kind, so a reset can turn a
        // param into a value, an array or an object.
        if (defaultValue.isJsonPrimitive() || defaultValue.isJsonNull()) {
            node.setType(NodeType.Value);
            node.setValueJson(defaultValue);
        } else if (defaultValue.isJsonArray()) {
            // Arrays and objects are rebuilt in a temporary tree whose children replace the node's
            // own children, so the node itself stays in place.
            DocumentNode replacement = new DocumentModelBuilder.GsonDocumentModelBuilder(defaultValue).buildRoot();
            node.setType(NodeType.Array, false);
            node.replaceChildren(ImmutableList.copyOf(replacement.getChildren()));
        } else if (defaultValue.isJsonObject()) {
            DocumentNode replacement = new DocumentModelBuilder.GsonDocumentModelBuilder(defaultValue).buildRoot();
            // Object children are passed keyed by name, while array children are passed as an
            // ordered list.
            Map<String, DocumentNode> children = new HashMap<>();
            replacement.getChildren().forEachRemaining(child ->
                children.put(child.getKeyAsString(), child)
            );
            node.setType(NodeType.Object, false);
            node.replaceChildren(children);
        }
    }
}
