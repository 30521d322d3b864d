/*
 * Gives AbstractRandom a per-thread Random held in RandomStorage, so each calling thread draws
 * from its own generator.
 */
package app.random;

import java.util.Random;

import n7.i_2;

public final class DefaultRandom extends AbstractRandom {
    private final RandomStorage storage = new RandomStorage();

    @Override
    public java.util.Random random() {
        Object obj = storage.get();
        i_2.e(obj, "implStorage.get()");
        return (Random) obj;
    }
}
