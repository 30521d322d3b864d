/*
 * Abstract int source with a shared Default instance that forwards every nextInt call to
 * platformSource, which is chosen once when the class loads.
 */
package app.random;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class RandomSource {
    public static final DefaultSource Default = new DefaultSource(null);
    private static final RandomSource platformSource = h7.b_2.a.b();

    public static final RandomSource getPlatformSource() {
        return platformSource;
    }

    public abstract int nextInt();

    public static final class DefaultSource extends RandomSource implements Serializable {
        private DefaultSource() {
        }

        /**
         * The argument is ignored; this constructor only calls the private one.
         */
        public DefaultSource(DefaultConstructorMarker constructorMarker) {
            this();
        }

        @Override
        public int nextInt() {
            return RandomSource.getPlatformSource().nextInt();
        }
    }
}
