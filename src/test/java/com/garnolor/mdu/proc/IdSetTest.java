package com.garnolor.mdu.proc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IdSetTest {

    private static final int N = 40_000;

    @Test
    void holdsIdsPastTheInMemoryLimitAndCountsEachOnce() throws Exception {
        IdSet ids = new IdSet(null);
        for (long id = 0; id < N; id++) {
            assertTrue(ids.set(id * 3), "new id " + id * 3);
            // Repeats are refused in memory and, past the limit, by the index; the last id held
            // in memory is repeated once the limit is reached.
            assertFalse(ids.set(id * 3), "repeated id " + id * 3);
        }
        for (long id = 0; id < 3 * N; id++) {
            assertEquals(id % 3 == 0, ids.contains(id), "id " + id);
        }
        ids.reset();
        assertFalse(ids.contains(3 * (N - 1)));
        assertTrue(ids.set(3 * (N - 1)));
        ids.close();
    }
}
