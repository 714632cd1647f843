// Stand-in for the platform's Function2CtxWrap: a two-argument RDD function that also gets the step's runtime.
package com.garnolor.dqc.tasks.common.spark;

public abstract class Function2CtxWrap<A, B, R, RT extends ISparkRuntime> implements IRddFunction2<A, B, R> {
    private final ISparkStepRuntimeContext ctx;

    public Function2CtxWrap(ISparkStepRuntimeContext ctx) {
        this.ctx = ctx;
    }

    @SuppressWarnings("unchecked")
    @Override
    public R call(A a, B b) throws Exception {
        return call(a, b, (RT) ctx.getRuntime());
    }

    protected abstract R call(A a, B b, RT rtm) throws Exception;
}
