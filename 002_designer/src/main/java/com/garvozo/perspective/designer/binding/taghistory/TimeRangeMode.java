/*
 * Two time range modes, Historical and Realtime, with no behaviour here.
 */
package com.garvozo.perspective.designer.binding.taghistory;

enum TimeRangeMode {
    Historical,
    Realtime
}
