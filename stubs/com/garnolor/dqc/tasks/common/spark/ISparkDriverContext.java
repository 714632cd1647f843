// Stand-in for the platform's ISparkDriverContext: the driver's set-up hooks.
package com.garnolor.dqc.tasks.common.spark;

public interface ISparkDriverContext {
    /** Names the types the driver passes between stages (for their serialization). */
    void registerClasses(Class<?>... classes);
}
