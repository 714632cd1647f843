/*
 * Calls the standard match functions directly through their runtimes. The third argument is the
 * limit: -1 means none, and a distance above the limit returns -1. As these asserts show, equality
 * and Jaro-Winkler return the same value whatever limit is passed.
 */
package com.garnolor.mdu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StandardMatchFunctionTest {

    private static double eval(IMatchFunction f, Object x, Object y, int max) {
        // Each runtime is built for the function's own argument type.
        return f.createRuntime(f.argType(), null).evaluate(x, y, max);
    }

    @Test
    void equalityGivesZeroOrMinusOneAndIgnoresTheLimit() {
        assertEquals(0, eval(StandardMatchFunction.EQUALITY, "ab", "ab", -1));
        assertEquals(0, eval(StandardMatchFunction.EQUALITY, null, null, 0));
        assertEquals(-1, eval(StandardMatchFunction.EQUALITY, "ab", "ba", 5));
        // The string "1" and the integer 1 count as unequal, so no conversion happens between
        // them.
        assertEquals(-1, eval(StandardMatchFunction.EQUALITY, "1", 1, -1));
    }

    @Test
    void editDistanceCountsATranspositionOnce() {
        // Swapping the adjacent c and d counts as one edit. A limit equal to the distance still
        // passes, for example 3 against 3, while one below it gives -1.
        assertEquals(1, eval(StandardMatchFunction.EDISTANCE, "abcd", "abdc", -1));
        assertEquals(3, eval(StandardMatchFunction.EDISTANCE, "kitten", "sitting", -1));
        assertEquals(1, eval(StandardMatchFunction.EDISTANCE, "abcd", "abdc", 1));
        assertEquals(3, eval(StandardMatchFunction.EDISTANCE, "kitten", "sitting", 3));
        assertEquals(-1, eval(StandardMatchFunction.EDISTANCE, "kitten", "sitting", 2));
        assertEquals(-1, eval(StandardMatchFunction.EDISTANCE, "abcd", "abdc", 0));
    }

    @Test
    void levenshteinCountsATranspositionTwice() {
        // The same swap costs two substitutions here, so a limit of 1 rejects it.
        assertEquals(2, eval(StandardMatchFunction.LEVENSHTEIN, "abcd", "abdc", -1));
        assertEquals(3, eval(StandardMatchFunction.LEVENSHTEIN, "kitten", "sitting", -1));
        assertEquals(2, eval(StandardMatchFunction.LEVENSHTEIN, "abcd", "abdc", 2));
        assertEquals(-1, eval(StandardMatchFunction.LEVENSHTEIN, "abcd", "abdc", 1));
        assertEquals(-1, eval(StandardMatchFunction.LEVENSHTEIN, "kitten", "sitting", 2));
    }

    @Test
    void hammingCountsDifferingPositionsAndTheLengthDifference() {
        // karolin and kathrin differ at three positions. abc and abcde add 2 for the length
        // difference, and abc against xbcde gives 1 + 2 = 3, which fits a limit of 3.
        assertEquals(3, eval(StandardMatchFunction.HAMMING, "karolin", "kathrin", -1));
        assertEquals(2, eval(StandardMatchFunction.HAMMING, "abc", "abcde", -1));
        assertEquals(3, eval(StandardMatchFunction.HAMMING, "abc", "xbcde", 3));
        assertEquals(-1, eval(StandardMatchFunction.HAMMING, "karolin", "kathrin", 2));
    }

    @Test
    void jaroWinklerGivesOneMinusProximityAndIgnoresTheLimit() {
        assertEquals(0, eval(StandardMatchFunction.JAROWINKLER, "martha", "martha", -1));
        // Jaro 0.944, common prefix "mar": 0.944 + 3 * 0.1 * 0.056 = 0.961.
        assertEquals(1 - 0.961, eval(StandardMatchFunction.JAROWINKLER, "martha", "marhta", -1), 1e-3);
        assertEquals(1 - 0.961, eval(StandardMatchFunction.JAROWINKLER, "martha", "marhta", 0), 1e-3);
        // Strings with no characters in common have proximity 0, so the result is 1.
        assertEquals(1, eval(StandardMatchFunction.JAROWINKLER, "abc", "xyz", 1));
    }
}
