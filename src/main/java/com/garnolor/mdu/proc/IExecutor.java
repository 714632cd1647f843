/*
 * Accepts tasks that may throw checked exceptions, and offers waitFor.
 */
package com.garnolor.mdu.proc;

public interface IExecutor {

	void execute(IRun run) throws Exception;

	void waitFor() throws Exception;

	public static interface IRun {
		void run() throws Exception;
	}
}
