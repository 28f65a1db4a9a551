// Stand-in for the host platform's com.garvozo.ignition.common.script.ScriptContext (not in the repository).
package com.garvozo.ignition.common.script;

import java.util.function.Consumer;
import java.util.Locale;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
public class ScriptContext {

    private static final ThreadLocal<Builder> CURRENT = ThreadLocal.withInitial(Builder::new);

    /** The script context values of the current thread. */
    public static class Builder {
        private String project;
        private Locale locale;
        private String description;
        private TagReferenceLocation tagReferenceLocation;

        private Builder copy() {
            Builder b = new Builder();
            b.project = project;
            b.locale = locale;
            b.description = description;
            b.tagReferenceLocation = tagReferenceLocation;
            return b;
        }

        public Builder project(String project) {
            this.project = project;
            return this;
        }

        public Builder locale(Locale locale) {
            this.locale = locale;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder tagReferenceLocation(TagReferenceLocation tagReferenceLocation) {
            this.tagReferenceLocation = tagReferenceLocation;
            return this;
        }
    }

    /** Closing restores the values the thread had before the push. */
    public interface ContextCloseable extends AutoCloseable {
        @Override
        void close();
    }

    public static ContextCloseable push(Consumer<Builder> configure) {
        Builder previous = CURRENT.get();
        Builder next = previous.copy();
        configure.accept(next);
        CURRENT.set(next);
        return () -> CURRENT.set(previous);
    }

    public static void setDefaultProject(String project) {
        CURRENT.get().project = project;
    }

    public static void setDescription(String description) {
        CURRENT.get().description = description;
    }

    public static void clear() {
        CURRENT.remove();
    }
}
