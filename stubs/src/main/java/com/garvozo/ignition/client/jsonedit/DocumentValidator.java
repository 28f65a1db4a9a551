// Stand-in for the host platform's com.garvozo.ignition.client.jsonedit.DocumentValidator (not in the repository).
package com.garvozo.ignition.client.jsonedit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Checks one node of a document; the model runs every validator over every node. */
@FunctionalInterface
public interface DocumentValidator {

    void validate(DocumentNode node, ValidationResults results);

    /** Error messages collected per node. */
    class ValidationResults {
        private final Map<DocumentNode, List<String>> errors = new IdentityHashMap<>();

        public void addError(DocumentNode node, String message) {
            errors.computeIfAbsent(node, n -> new ArrayList<>()).add(message);
        }

        public Map<DocumentNode, List<String>> getAllErrors() {
            return Collections.unmodifiableMap(errors);
        }

        public int getErrorCount() {
            return errors.values().stream().mapToInt(List::size).sum();
        }
    }
}
