// Stand-in for the platform's host: validates a step and runs it locally over in-memory queues or a local RDD.
package com.garnolor.dqc.runner;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.MemoryQueue;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.environment.AlgorithmContext;
import com.garnolor.dqc.model.validation.ValidationContext;
import com.garnolor.dqc.tasks.common.config.ComplexStepConfigBase;
import com.garnolor.dqc.tasks.common.spark.ISparkDriver;
import com.garnolor.dqc.tasks.common.spark.ISparkRuntime;
import com.garnolor.dqc.tasks.common.spark.ISparkStep;
import com.garnolor.dqc.tasks.common.spark.ListRdd;
import com.garnolor.dqc.tasks.common.spark.SparkRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class StepRunner {
    private static final int BATCH = 100;
    private final Properties props;

    /** props: the runtime properties the step's performance settings answer. */
    public StepRunner(Properties props) {
        this.props = props;
    }

    /** The step's validation messages with the input and the named outputs connected. */
    public List<String> validate(ComplexStepConfigBase step, IRecordFormat inputFormat, String... outputs) {
        prepare(step, inputFormat, outputs);
        ValidationContext ctx = new ValidationContext(step);
        step.validate(ctx);
        return ctx.getMessages();
    }

    /**
     * Runs the step over the records with the input and the named outputs connected, and answers the records
     * written to each connected output, by endpoint name.
     */
    public Map<String, List<IRecord>> run(ComplexStepConfigBase step, IRecordFormat inputFormat,
            List<? extends IRecord> records, String... outputs) throws Exception {
        prepare(step, inputFormat, outputs);
        List<EndPointMapping> epm = new ArrayList<>();
        MemoryQueue in = null;
        for (EndPoint ep : step.getEndpoints()) {
            if (ep.isConnected()) {
                MemoryQueue q = new MemoryQueue();
                epm.add(new EndPointMapping(ep, q));
                if (ep.isInput()) {
                    in = q;
                }
            }
        }
        for (int i = 0; i < records.size(); i += BATCH) {
            in.putBatch(records.subList(i, Math.min(records.size(), i + BATCH)).toArray(new IRecord[0]));
        }
        in.close();
        AlgorithmContext ac = new AlgorithmContext(props);
        try {
            step.createComplexStep(epm.toArray(new EndPointMapping[0]), ac).run();
        } finally {
            ac.getProcessContext().dispose();
        }
        Map<String, List<IRecord>> result = new LinkedHashMap<>();
        for (EndPointMapping m : epm) {
            if (!m.getEndPoint().isInput()) {
                result.put(m.getEndPoint().getName(), m.getQueue().drain());
            }
        }
        return result;
    }

    /**
     * Runs the step as a Spark job on a local RDD of copies of the records, with only the input connected, and
     * answers the records the driver outputs.
     */
    public <S extends ComplexStepConfigBase & ISparkStep> List<IRecord> runSpark(S step, IRecordFormat inputFormat,
            List<? extends IRecord> records) throws Exception {
        prepare(step, inputFormat);
        AlgorithmContext ac = new AlgorithmContext(props);
        try {
            ISparkDriver driver = step.createSparkDriver(ac);
            ISparkRuntime rt = step.createSparkRuntime(ac);
            // Nothing is serialized between local stages, so the registered classes need no handling.
            driver.configure(classes -> { });
            List<SparkRecord> in = new ArrayList<>();
            for (IRecord r : records) {
                in.add(new SparkRecord(r));
            }
            return new ArrayList<>(driver.run(() -> rt, new ListRdd<>(in)).collect());
        } finally {
            ac.getProcessContext().dispose();
        }
    }

    private static void prepare(ComplexStepConfigBase step, IRecordFormat inputFormat, String... outputs) {
        List<String> outs = new ArrayList<>(Arrays.asList(outputs));
        for (EndPoint ep : step.getEndpoints()) {
            if (ep.isInput()) {
                ep.setRecordFormat(inputFormat);
            }
            ep.setConnected(ep.isInput() || outs.remove(ep.getName()));
        }
        if (!outs.isEmpty()) {
            throw new IllegalArgumentException("no such output endpoint: " + outs);
        }
        step.onPropertiesChanged();
    }
}
