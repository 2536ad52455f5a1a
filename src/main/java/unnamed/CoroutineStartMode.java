/*
 * Four coroutine start modes, and their declaration order fixes their ordinals.
 */
package unnamed;

// 协程启动模式枚举。
public enum CoroutineStartMode {
    DEFAULT,
    LAZY,
    ATOMIC,
    UNDISPATCHED;
}
