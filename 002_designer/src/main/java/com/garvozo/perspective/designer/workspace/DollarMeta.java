/*
 * Parses and rebuilds the "$" metadata array of a property node: node type, then an optional
 * quality, then an optional timestamp. Quality is either a bare numeric code or a [code, message]
 * pair; a missing quality becomes Good_Unspecified and a missing timestamp the current time.
 * getAsJsonArray always writes all three entries, so ["map"] read and written back gains a quality
 * code and the parse time.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.model.values.QualityCode;

import org.apache.commons.lang3.StringUtils;

public class DollarMeta {
    @SuppressWarnings("unused")
    public final String nodeType;

    public final QualityCode quality;

    @SuppressWarnings("unused")
    public final long timestamp;

    public DollarMeta(JsonArray input) {
        nodeType = input.get(0).getAsString();
        if (input.size() >= 2) {
            quality = decodeQuality(input.get(1));
        } else {
            quality = QualityCode.Good_Unspecified;
        }
        if (input.size() >= 3) {
            timestamp = input.get(2).getAsNumber().longValue();
        } else {
            timestamp = System.currentTimeMillis();
        }
    }

    public JsonArray getAsJsonArray() {
        JsonArray array = new JsonArray();

        array.add(nodeType);

        // A pair is written only when the message is non-blank; otherwise the bare code, dropping
        // any blank message.
        if (StringUtils.isNotBlank(quality.getDiagnosticMessage())) {
            JsonArray qualityArray = new JsonArray();
            qualityArray.add(quality.getCode());
            qualityArray.add(quality.getDiagnosticMessage());
            array.add(qualityArray);
        } else {
            array.add(quality.getCode());
        }

        array.add(timestamp);

        return array;
    }

    private QualityCode decodeQuality(JsonElement encodedQuality) {
        QualityCode quality;

        // The asserts check the pair's shape only when assertions are enabled.
        if (encodedQuality.isJsonArray()) {
            JsonArray codeAndMsg = encodedQuality.getAsJsonArray();
            assert codeAndMsg.size() == 2;
            JsonElement code = codeAndMsg.get(0);
            JsonElement message = codeAndMsg.get(1);
            assert code.isJsonPrimitive() && code.getAsJsonPrimitive().isNumber();
            assert message.isJsonPrimitive() && message.getAsJsonPrimitive().isString();
            quality = new QualityCode(code.getAsInt(), message.getAsString());
        } else {
            assert encodedQuality.isJsonPrimitive() && encodedQuality.getAsJsonPrimitive().isNumber();
            quality = QualityCode.getQualityFor(encodedQuality.getAsInt());
        }

        return quality;
    }
}
