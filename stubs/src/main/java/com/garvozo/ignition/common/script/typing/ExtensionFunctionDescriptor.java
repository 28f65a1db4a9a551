// Stand-in for the host platform's com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor (not in the repository).
package com.garvozo.ignition.common.script.typing;

public class ExtensionFunctionDescriptor {
    public static class Builder {
    }
}
