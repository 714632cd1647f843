package com.garnolor.mdu;

public interface IMduLogging {
    void log(String message);

    void log(String message, long nanos);

    void dbg(String message);

    void dbg(String message, long nanos);

    /**
     * Time source for the nanos argument taken by log and dbg.
     */
    long nano();

    IMduLogging createSublogging(String tag);

}
