// Stand-in for the platform's StringDistanceFunctions: string distances from commons-text.
package com.garnolor.dqc.commons.util;

import org.apache.commons.text.similarity.DamerauLevenshteinDistance;
import org.apache.commons.text.similarity.JaroWinklerSimilarity;
import org.apache.commons.text.similarity.LevenshteinDistance;

/** A null string counts as empty. The bounded forms answer -1 past max. */
public final class StringDistanceFunctions {
    private static final DamerauLevenshteinDistance DAMERAU = new DamerauLevenshteinDistance();
    private static final JaroWinklerSimilarity JARO_WINKLER = new JaroWinklerSimilarity();

    private StringDistanceFunctions() {
    }

    public static int editDistance(String x, String y) {
        return DAMERAU.apply(nn(x), nn(y));
    }

    public static int editDistance(String x, String y, int max) {
        return new DamerauLevenshteinDistance(max).apply(nn(x), nn(y));
    }

    public static int levenshtein(String x, String y) {
        return LevenshteinDistance.getDefaultInstance().apply(nn(x), nn(y));
    }

    public static int levenshtein(String x, String y, int max) {
        return new LevenshteinDistance(max).apply(nn(x), nn(y));
    }

    /** Positions that differ plus the length difference. */
    public static int hamming(String x, String y) {
        x = nn(x);
        y = nn(y);
        int n = Math.min(x.length(), y.length());
        int d = Math.abs(x.length() - y.length());
        for (int i = 0; i < n; i++) {
            if (x.charAt(i) != y.charAt(i)) {
                d++;
            }
        }
        return d;
    }

    /**
     * Jaro-Winkler similarity from 0 to 1. JaroWinklerSimilarity has its boost threshold (0.7)
     * and prefix length (4) built in, so other values throw IllegalArgumentException.
     */
    public static double jaroWinklerProximity(String x, String y, double boostThreshold, int prefix) {
        if (boostThreshold != 0.7d || prefix != 4) {
            throw new IllegalArgumentException("only boost threshold 0.7 and prefix 4 are supported");
        }
        return JARO_WINKLER.apply(nn(x), nn(y));
    }

    private static String nn(String s) {
        return s == null ? "" : s;
    }
}
