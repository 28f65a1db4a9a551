// Stand-in for the host platform's com.garvozo.ignition.common.Dataset (not in the repository).
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.model.values.QualityCode;

public interface Dataset {
    int getRowCount();

    int getColumnCount();

    String getColumnName(int col);

    Class<?> getColumnType(int col);

    Object getValueAt(int row, int col);

    /** Datasets without per-cell qualities report every cell as good. */
    default QualityCode getQualityAt(int row, int col) {
        return QualityCode.Good_Unspecified;
    }
}
