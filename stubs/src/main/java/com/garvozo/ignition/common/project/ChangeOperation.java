// Stand-in for the host platform's com.garvozo.ignition.common.project.ChangeOperation (not in the repository).
package com.garvozo.ignition.common.project;

public class ChangeOperation {
    public static class CreateResourceOperation {
    }
    public static class DeleteResourceOperation {
    }
    public static class ModifyResourceOperation {
    }
}
