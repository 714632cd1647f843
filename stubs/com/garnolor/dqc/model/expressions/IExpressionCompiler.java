// Stand-in for the platform's IExpressionCompiler: compiles expression text over its sources.
package com.garnolor.dqc.model.expressions;

import com.garnolor.dqc.model.expressions.util.IExpression;

public interface IExpressionCompiler {
    /** Throws IllegalArgumentException for an unknown name, a syntax error or a type that does not fit. */
    IExpression compile(String text);
}
