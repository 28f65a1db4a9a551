// Stand-in for the host platform's com.garvozo.ignition.gateway.tags.permissions.TagPermissionsUtil (not in the repository).
package com.garvozo.ignition.gateway.tags.permissions;

import com.garvozo.ignition.common.model.values.QualityCode;

public class TagPermissionsUtil {

    /** The quality a write gets when the tag is read-only for the writer. */
    public static final QualityCode READ_ONLY = QualityCode.Bad_ReadOnly;
}
