/*
 * Base source whose nextInt draws the next int from the Random supplied by the subclass.
 */
package app.random;

import java.util.Random;

public abstract class AbstractRandom extends RandomSource {
    @Override
    public int nextInt() {
        return random().nextInt();
    }

    public abstract Random random();
}
