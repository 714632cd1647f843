/*
 * Runs each task at once on the caller's thread, so waitFor has nothing to wait for.
 */
package com.garnolor.mdu.proc;

class SimpleExecutor implements IExecutor {

	@Override
	public void execute(IRun run) throws Exception {
		run.run();
	}

	@Override
	public void waitFor() throws Exception {
	}
}
