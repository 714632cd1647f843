// Stand-in for the platform's LaunchType: a way a step can be run.
package com.garnolor.dqc.commons.launch;

public enum LaunchType {
    MAP_REDUCE
}
