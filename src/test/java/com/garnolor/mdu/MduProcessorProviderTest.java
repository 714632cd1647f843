/*
 * Runs an MdUnify step as an IMduProcessorProvider with its standalone bindings removed. The
 * caller hands in the persistence and the output receiver and then runs the complex step itself. A
 * stub persistence returns a stored record for any key ending in ":Boston", so the one input
 * record matches a record it never received as input. The second test shows that a run with
 * neither bindings nor persistence fails.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordReceiver;
import com.garnolor.dqc.model.elements.data.flow.MemoryQueue;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.AlgorithmContext;
import com.garnolor.dqc.runner.StepRunner;
import com.garnolor.dqc.tasks.common.components.OrderBy;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static com.garnolor.mdu.MduKit.*;
import static org.junit.jupiter.api.Assertions.*;

class MduProcessorProviderTest {

    /** Standalone persistence whose key fetcher hands back a stored record of master id 50 for a Boston key. */
    private static IMduPersistence persistence(IRecord stored) {
        // Extends the standalone persistence built from bindings() and FMT, replacing only its key
        // fetcher.
        return new StandaloneMduPersistence(bindings(), FMT) {
            @Override
            public IFetcher<String> createKeyFetcher(IMduLogging log) {
                return new IFetcher<String>() {
                    // Becomes true once any added key ends with ":Boston". The |= keeps it true
                    // across later calls.
                    private boolean hit;

                    @Override
                    public void addFetchKeys(String... keys) {
                        for (String k : keys) {
                            hit |= k.endsWith(":Boston");
                        }
                    }

                    @Override
                    public void fetchRecords(IFetchClient client) throws Exception {
                        // The stored record is submitted only when a Boston key was requested;
                        // otherwise the fetch yields nothing.
                        if (hit) {
                            client.submitRecord(1, stored);
                        }
                    }
                };
            }
        };
    }

    @Test
    void callerPersistenceAndOutputGetTheMatch() throws Exception {
        MdUnify s = step();
        // Without bindings the step has no persistence of its own, which setPersistence supplies
        // below.
        s.setStandaloneBindings(null);
        // The when condition reads id, so id becomes a partition column. The keeper order reads
        // grp, so grp becomes a required column.
        s.getPartitions()[0].setWhen(ex("id > 0"));
        OrderBy ob = new OrderBy();
        ob.setExpression(ex("grp"));
        s.setKeeperSelectionRule(new OrderBy[]{ob});
        // An empty list means validation reports no problems for output "out".
        assertEquals(List.of(), new StepRunner(new Properties()).validate(s, FMT, "out"));
        EndPoint[] eps = s.getEndpoints();
        MemoryQueue in = new MemoryQueue();
        in.putBatch(new IRecord[]{rec(2, "Jon Smith", "Boston", 1980)});
        in.close();
        AlgorithmContext ac = new AlgorithmContext(new Properties());
        // The first endpoint reads the one-record input queue and the second gets an empty queue,
        // in the order getEndpoints returns them.
        IComplexStep cs = s.createComplexStep(new EndPointMapping[]{new EndPointMapping(eps[0], in),
            new EndPointMapping(eps[1], new MemoryQueue())}, ac);
        IMduProcessorProvider p = (IMduProcessorProvider) cs;
        // The required columns are the match columns plus grp from the keeper rule. id is read
        // only by the partition condition.
        assertEquals(Map.of("grp", RuntimeDataType.STRING, "name", RuntimeDataType.STRING, "city", RuntimeDataType.STRING,
                "year", RuntimeDataType.INTEGER), p.getRequiredColumns());
        assertEquals(Map.of("id", RuntimeDataType.LONG), p.getPartitionColumns());
        assertEquals(Map.of("name", RuntimeDataType.STRING, "city", RuntimeDataType.STRING,
                "year", RuntimeDataType.INTEGER), p.getMatchColumns());

        // The stored John Smith, Boston, 1980, master 50 is one edit from Jon Smith with the same
        // year, so rule "same" matches it.
        p.setPersistence(persistence(set(rec(1, "John Smith", "Boston", 1980), MASTER, 50L)));
        List<IRecord> out = new ArrayList<>();
        p.setOutput(new IRecordReceiver() {
            @Override
            public void submitRecord(IRecord rec) {
                out.add(rec);
            }

            @Override
            public void finish() {
                // finish is recorded as a null entry, so out ends with null after the records.
                out.add(null);
            }
        });
        cs.run();
        // The context is disposed once the step has finished running.
        ac.getProcessContext().dispose();
        assertEquals(2, out.size());
        assertNull(out.get(1));
        // Record 2 takes master 50 from the stored record, with rule "same" and related id 1,
        // which is the stored record's id.
        assertEquals(List.of(2L, 50L, "same", 1L),
                List.of(num(out.get(0), ID), num(out.get(0), MASTER), out.get(0).internalGet(RULE), num(out.get(0), REL)));
    }

    @Test
    void runWithoutPersistenceFails() {
        MdUnify s = step();
        s.setStandaloneBindings(null);
        // run goes through StepRunner with no persistence ever set.
        Exception e = assertThrows(IllegalStateException.class,
                () -> run(s, List.of(rec(1, "John Smith", "Boston", 1980)), "out"));
        assertEquals("Persistence is not set (the standalone mode may not be configured)", e.getMessage());
    }
}
