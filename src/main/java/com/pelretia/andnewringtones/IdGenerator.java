package com.pelretia.andnewringtones;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new request code on every call, so that no two PendingIntents share their extras. */
final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int nextId() {
        return next.getAndIncrement();
    }
}
