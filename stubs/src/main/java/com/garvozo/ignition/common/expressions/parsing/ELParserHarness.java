// Stand-in for the host platform's com.garvozo.ignition.common.expressions.parsing.ELParserHarness (not in the repository).
package com.garvozo.ignition.common.expressions.parsing;

public class ELParserHarness {
}
