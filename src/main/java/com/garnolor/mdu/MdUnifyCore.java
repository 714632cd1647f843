/*
 * Adapts a matching processor to the step's record interface. Batches and single records are
 * forwarded to the MduProcessor built in the constructor. Records the processor emits come back
 * through addRecord and go to a receiver that is set later. setOutput must be called before
 * addRecord or closeOutput, because the receiver field starts unset. process runs the matching
 * once all input has been fed, and reset and dispose are passed straight to the processor.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.IRecordReceiver;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.mdu.proc.MduProcessor;

public class MdUnifyCore implements IMdUnifyCore {
	protected final IMduProcessor proc;
	private final IRecordFormat fmt;
	private IRecordReceiver output;

	public MdUnifyCore(final IMduModel model, final IProcessContext pc, final ILogger logger, final IRecordFormat fmt, final IAlgorithmContext ac, final MdUnifyInstance out) throws Exception {
		// The owning instance is handed to the processor as its output. That instance's output
		// method forwards each record to addRecord here.
		this.proc = new MduProcessor(model, fmt, out, ac.getPerformanceSettings(), pc, logger);
		this.fmt = fmt;
	}

	@Override
	public int processBatch(final IRecord[] batch) throws Exception {
		for (final IRecord rec : batch) {
			processRecord(rec);
		}
		return batch.length;
	}

	public void processRecord(final IRecord rec) throws Exception {
		this.proc.processRecord(rec);
	}

	@Override
	public void process() throws Exception {
		this.proc.process();
	}

	public void dispose() throws Exception {
		this.proc.dispose();
	}

	public void setPersistence(final IMduPersistence persistence) {
		this.proc.setPersistence(persistence);
	}

	@Override
	public void setOutput(final IRecordReceiver output) {
		this.output = output;
	}

	@Override
	public void reset() throws Exception {
		this.proc.reset();
	}

	@Override
	public IRecordFormat getFormat() {
		return this.fmt;
	}

	public void addRecord(final IRecord rec) throws Exception {
		this.output.submitRecord(rec);
	}

	public void closeOutput() throws Exception {
		this.output.finish();
	}

}
