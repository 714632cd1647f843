/*
 * Routes IMduLogging calls to an ILogger. log goes to info and dbg to debug, with a count appended
 * as "text: n". Sublogging wraps a sub-logger of the same logger.
 */
package com.garnolor.mdu.proc;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.mdu.IMduLogging;

/**
 * Default MDU processing logging
 */
class MduLogging implements IMduLogging {

	private final ILogger logger;

	protected MduLogging(ILogger logger) {
		this.logger = logger;
	}

	@Override
	public void log(String txt) {
		logger.info(txt);
	}
	@Override
	public void log(String txt, long count) {
		logger.info(txt+": "+count);
	}

	@Override
	public void dbg(String txt) {
		logger.debug(txt);
	}
	@Override
	public void dbg(String txt, long count) {
		logger.debug(txt+": "+count);
	}

	@Override
	public IMduLogging createSublogging(String name) {
		return new MduLogging(logger.createSubLogger(name));
	}
	
	@Override
	public long nano() {
		return System.nanoTime();
	}
}
