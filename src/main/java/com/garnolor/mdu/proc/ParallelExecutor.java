/*
 * Submits each run to the ExecutorService and stores any exception it throws in a one-element
 * array that becomes the Future's result. waitFor blocks on every future in submission order,
 * clears the list and then rethrows only the first captured exception.
 */
package com.garnolor.mdu.proc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Paralelní executor.
 */
class ParallelExecutor implements IExecutor {

	/**  Delegate */
	private final ExecutorService executorService;

	/** Runs */
	private final Collection<Future<Exception[]>> runs = new ArrayList<>();

	/**
	 * Konstruktor.
	 * 
	 * @param executorService
	 */
	public ParallelExecutor(ExecutorService executorService) {
		this.executorService = executorService;
	}

	@Override
	public void execute(IRun run) {
		final Exception[] result = new Exception[1];
		Future<Exception[]> f = executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					run.run();
				} catch (Exception e) {
					result[0] = e;
				}
			}
		}, result);
		
		runs.add(f);
	}

	@Override
	public void waitFor() throws Exception {
		Exception out = null;
		for (Future<Exception[]> r : runs) {
			Exception[] t = r.get();
			if (out==null) out = t[0];
		}
		runs.clear();
		if (out!=null) throw out;
	}

}
