/*
 * Runs one matching step in standalone mode. The constructor builds the model from the
 * configuration and caches its name and column maps. It sets persistence and a batched output
 * receiver only when the standalone bindings are configured for the format. run drains input
 * batches into the core and starts matching once input ends. In a finally block it then resets the
 * core and closes the output, the optional proposal batcher and the input endpoint. Emitted
 * records and proposals come back through output and outputProposal, and the registered disposal
 * handler releases the processor.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.IRecordReceiver;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.QueueBatcher;
import com.garnolor.dqc.model.elements.steps.ComplexStepBase;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IProcessContext;

import java.util.Collections;
import java.util.Map;

public class MdUnifyInstance extends ComplexStepBase implements IMduProcessorOutput, IDisposableHandler, IMduProcessorProvider {
	private final IQueueOutputEndpoint qIn;
	private final IQueueInputEndpoint qOut;
	private final QueueBatcher outProp;
	private final IRecordFormat fmt;
	private final ILogger logger;
	private final String name;
	private final Map<String, RuntimeDataType> requiredColumns;
	private final Map<String, RuntimeDataType> partitionColumns;
	private final Map<String, RuntimeDataType> matchColumns;
	protected final MdUnifyCore alg;
	/**
	 * Starts true. Proposals are used only when a proposal endpoint was given and disableProposals
	 * has not been called.
	 */
	private boolean useProposals;

	public MdUnifyInstance(final MdUnify cfg, final IQueueOutputEndpoint qIn, final IQueueInputEndpoint qOut, final IQueueInputEndpoint qOutProp, final IRecordFormat fmt, final IAlgorithmContext ac) throws Exception {
		this.useProposals = true;
		this.qIn = qIn;
		this.qOut = qOut;
		// A null proposal endpoint leaves outProp null, which makes useProposals return false and
		// turns outputProposal into a no-op. Otherwise proposals go through a QueueBatcher on that
		// endpoint.
		this.outProp = (qOutProp == null) ? null : new QueueBatcher(qOutProp, 50);
		this.fmt = fmt;
		final IProcessContext pc = ac.getProcessContext();
		this.logger = pc.getLogger().createSubLogger(cfg.getId());
		final IMduModel model = new MduModel(cfg, fmt, pc);
		// Falls back to the literal "k" when the configuration has no repository name. This name
		// is written into each proposal record.
		this.name = (String) ObjectUtils.nvl(cfg.getRepositoryName(), "k");
		this.requiredColumns = model.getRequiredColumns();
		this.partitionColumns = model.getPartitionColumns();
		this.matchColumns = model.getMatchColumns();
		final MduStandaloneBindings saBinds = cfg.getStandaloneBindings();
		this.alg = new MdUnifyCore(model, pc, this.logger, fmt, ac, this);
		// Without configured standalone bindings, neither persistence nor output is set here. A
		// caller must then supply them through setPersistence and setOutput before run.
		if (saBinds != null && saBinds.isConfigured(fmt)) {
			this.alg.proc.setPersistence(new StandaloneMduPersistence(saBinds, fmt));
			this.alg.setOutput(new QueueBatcher(qOut, 50));
		}
		pc.addDisposableHandler(this);
	}

	@Override
	public IMdUnifyCore getMatchingCore() {
		return this.alg;
	}

	@Override
	public IQueueInputEndpoint getInQueue() {
		return this.qOut;
	}

	@Override
	public void setPersistence(final IMduPersistence persistence) {
		this.alg.proc.setPersistence(persistence);
	}

	@Override
	public void setOutput(final IRecordReceiver receiver) {
		this.alg.setOutput(receiver);
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Map<String, RuntimeDataType> getRequiredColumns() {
		return Collections.unmodifiableMap(this.requiredColumns);
	}

	@Override
	public Map<String, RuntimeDataType> getPartitionColumns() {
		return Collections.unmodifiableMap(this.partitionColumns);
	}

	@Override
	public Map<String, RuntimeDataType> getMatchColumns() {
		return Collections.unmodifiableMap(this.matchColumns);
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.fmt;
	}

	public void dispose() throws Exception {
		this.alg.dispose();
	}

	public void run() throws Exception {
		// Fails before any input is read. Persistence comes either from the standalone bindings in
		// the constructor or from setPersistence.
		if (!this.alg.proc.isPersistenceSet()) {
			throw new IllegalStateException("Persistence is not set (the standalone mode may not be configured)");
		}
		long total = 0L;
		this.logger.info("reading");
		try {
			IRecord[] batch;
			// A null batch marks the end of input. total counts the records fed, e.g. batches of 3
			// and 2 log "matching 5 input records".
			while ((batch = this.qIn.getBatch()) != null) {
				total += this.alg.processBatch(batch);
			}
			this.logger.info("matching " + total + " input records");
			this.alg.process();
		} finally {
			// Runs whether matching succeeded or threw. If reset or closeOutput throws, the later
			// closes in this block are skipped.
			this.alg.reset();
			this.alg.closeOutput();
			if (this.outProp != null) {
				this.outProp.close();
			}
			this.qIn.close();
			this.logger.info("matching finished");
		}
	}

	@Override
	public boolean useProposals() {
		return this.outProp != null && this.useProposals;
	}

	@Override
	public void disableProposals() {
		this.useProposals = false;
	}

	@Override
	public void output(final IRecord rec) throws Exception {
		this.alg.addRecord(rec);
	}

	@Override
	public void outputProposal(final long id, final long matchId, final long gid, final long matchGid, final double matchQuality, final String ruleName, final boolean propRule, final boolean constraint)
			throws Exception {
		if (this.outProp != null) {
			this.outProp.addRecord(MdUnifyProposal.createRecord(this.name, id, matchId, gid, matchGid, matchQuality, ruleName, propRule, constraint));
		}
	}

}
