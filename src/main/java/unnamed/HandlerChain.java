package unnamed;

/** One link of a handler chain: its handler and the rest of the chain (null at the end). */
public final class HandlerChain {
    public final Object handler;
    public final HandlerChain next;

    public HandlerChain(Object handler, HandlerChain next) {
        this.handler = handler;
        this.next = next;
    }
}
