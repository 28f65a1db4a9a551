// Stand-in for the host platform's com.garvozo.ignition.common.expressions.functions.ScriptFunction (not in the repository).
package com.garvozo.ignition.common.expressions.functions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyStringMap;

/**
 * runScript(script[, pollRate[, args...]]): evaluates the Python expression in the first argument
 * (a callable when more arguments follow, which it is then called with) and returns the result.
 */
public class ScriptFunction extends AbstractFunction {

    /** The expression's context; the script sees its script manager's modules (system, the project library). */
    private CommonContext context;

    @Override
    public void connect(CommonContext context, InteractionListener updateListener) {
        this.context = context;
    }

    /** Puts the names the script may use into its locals. */
    protected void initLocalsMap(PyStringMap map) {
    }

    @Override
    public QualifiedValue execute(Expression[] args) throws ExpressionException {
        if (args.length < 1) {
            throw new ExpressionException("runScript requires at least one argument");
        }
        String script = TypeUtilities.toString(args[0].execute().getValue());
        PyStringMap locals = new PyStringMap();
        initLocalsMap(locals);
        try {
            PyStringMap globals = context == null ? locals : context.getScriptManager().createGlobalsMap();
            PyObject result = Py.runCode(Py.compile_flags(script, "<runScript>", org.python.core.CompileMode.eval,
                Py.getCompilerFlags()), locals, globals);
            if (args.length > 2) {
                PyObject[] pyArgs = new PyObject[args.length - 2];
                for (int i = 2; i < args.length; i++) {
                    pyArgs[i - 2] = Py.java2py(args[i].execute().getValue());
                }
                result = result.__call__(pyArgs);
            }
            return new BasicQualifiedValue(result == null || result == Py.None ? null : result.__tojava__(Object.class));
        } catch (PyException e) {
            throw new ExpressionException("Error executing script: " + e, e);
        }
    }

    @Override
    protected String getFunctionDisplayName() {
        return "runScript";
    }

    @Override
    protected boolean validateNumArgs(int num) {
        return num >= 1;
    }

    @Override
    public String getArgDocString() {
        return "script[, pollRate[, args...]]";
    }
}
