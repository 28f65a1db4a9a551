// Stand-in for the host platform's com.garvozo.ignition.common.expressions.Expression (not in the repository).
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;

/**
 * A node of a parsed expression. It is connected to a context and to the listener that is told when
 * its value may have changed, started, executed any number of times, then shut down and disconnected.
 */
public interface Expression {

    QualifiedValue execute() throws ExpressionException;

    void connect(CommonContext context, InteractionListener listener);

    void disconnect();

    void startup();

    void shutdown();

    Class<?> getType();

    String getOpName();
}
