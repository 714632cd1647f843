// Stand-in for the platform's ISparkRuntime: the step's work called from inside Spark functions.
package com.garnolor.dqc.tasks.common.spark;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.mdu.proc.MatchPair;
import com.garnolor.mdu.spark.MdUnifySparkRuntime.IndexedRecord;
import com.garnolor.mdu.spark.MdUnifySparkRuntime.RecordKey;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/** Names the step's own types: its implementations override with these exact parameter types (GAPS §6). */
public interface ISparkRuntime {
    Collection<RecordKey> getRecordKeys(IRecord rec);

    Iterator<IPair<Long, MatchPair>> processGroups(Iterator<IPair<RecordKey, Iterable<IndexedRecord>>> groups)
            throws Exception;

    Iterator<IPair<Long, Long>> unionGroups(Iterator<IPair<Long, Collection<Long>>> groups) throws IOException;

    IPair<Long, Collection<SparkRecord>> finalizeGroup(Iterable<IndexedRecord> irecs, Iterable<MatchPair> pairs);

    void setGroupId(Collection<SparkRecord> recs, long sequence);
}
