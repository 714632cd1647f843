// Stand-in for the platform's ComplexStepConfigBase: bean walking, expression binding and queue lookup.
package com.garnolor.dqc.tasks.common.config;

import com.garnolor.dqc.commons.annotations.DoNotValidate;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.cast.CastUtil;
import com.garnolor.dqc.model.annotations.Expression;
import com.garnolor.dqc.model.elements.data.DotSourceProvider;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.elements.steps.IProcessStepConfig;
import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.expressions.IExpressionCompiler;
import com.garnolor.dqc.model.expressions.util.ExpressionCompiler;
import com.garnolor.dqc.model.expressions.util.IExpression;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidatedConfigElement;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BiConsumer;

public abstract class ComplexStepConfigBase implements IProcessStepConfig {
    protected ComplexStepConfigBase(Object owner) {
    }

    public abstract EndPoint[] getEndpoints();

    public abstract IComplexStep createComplexStep(EndPointMapping[] epm, IAlgorithmContext context) throws Exception;

    public String getId() {
        return getClass().getSimpleName();
    }

    /** Binds every ExpressionWrapper among the step's properties to {@code getCompilerFor(path)}. */
    public void onPropertiesChanged() {
        walk(this, new PathContext(), (v, p) -> {
            if (v instanceof ExpressionWrapper) {
                ((ExpressionWrapper) v).setCompiler(getCompilerFor(p.getPath()));
            }
        }, null);
    }

    public void validate(IValidationContext ctx) {
        validateStep(ctx);
    }

    protected void validateStep(IValidationContext ctx) {
        walk(this, new PathContext(), (v, p) -> {
            if (v instanceof IValidatedConfigElement) {
                ((IValidatedConfigElement) v).validate(ctx, p);
            }
        }, (pd, v, p) -> checkProperty(ctx, pd, v, p));
    }

    /** The host's checks that the getter's annotations ask for: @Required and @Expression, neither under @DoNotValidate. */
    private static void checkProperty(IValidationContext ctx, PropertyDescriptor pd, Object v, PathContext p) {
        Method getter = pd.getReadMethod();
        if (getter.isAnnotationPresent(DoNotValidate.class)) {
            return;
        }
        if (getter.isAnnotationPresent(Required.class) && isEmpty(v)) {
            ctx.addMessage(Severity.ERROR, "validator.element_required", new Object[]{pd.getName()}, p);
            return;
        }
        Expression ann = getter.getAnnotation(Expression.class);
        if (ann != null && v instanceof ExpressionWrapper) {
            checkExpression(ctx, (ExpressionWrapper) v, ann.returnType(), p);
        } else if (ann != null && v instanceof ExpressionWrapper[]) {
            ExpressionWrapper[] a = (ExpressionWrapper[]) v;
            for (int i = 0; i < a.length; i++) {
                checkExpression(ctx, a[i], ann.returnType(), p.addIndex(i));
            }
        }
    }

    private static boolean isEmpty(Object v) {
        return v == null || v instanceof String && ((String) v).isBlank()
                || v instanceof ExpressionWrapper && isEmpty(((ExpressionWrapper) v).getExpression())
                || v instanceof Object[] && ((Object[]) v).length == 0;
    }

    /** A set expression must compile and, where types are given, have or convert to one of them. */
    private static void checkExpression(IValidationContext ctx, ExpressionWrapper w, DataTypeEnum[] types, PathContext p) {
        if (isEmpty(w)) {
            return;
        }
        IExpression e;
        try {
            e = w.compile();
        } catch (RuntimeException ex) {
            ctx.addMessage(Severity.ERROR, "validator.invalid_expression", new Object[]{ex.getMessage()}, p);
            return;
        }
        if (types.length > 0 && Arrays.stream(types).noneMatch(t -> CastUtil.isConvertable(e.getType(), RuntimeDataType.valueOf(t)))) {
            ctx.addMessage(Severity.ERROR, "validator.invalid_expression_type", new Object[]{e.getType(), Arrays.toString(types)}, p);
        }
    }

    /** Compiles over the input endpoint's format, as it is when compiling, with bare names. */
    public IExpressionCompiler getCompilerFor(String propertyPath) {
        return new ExpressionCompiler(new DotSourceProvider().add(null, 0, () -> {
            for (EndPoint ep : getEndpoints()) {
                if (ep.isInput()) {
                    return ep.getRecordFormat();
                }
            }
            return null;
        }));
    }

    /** True when the pattern equals the path once the index segments are dropped. */
    protected boolean propertyPathMatches(String pattern, String path) {
        return path != null && path.replaceAll("/\\d+(?=/|$)", "").equals(pattern);
    }

    protected IQueueOutputEndpoint findOutQueue(EndPoint ep, EndPointMapping[] epm) {
        return (IQueueOutputEndpoint) findQueue(ep, epm, false);
    }

    protected IQueueInputEndpoint findInQueue(EndPoint ep, EndPointMapping[] epm, boolean required) {
        return (IQueueInputEndpoint) findQueue(ep, epm, required);
    }

    private static Object findQueue(EndPoint ep, EndPointMapping[] epm, boolean required) {
        for (EndPointMapping m : epm == null ? new EndPointMapping[0] : epm) {
            if (m.getEndPoint() == ep && m.getQueue() != null) {
                return m.getQueue();
            }
        }
        if (required) {
            throw new IllegalStateException("endpoint " + ep.getName() + " is not connected");
        }
        return null;
    }

    /** Visits each value of a read-write property (arrays by index) and walks into com.garnolor beans. */
    private static void walk(Object bean, PathContext path, BiConsumer<Object, PathContext> visitor, PropertyCheck check) {
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
                if (pd.getReadMethod() == null || pd.getWriteMethod() == null) {
                    continue;
                }
                Object v = pd.getReadMethod().invoke(bean);
                PathContext p = path.addProperty(pd.getName());
                if (check != null) {
                    check.accept(pd, v, p);
                }
                if (v instanceof Object[]) {
                    Object[] a = (Object[]) v;
                    for (int i = 0; i < a.length; i++) {
                        visit(a[i], p.addIndex(i), visitor, check);
                    }
                } else {
                    visit(v, p, visitor, check);
                }
            }
        } catch (ReflectiveOperationException | java.beans.IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void visit(Object v, PathContext p, BiConsumer<Object, PathContext> visitor, PropertyCheck check) {
        if (v == null) {
            return;
        }
        visitor.accept(v, p);
        if (!(v instanceof ExpressionWrapper) && !v.getClass().isEnum() && v.getClass().getName().startsWith("com.garnolor.")) {
            walk(v, p, visitor, check);
        }
    }

    private interface PropertyCheck {
        void accept(PropertyDescriptor property, Object value, PathContext path);
    }
}
