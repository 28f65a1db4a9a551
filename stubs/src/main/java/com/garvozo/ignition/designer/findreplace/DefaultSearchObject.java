// Stand-in for the host platform's com.garvozo.ignition.designer.findreplace.DefaultSearchObject (not in the repository).
package com.garvozo.ignition.designer.findreplace;

import java.util.function.Consumer;

import javax.swing.Icon;

/** A search object made from plain values: where it is, what it is called, its text and what to do on a change. */
public class DefaultSearchObject implements SearchObject {
    private final Icon icon;
    private final String location;
    private final String propertyName;
    private String value;
    private final Consumer<String> alterHandler;
    private final Runnable locateHandler;
    private final boolean mutable;

    private DefaultSearchObject(Builder b) {
        this.icon = b.icon;
        this.location = b.location;
        this.propertyName = b.propertyName;
        this.value = b.value;
        this.alterHandler = b.alterHandler;
        this.locateHandler = b.locateHandler;
        this.mutable = b.mutable && b.alterHandler != null;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    @Override
    public String getOwnerName() {
        return location;
    }

    @Override
    public String getName() {
        return propertyName;
    }

    @Override
    public String getText() {
        return value;
    }

    @Override
    public void setText(String value) throws IllegalArgumentException {
        if (!mutable) {
            throw new IllegalArgumentException(propertyName + " cannot be changed");
        }
        alterHandler.accept(value);
        this.value = value;
    }

    @Override
    public void locate() {
        if (locateHandler != null) {
            locateHandler.run();
        }
    }

    @Override
    public boolean isEditable() {
        return mutable;
    }

    public static class Builder {
        private Icon icon;
        private String location;
        private String propertyName;
        private String value;
        private Consumer<String> alterHandler;
        private Runnable locateHandler;
        private boolean mutable = true;

        public Builder setLocation(String location) {
            this.location = location;
            return this;
        }

        /** The location made from a format and its arguments (String.format). */
        public Builder setLocation(String format, Object... args) {
            return setLocation(String.format(format, args));
        }

        public Builder setPropertyName(String propertyName) {
            this.propertyName = propertyName;
            return this;
        }

        public Builder setValue(String value) {
            this.value = value;
            return this;
        }

        public Builder whenAltered(Consumer<String> alterHandler) {
            this.alterHandler = alterHandler;
            return this;
        }

        public Builder onLocate(Runnable locateHandler) {
            this.locateHandler = locateHandler;
            return this;
        }

        public Builder setMutable(boolean mutable) {
            this.mutable = mutable;
            return this;
        }

        public DefaultSearchObject build() {
            return new DefaultSearchObject(this);
        }
    }
}
