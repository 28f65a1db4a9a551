// Stand-in for the host platform's com.garvozo.ignition.common.BundleUtil (not in the repository).
package com.garvozo.ignition.common;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BundleUtil {
    private static final BundleUtil INSTANCE = new BundleUtil();

    /** prefix (the key's first segment) -> its bundles, in the order they were added */
    private final Map<String, List<ResourceBundle>> bundles = new ConcurrentHashMap<>();

    private BundleUtil() {
        // The host's own strings (words.*, Actions.*, ...) under each of their keys' first segments.
        ResourceBundle host = ResourceBundle.getBundle("com/garvozo/ignition/common/host", java.util.Locale.getDefault(),
            BundleUtil.class.getClassLoader());
        host.keySet().forEach(key -> add(key.substring(0, key.indexOf('.')), host));
    }

    public static BundleUtil get() {
        return INSTANCE;
    }

    public static String i18n(String key, Object... args) {
        return INSTANCE.getString(key, args);
    }

    public void addBundle(String prefix, Class<?> relativeTo, String name) {
        String pkg = relativeTo.getPackageName().replace('.', '/');
        addBundle(prefix, relativeTo.getClassLoader(), pkg.isEmpty() ? name : pkg + "/" + name);
    }

    public void addBundle(String prefix, ClassLoader loader, String name) {
        try {
            add(prefix, ResourceBundle.getBundle(name, java.util.Locale.getDefault(), loader));
        } catch (MissingResourceException e) {
            // no bundle on the class path: keys fall back to themselves
        }
    }

    private void add(String prefix, ResourceBundle bundle) {
        List<ResourceBundle> list = bundles.computeIfAbsent(prefix, p -> new CopyOnWriteArrayList<>());
        if (!list.contains(bundle)) {
            list.add(bundle);
        }
    }

    public void removeBundle(String prefix) {
        bundles.remove(prefix);
    }

    /** The value for "prefix.rest" from the first of the prefix's bundles that has it, or null. */
    private String lookup(String key) {
        if (key == null) {
            return null;
        }
        int dot = key.indexOf('.');
        String rest = key.substring(dot + 1);
        for (ResourceBundle bundle : bundles.getOrDefault(dot > 0 ? key.substring(0, dot) : "", List.of())) {
            if (bundle.containsKey(rest)) {
                return bundle.getString(rest);
            }
            if (bundle.containsKey(key)) {
                return bundle.getString(key);
            }
        }
        return null;
    }

    public String getString(String key, Object... args) {
        String value = lookup(key);
        if (value == null) {
            return key;
        }
        return args == null || args.length == 0 ? value : MessageFormat.format(value, args);
    }

    public String getStringLenient(String key, Object... args) {
        return getString(key, args);
    }
}
