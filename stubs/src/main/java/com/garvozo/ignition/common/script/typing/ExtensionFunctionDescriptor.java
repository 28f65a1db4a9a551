// Stand-in for the host platform's com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor (not in the repository).
package com.garvozo.ignition.common.script.typing;

public class ExtensionFunctionDescriptor {

    /** One parameter of the function: its name, a description (may be null) and its type. */
    public static class Param {
        public final String name;
        public final String description;
        public final TypeDescriptor type;

        Param(String name, String description, TypeDescriptor type) {
            this.name = name;
            this.description = description;
            this.type = type;
        }
    }

    private final String name;
    private final String description;
    private final String documentation;
    private final java.util.List<Param> params;

    private ExtensionFunctionDescriptor(Builder b) {
        this.name = b.name;
        this.description = b.description;
        this.documentation = b.documentation;
        this.params = java.util.List.copyOf(b.params);
    }

    public String getName() {
        return name;
    }

    /** The header line of the function, "def name(p1, p2):" and a line break. */
    public String buildDef() {
        StringBuilder sb = new StringBuilder("def ").append(name).append("(");
        for (int i = 0; i < params.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(params.get(i).name);
        }
        return sb.append("):\n").toString();
    }

    /** The whole Python function: "def name(p1, p2):" followed by the user's script as its body. */
    public String buildMethod(String userScript) {
        StringBuilder sb = new StringBuilder("def ").append(name).append("(");
        for (int i = 0; i < params.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(params.get(i).name);
        }
        sb.append("):\n");
        String body = userScript == null || userScript.isBlank() ? "\tpass" : userScript;
        for (String line : body.split("\n", -1)) {
            sb.append(line.isEmpty() || line.startsWith("\t") || line.startsWith(" ") ? line : "\t" + line).append("\n");
        }
        return sb.toString();
    }

    /** The body of the function built by buildMethod, as the user wrote it; other text comes back unchanged. */
    public static String extractUserScript(String script, String methodName) {
        if (script == null) {
            return "";
        }
        String header = "def " + methodName + "(";
        int start = script.indexOf(header);
        if (start < 0) {
            return script;
        }
        int bodyStart = script.indexOf("\n", start);
        if (bodyStart < 0) {
            return "";
        }
        String body = script.substring(bodyStart + 1);
        return body.endsWith("\n") ? body.substring(0, body.length() - 1) : body;
    }

    public static class Builder {
        private final String name;
        private String description;
        private String documentation;
        private final java.util.List<Param> params = new java.util.ArrayList<>();

        public Builder(String name) {
            this.name = name;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder documentation(String documentation) {
            this.documentation = documentation;
            return this;
        }

        public Builder param(String name) {
            return param(name, null, TypeDescriptor.Any);
        }

        /** The first parameter, "self". */
        public Builder addSelf(String description, TypeDescriptor type) {
            params.add(0, new Param("self", description, type));
            return this;
        }

        public Builder param(String name, String description) {
            return param(name, description, TypeDescriptor.Any);
        }

        public Builder param(String name, String description, TypeDescriptor type) {
            params.add(new Param(name, description, type));
            return this;
        }

        public ExtensionFunctionDescriptor build() {
            return new ExtensionFunctionDescriptor(this);
        }
    }
}
