/*
 * Checks union-find over long indexes: long chains of unions, roots that stay the same after path
 * compression, ties broken toward the lower index, and reset.
 */
package com.garnolor.mdu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MduUnionFindTest {

    private static final int N = 5000;

    @Test
    void joinsAcrossThousandsOfIndexesAndKeepsRootsAfterCompression() throws Exception {
        MduUnionFind uf = new MduUnionFind(1L << 24, null);
        // Seven components: i joins i - 7, in an order that builds deep trees.
        for (int i = N - 1; i >= 7; i--) {
            // Joining from the top down makes each of the seven chains about 700 links long before
            // any lookup.
            uf.union(i, i - 7);
        }
        long[] roots = new long[N];
        for (int i = 0; i < N; i++) {
            roots[i] = uf.getRoot(i);
            // Each index shares the root of its class mod 7; for example 4901 shares the root of
            // 1.
            assertEquals(roots[i % 7], roots[i], "index " + i);
        }
        for (int c = 0; c < 7; c++) {
            assertEquals(c, roots[c] % 7, "the root is a member of its component");
        }
        // The lookups above compressed the paths; every root stays where it was.
        for (int i = N - 1; i >= 0; i--) {
            // A second pass in reverse order walks the paths the first pass already shortened.
            assertEquals(roots[i], uf.getRoot(i));
        }
        // 4900 ≡ 0 and 4901 ≡ 1 mod 7, so joining 0 and 1 puts them under one root.
        uf.union(0, 1);
        assertEquals(uf.getRoot(4900), uf.getRoot(4901));
        uf.close();
    }

    @Test
    void equalRanksMakeTheLowerIndexTheRootInEitherArgumentOrder() throws Exception {
        MduUnionFind uf = new MduUnionFind(1L << 24, null);
        // Both pairs start as single elements of equal rank, so 4 and 2 become the roots as the
        // lower indexes.
        uf.union(9, 4);
        uf.union(2, 1L << 40);
        assertEquals(4, uf.getRoot(9));
        assertEquals(2, uf.getRoot(1L << 40));
        // Joining the two components makes 2 the root, since 2 is lower than 4.
        uf.union(1L << 40, 9);
        assertEquals(2, uf.getRoot(4));
        uf.reset();
        // After reset every index is its own root again.
        assertEquals(9, uf.getRoot(9));
    }
}
