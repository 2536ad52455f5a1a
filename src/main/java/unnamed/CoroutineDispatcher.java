/*
 * Base class for dispatchers that run coroutine blocks. The dispatcher is also a context element
 * under ByteStrings.dispatcherKey. get and minusKey also accept a ChainedWrapper key: when the
 * wrapper or its delegate is this element's key, the wrapper's function is applied to this
 * dispatcher, and a non-null result counts as a match. limitedParallelism2 checks the count and
 * then wraps this dispatcher in a LimitedDispatcher.
 */
package unnamed;

public abstract class CoroutineDispatcher extends AbstractContextElement implements CoroutineContextElement {
   /**
    * Wrapper key built over the dispatcher key with MappingFunction(1), which get and minusKey
    * below accept.
    */
   public static final ChainedWrapper key = new ChainedWrapper(ByteStrings.dispatcherKey, new MappingFunction(1));

   public CoroutineDispatcher() {
      super(ByteStrings.dispatcherKey);
   }

   /**
    * A dispatcher that can run blocks in place overrides this to return false.
    */
   public boolean isDispatchNeeded(CoroutineContext context) {
      return true;
   }

   public CoroutineDispatcher limitedParallelism2(int parallelism) {
      // checkParallelism runs before the wrapper is built, so a rejected count never produces a
      // LimitedDispatcher.
      ResultHelper.checkParallelism(parallelism);
      return new LimitedDispatcher(this, parallelism);
   }

   public abstract void dispatch(CoroutineContext context, Runnable block);

   public void dispatchOrRun(CoroutineContext context, Runnable block) {
      TranslationRouteUtils.dispatchSafely(this, context, block);
   }

   @Override
   public final CoroutineContextElement get(ContextKey contextKey) {
      if (!(contextKey instanceof ChainedWrapper)) {
         if (ByteStrings.dispatcherKey == contextKey) {
            return this;
         }
      } else {
         ChainedWrapper wrapper = (ChainedWrapper)contextKey;
         // A wrapper matches only if it is this element's own key or wraps it; any other wrapper
         // yields null at once.
         if (this.elementKey != (ContextKey)wrapper && wrapper.delegate != this.elementKey) {
            return null;
         }

         // The wrapper's function decides whether this dispatcher answers the key; a null result
         // falls through to return null.
         CoroutineContextElement element = (CoroutineContextElement)wrapper.options.apply(this);
         if (element != null) {
            return element;
         }
      }

      return null;
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + "@" + LiveTranslatorUtils.hexIdentity(this);
   }

   @Override
   public final CoroutineContext minusKey(ContextKey contextKey) {
      // Starts as this context unchanged. It becomes the empty context only when the key matches
      // and, for a wrapper, its function accepts this element.
      CoroutineContext result = this;
      if (!(contextKey instanceof ChainedWrapper)) {
         if (ByteStrings.dispatcherKey == contextKey) {
            result = EmptyContext.INSTANCE;
         }
      } else {
         ChainedWrapper wrapper = (ChainedWrapper)contextKey;
         if (this.elementKey != (ContextKey)wrapper && wrapper.delegate != this.elementKey) {
            return result;
         }

         if ((CoroutineContextElement)wrapper.options.apply(this) != null) {
            result = EmptyContext.INSTANCE;
         }
      }

      return result;
   }
}
