// Stand-in for the host platform's com.garvozo.ignition.common.model.values.QualityCode (not in the repository).
package com.garvozo.ignition.common.model.values;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A quality: a numeric code of one of four levels (good, uncertain, bad, error), with an optional
 * diagnostic message. Codes 192 and up are good, 64 to 191 uncertain, 0 to 63 bad and 500 and up
 * error.
 */
public class QualityCode {

    public enum Level { Good, Uncertain, Bad, Error }

    private static final Map<Integer, QualityCode> KNOWN = new LinkedHashMap<>();

    public static final QualityCode Good_Unspecified = known(192, "Good_Unspecified");
    public static final QualityCode Good = known(193, "Good");
    public static final QualityCode Good_Initial = known(194, "Good_Initial");
    public static final QualityCode Good_WritePending = known(195, "Good_WritePending");
    public static final QualityCode Uncertain = known(64, "Uncertain");
    public static final QualityCode Uncertain_InitialValue = known(65, "Uncertain_InitialValue");
    public static final QualityCode Bad = known(0, "Bad");
    public static final QualityCode Bad_NotFound = known(1, "Bad_NotFound");
    public static final QualityCode Bad_ReadOnly = known(2, "Bad_ReadOnly");
    public static final QualityCode Bad_AccessDenied = known(3, "Bad_AccessDenied");
    public static final QualityCode Bad_Unsupported = known(4, "Bad_Unsupported");
    public static final QualityCode Error = known(500, "Error");
    public static final QualityCode Error_Configuration = known(501, "Error_Configuration");
    public static final QualityCode Error_Exception = known(502, "Error_Exception");
    public static final QualityCode Error_ExpressionEval = known(503, "Error_ExpressionEval");
    public static final QualityCode Error_Formatting = known(504, "Error_Formatting");
    public static final QualityCode Error_InvalidPathSyntax = known(505, "Error_InvalidPathSyntax");
    public static final QualityCode Error_ScriptEval = known(506, "Error_ScriptEval");
    public static final QualityCode Error_TypeConversion = known(507, "Error_TypeConversion");
    public static final QualityCode Error_CycleDetected = known(508, "Error_CycleDetected");

    private final int code;
    private final String name;
    private final String diagnosticMessage;

    private QualityCode(int code, String name, String diagnosticMessage) {
        this.code = code;
        this.name = name;
        this.diagnosticMessage = diagnosticMessage;
    }

    private static QualityCode known(int code, String name) {
        QualityCode q = new QualityCode(code, name, null);
        KNOWN.put(code, q);
        return q;
    }

    public QualityCode(int code, String diagnosticMessage) {
        this(code, nameFor(code), diagnosticMessage);
    }

    public QualityCode(QualityCode base, String diagnosticMessage) {
        this(base.code, base.name, diagnosticMessage);
    }

    private static String nameFor(int code) {
        QualityCode known = KNOWN.get(code);
        return known != null ? known.name : levelOf(code).name() + "_" + code;
    }

    private static Level levelOf(int code) {
        if (code >= 500) {
            return Level.Error;
        } else if (code >= 192) {
            return Level.Good;
        } else if (code >= 64) {
            return Level.Uncertain;
        }
        return Level.Bad;
    }

    public static QualityCode[] values() {
        return KNOWN.values().toArray(new QualityCode[0]);
    }

    /** The well-known quality with this code, or a new one of that code. */
    public static QualityCode getQualityFor(int code) {
        QualityCode known = KNOWN.get(code);
        return known != null ? known : new QualityCode(code, null);
    }

    /** The worse of the two; on a tie of levels, the first. */
    public static QualityCode worstOf(QualityCode a, QualityCode b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return b.getLevel().ordinal() > a.getLevel().ordinal() ? b : a;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDiagnosticMessage() {
        return diagnosticMessage;
    }

    public Level getLevel() {
        return levelOf(code);
    }

    public boolean isGood() {
        return getLevel() == Level.Good;
    }

    public boolean isNotGood() {
        return !isGood();
    }

    public boolean isBad() {
        return getLevel() == Level.Bad;
    }

    public boolean isError() {
        return getLevel() == Level.Error;
    }

    /** Same code, whatever the diagnostic message. */
    public boolean is(QualityCode other) {
        return other != null && other.code == code;
    }

    public QualityCode derive(String diagnosticMessage) {
        return new QualityCode(this, diagnosticMessage);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QualityCode)) {
            return false;
        }
        QualityCode other = (QualityCode) o;
        return code == other.code && Objects.equals(diagnosticMessage, other.diagnosticMessage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, diagnosticMessage);
    }

    @Override
    public String toString() {
        return diagnosticMessage == null ? name : name + "(\"" + diagnosticMessage + "\")";
    }

    public boolean isBadOrError() {
        return isBad() || isError();
    }
}
