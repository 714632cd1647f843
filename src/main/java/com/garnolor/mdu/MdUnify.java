/*
 * Step configuration for the matching step, with an input endpoint, an output endpoint and a
 * proposals endpoint. The output takes the input's record format, while proposals use a fixed
 * format. The step holds match functions, partitions, keeper selection order, matching measures,
 * standalone bindings and a repository name. It validates these settings and picks an expression
 * compiler for each nested expression property. It also creates the local complex step or the
 * Spark driver and runtime. Launching as map-reduce is marked unsupported.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.PropertyTab;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.launch.LaunchType;
import com.garnolor.dqc.model.annotations.Algorithm;
import com.garnolor.dqc.model.annotations.AlgorithmCategory;
import com.garnolor.dqc.model.annotations.UnsupportedStep;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.elements.steps.StepConfigUtil;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.expressions.IExpressionCompiler;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.tasks.common.components.OrderBy;
import com.garnolor.dqc.tasks.common.config.ComplexStepConfigBase;
import com.garnolor.dqc.tasks.common.hadoop.IMRStepPoint;
import com.garnolor.dqc.tasks.common.spark.ISparkDriver;
import com.garnolor.dqc.tasks.common.spark.ISparkRuntime;
import com.garnolor.dqc.tasks.common.spark.ISparkStep;
import com.garnolor.dqc.tasks.identify.matcher.config.MatchingMeasure;
import com.garnolor.dqc.tasks.identify.matcher.config.MatchingMeasures;
import com.garnolor.mdu.spark.MdUnifySparkDriver;
import com.garnolor.mdu.spark.MdUnifySparkRuntime;

@Algorithm(largeIcon = "icons/MDUnify.large.png", category = @AlgorithmCategory("category.match_lookup"))
@DisplayName("mdu.stepName")
@UnsupportedStep(LaunchType.MAP_REDUCE)
public class MdUnify extends ComplexStepConfigBase implements IMRStepPoint, ISparkStep {

    protected final EndPoint in = new EndPoint(this, "in", true, false, 1);
    protected final EndPoint out = new EndPoint(this, "out", false, false, 1);

    protected final EndPoint prop = new EndPoint(this, "proposals", false, false, 0);

    /**
     * getEndpoints returns this array as is, in the order in, out, proposals.
     */
    private final EndPoint[] eps = new EndPoint[]{in, out, prop};

    private MatchFunction[] matchFunctions = new MatchFunction[0];
    private MduPartition[] partitions = new MduPartition[0];
    private OrderBy[] keeperSelectionRule = OrderBy.EMPTY;

    private String repositoryName;

    private MduStandaloneBindings standaloneBindings = null;
    /**
     * Built lazily by _getMfp; setMatchFunctions clears it so that the next call rebuilds it from
     * the new functions.
     */
    private MatchFunctionProvider cachedMfp = null;

    /**
     * Kept in step with the input's record format by the listener registered in the constructor.
     */
    private final MatchingMeasures matchingMeasures = new MatchingMeasures("pivot", "candidate");

    public MdUnify() {
        super(null);
        // Each time the input format changes, the output endpoint takes the same format and the
        // measures are told of it, so out mirrors in.
        in.addRecordFormatListener((oldFormat, newFormat) -> {
            out.setRecordFormat(newFormat);
            matchingMeasures.recordFormatChanged(newFormat);
        });

        // The proposals endpoint gets a fixed format that does not depend on the input.
        prop.setRecordFormat(MdUnifyProposal.FORMAT);
    }

    @Override
    public EndPoint[] getEndpoints() {
        return eps;
    }

    @Override
    public void onPropertiesChanged() {
        super.onPropertiesChanged();
        // The measures are notified after the base class handles the change.
        matchingMeasures.onPropertiesChanged();
    }

    @Override
    protected void validateStep(IValidationContext ctx) {
        super.validateStep(ctx);
        // Message paths start from a fresh root, so each one points to a property of this step.
        PathContext root = new PathContext();
        matchingMeasures.validate(ctx, root.addProperty("matchingMeasures"));

        // With nothing connected to proposals, each key rule that still defines proposal rules
        // gets a warning at partitions, index i, rules, index j, proposalRules. For example,
        // partition 0, rule 2 is reported at that path with indexes 0 and 2.
        if (!prop.isConnected()) {
            for (int i = 0; i < partitions.length; i++) {
                MduKeyRule[] krs = partitions[i].getRules();
                for (int j = 0; j < krs.length; j++) {
                    MduMatchRule[] prs = krs[j].getProposalRules();
                    // A null or empty proposal rule array raises no warning.
                    if (prs != null && prs.length > 0) {
                        ctx.addMessage(Severity.WARNING,
                                "mdu.unusedProposals",
                                null,
                                root.addProperty("partitions").addIndex(i).addProperty("rules").addIndex(j).addProperty("proposalRules"));
                    }
                }
            }
        }
    }

    @Override
    public IExpressionCompiler getCompilerFor(String propertyPath) {
        // parts[1] of the split path is taken as the index of the function. That function's own
        // compiler is returned, so its expression is compiled over its own x and y column types.
        if (propertyPathMatches("/matchFunctions/expression", propertyPath)) {
            String[] parts = StepConfigUtil.splitPath(propertyPath);
            return matchFunctions[Integer.parseInt(parts[1])].compiler();
        }
        // The same index scheme, but here the compiler comes from the matching measures.
        if (propertyPathMatches("/matchingMeasures/expression", propertyPath)) {
            String[] parts = StepConfigUtil.splitPath(propertyPath);
            return matchingMeasures.getCompiler(Integer.parseInt(parts[1]));
        }
        // Matching-rule and proposal-rule expressions in any partition and key rule both use
        // getMatchingRulesCompiler, with no index read from the path.
        if (propertyPathMatches("/partitions/rules/matchingRules/expression", propertyPath)) {
            return matchingMeasures.getMatchingRulesCompiler();
        }
        if (propertyPathMatches("/partitions/rules/proposalRules/expression", propertyPath)) {
            return matchingMeasures.getMatchingRulesCompiler();
        }
        // Paths not matched above are handled by the base class.
        return super.getCompilerFor(propertyPath);
    }

    @Override
    public IComplexStep createComplexStep(EndPointMapping[] epm, IAlgorithmContext context) throws Exception {
        // The instance gets this configuration, the queues found for the three endpoints, the
        // input's current record format and the algorithm context.
        return new MdUnifyInstance(this,
                findOutQueue(in, epm),
                findInQueue(out, epm, true),
                findInQueue(prop, epm, false),
                in.getRecordFormat(),
                context);
    }

    @Override
    public ISparkDriver createSparkDriver(IAlgorithmContext ac) {
        return new MdUnifySparkDriver();
    }

    @Override
    public ISparkRuntime createSparkRuntime(IAlgorithmContext ac) throws Exception {
        return new MdUnifySparkRuntime(this, in.getRecordFormat(), ac);
    }

    /**
     * Not named get..., so bean introspection does not treat it as a property.
     */
    protected MatchingMeasures _getMms() {
        return matchingMeasures;
    }

    protected MatchFunctionProvider _getMfp() {
        // Cached so that callers share one provider until setMatchFunctions replaces the
        // functions.
        if (cachedMfp == null) {
            cachedMfp = new MatchFunctionProvider(matchFunctions);
        }
        return cachedMfp;
    }

    @PropertyTab("propertyTab.bindings")
    @Expanded
    public MduStandaloneBindings getStandaloneBindings() {
        return standaloneBindings;
    }

    public void setStandaloneBindings(MduStandaloneBindings standaloneBindings) {
        this.standaloneBindings = standaloneBindings;
    }

    @DisplayPriority(priority = 10)
    public MatchFunction[] getMatchFunctions() {
        return matchFunctions;
    }

    public void setMatchFunctions(MatchFunction[] matchFunctions) {
        // Null becomes an empty array, and the cached provider is dropped so that lookups reflect
        // the new functions.
        this.matchFunctions = matchFunctions == null ? new MatchFunction[0] : matchFunctions;
        cachedMfp = null;
    }

    @Required
    @DisplayPriority(priority = 5)
    public MduPartition[] getPartitions() {
        return partitions;
    }

    public void setPartitions(MduPartition[] partitions) {
        // Null becomes an empty array, which validateStep loops over without a null check.
        this.partitions = partitions == null ? new MduPartition[0] : partitions;
    }

    public OrderBy[] getKeeperSelectionRule() {
        return keeperSelectionRule;
    }

    public void setKeeperSelectionRule(OrderBy[] keeperSelectionRule) {
        // Null becomes OrderBy.EMPTY.
        this.keeperSelectionRule = keeperSelectionRule == null ? OrderBy.EMPTY : keeperSelectionRule;
    }

    @DisplayPriority(priority = 20)
    public MatchingMeasure[] getMatchingMeasures() {
        // The measures live inside matchingMeasures rather than in a field of their own, so the
        // getter and setter both delegate.
        return matchingMeasures.getMeasures();
    }

    public void setMatchingMeasures(MatchingMeasure[] matchingMeasures) {
        this.matchingMeasures.setMeasures(matchingMeasures);
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }
}
