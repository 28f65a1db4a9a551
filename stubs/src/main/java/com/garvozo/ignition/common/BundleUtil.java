// Stand-in for the host platform's com.garvozo.ignition.common.BundleUtil (not in the repository).
package com.garvozo.ignition.common;

import java.text.MessageFormat;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class BundleUtil {
    private static final BundleUtil INSTANCE = new BundleUtil();

    /** prefix (the key's first segment) -> bundle */
    private final Map<String, ResourceBundle> bundles = new ConcurrentHashMap<>();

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
            bundles.put(prefix, ResourceBundle.getBundle(name, java.util.Locale.getDefault(), loader));
        } catch (MissingResourceException e) {
            // no bundle on the class path: keys fall back to themselves
        }
    }

    public void removeBundle(String prefix) {
        bundles.remove(prefix);
    }

    /** The value for "prefix.rest" from the prefix's bundle, or null. */
    private String lookup(String key) {
        if (key == null) {
            return null;
        }
        int dot = key.indexOf('.');
        ResourceBundle bundle = dot > 0 ? bundles.get(key.substring(0, dot)) : null;
        if (bundle != null) {
            String rest = key.substring(dot + 1);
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
