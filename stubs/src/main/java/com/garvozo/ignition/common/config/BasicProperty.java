// Stand-in for the host platform's com.garvozo.ignition.common.config.BasicProperty (not in the repository).
package com.garvozo.ignition.common.config;

/** A property known by its name; two properties of the same name are equal. */
public class BasicProperty<T> implements Property<T> {

    private final String name;

    public BasicProperty(String name) {
        this.name = name;
    }

    public static BasicProperty<Object> of(String name) {
        return new BasicProperty<>(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Property && name.equals(((Property<?>) o).getName());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
