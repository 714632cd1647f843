// Stand-in for the platform's StepConfigUtil: property path helpers.
package com.garnolor.dqc.model.elements.steps;

public final class StepConfigUtil {
    private StepConfigUtil() {
    }

    /** Splits a path such as {@code /matchFunctions/0/expression} on '/', without the empty first part. */
    public static String[] splitPath(String path) {
        return (path.startsWith("/") ? path.substring(1) : path).split("/");
    }
}
