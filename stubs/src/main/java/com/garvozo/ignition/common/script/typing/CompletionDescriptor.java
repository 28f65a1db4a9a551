// Stand-in for the host platform's com.garvozo.ignition.common.script.typing.CompletionDescriptor (not in the repository).
package com.garvozo.ignition.common.script.typing;

public class CompletionDescriptor {
}
