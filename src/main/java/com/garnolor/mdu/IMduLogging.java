package com.garnolor.mdu;

public interface IMduLogging {
    void log(String message);

    void log(String message, long count);

    void dbg(String message);

    void dbg(String message, long count);

    /**
     * Time source in nanoseconds, used to time processing steps.
     */
    long nano();

    IMduLogging createSublogging(String tag);

}
