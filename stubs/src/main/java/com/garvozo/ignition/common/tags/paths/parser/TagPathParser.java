// Stand-in for the host platform's com.garvozo.ignition.common.tags.paths.parser.TagPathParser (not in the repository).
package com.garvozo.ignition.common.tags.paths.parser;

public class TagPathParser {
}
