/*
 * Abstract AppBootstrap subclass that exposes a default mode constant of zero.
 */
package unnamed;

public abstract class BaseConfig extends AppBootstrap {
    public static final int defaultMode = 0;
}
