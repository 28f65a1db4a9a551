// Stand-in for the host platform's com.garvozo.ignition.common.expressions.functions.Function (not in the repository).
package com.garvozo.ignition.common.expressions.functions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;

/** An expression function; one instance serves one call site of a parsed expression (see copy). */
public interface Function {

    QualifiedValue execute(Expression[] args) throws ExpressionException;

    void connect(CommonContext context, InteractionListener updateListener);

    void disconnect();

    void startup();

    void shutdown();

    /** The instance to use for a new call site. */
    Function copy();

    /** Whether the function takes this many arguments. */
    boolean isValidNumArgs(int num);

    String getArgDocString();

    Class<?> getType();
}
