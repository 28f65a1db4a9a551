// Stand-in for the host platform's com.garvozo.ignition.common.alarming.query.conditions.EnumCondition (not in the repository).
package com.garvozo.ignition.common.alarming.query.conditions;

public class EnumCondition {
}
