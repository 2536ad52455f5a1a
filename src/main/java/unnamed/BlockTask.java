package unnamed;

import kotlin.jvm.functions.Function0;

/**
 * Runs a Kotlin block as an executor task; kind tells the caller's use apart.
 */
public final class BlockTask implements Runnable {
    public final int kind;
    public final Function0<?> block;

    public BlockTask(int kind, Function0<?> block) {
        this.kind = kind;
        this.block = block;
    }

    @Override
    public void run() {
        this.block.invoke();
    }
}
