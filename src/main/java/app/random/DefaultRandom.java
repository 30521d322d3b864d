/*
 * Gives AbstractRandom a per-thread Random held in RandomStorage, so each calling thread draws
 * from its own generator.
 */
package app.random;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

public final class DefaultRandom extends AbstractRandom {
    private final RandomStorage storage = new RandomStorage();

    @Override
    public Random random() {
        Random random = storage.get();
        Intrinsics.checkNotNullExpressionValue(random, "implStorage.get()");
        return random;
    }
}
