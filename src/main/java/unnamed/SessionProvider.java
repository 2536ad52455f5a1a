package unnamed;

/**
 * 为需要暴露其所属 {@code unnamed.CoroutineContext} 的类实现。
 */
public interface SessionProvider {
    /**
     * 返回本对象绑定的 {@code unnamed.CoroutineContext}。
     */
    CoroutineContext getSession();
}
