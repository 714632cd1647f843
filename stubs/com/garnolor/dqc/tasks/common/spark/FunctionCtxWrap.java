// Stand-in for the platform's FunctionCtxWrap: an RDD function that also gets the step's runtime.
package com.garnolor.dqc.tasks.common.spark;

public abstract class FunctionCtxWrap<A, R, RT extends ISparkRuntime> implements IRddFunction<A, R> {
    private final ISparkStepRuntimeContext ctx;

    public FunctionCtxWrap(ISparkStepRuntimeContext ctx) {
        this.ctx = ctx;
    }

    @SuppressWarnings("unchecked")
    @Override
    public R call(A a) throws Exception {
        return call(a, (RT) ctx.getRuntime());
    }

    protected abstract R call(A a, RT rtm) throws Exception;
}
