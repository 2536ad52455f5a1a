/*
 * Iterates over a BufferedChannel by receiving one element per hasNext2 call and handing it out
 * through next. hasNext2 reserves a receive index from an atomic counter, finds the matching
 * ChannelSegment and tries to take that cell. When the cell has nothing yet, it registers this
 * iterator as the cell's waiter and suspends on a cancellable continuation kept in currentHandler.
 * The state field carries the element or the CLOSED marker from hasNext2 to next, so every next
 * call must follow a hasNext2 call.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class ChannelIterator implements IndexedConsumer {
   /**
    * The continuation of a hasNext2 call that is waiting for an element. It is set just before the
    * iterator registers as a waiter and cleared once that continuation is resumed.
    */
   public CancellableCont currentHandler;
   public final BufferedChannel channel;
   /**
    * Holds UNINITIALIZED until hasNext2 runs, then either the received element or CLOSED. next
    * resets it to UNINITIALIZED, so each element is handed out once.
    */
   public Object state;

   public ChannelIterator(BufferedChannel channel) {
      this.channel = channel;
      this.state = ChannelConstants.UNINITIALIZED;
   }

   @Override
   public final void accept(Node segment, int index) {
      CancellableCont handler = this.currentHandler;
      if (handler != null) {
         handler.accept(segment, index);
      }
   }

   /**
    * Returns a Boolean directly when the answer is known. After suspending, it returns the
    * cancellable continuation's result instead.
    */
   public final Object hasNext2(AbstractChildJob continuation) {
      try {
         Object current = this.state;
         TaggedText uninitialized = ChannelConstants.UNINITIALIZED;
         boolean hasElement = true;
         // A receive is attempted only when no element is held. If a previous hasNext2 already
         // stored one, the method answers true without taking another cell.
         if (current == uninitialized || current == ChannelConstants.CLOSED) {
            AtomicReferenceFieldUpdater receiveSegment = BufferedChannel.RECEIVE_SEGMENT;
            BufferedChannel channel = this.channel;
            ChannelSegment segment = (ChannelSegment) receiveSegment.get(channel);
            while (true) {
               // The closed check comes before an index is reserved. A closed channel therefore
               // yields false, or rethrows the channel's close cause, without touching any cell.
               if (channel.isClosedFor(BufferedChannel.RECEIVERS.get(channel), true)) {
                  this.state = ChannelConstants.CLOSED;
                  Throwable cause = channel.getCloseCause();
                  if (cause != null) {
                     throw cause;
                  }
                  hasElement = false;
                  break;
               }
               // getAndIncrement gives each receive its own cell. The index splits into segment id
               // and cell position: with a segment size of 32, index 70 is cell 6 of segment 2.
               long index = BufferedChannel.RECEIVE_INDEX.getAndIncrement(channel);
               long segmentSize = ChannelConstants.SEGMENT_SIZE;
               long segmentId = index / segmentSize;
               int cellIndex = (int) (index % segmentSize);
               ChannelSegment cellSegment;
               if (segment.id != segmentId) {
                  // A null result from findSegment means no usable segment holds this index. The
                  // loop then reserves a fresh index rather than waiting on this one.
                  cellSegment = channel.findSegment(segmentId, segment);
                  if (cellSegment == null) {
                     continue;
                  }
               } else {
                  cellSegment = segment;
               }
               // With no waiter, the cell yields an element or one of the SUSPENDED, RESTART or
               // FAILED markers, and each is handled below.
               Object cell = channel.updateCellReceive(cellSegment, cellIndex, index, null);
               TaggedText suspended = ChannelConstants.SUSPENDED;
               if (cell != suspended) {
                  TaggedText restart = ChannelConstants.RESTART;
                  if (cell == restart) {
                     // The previous-segment link is cleaned only when a sender has already claimed
                     // this index.
                     if (index < channel.getSendersCounter()) {
                        cellSegment.cleanPrev();
                     }
                     // Restarting continues the search from the segment that was just reached, not
                     // from the original one.
                     segment = cellSegment;
                     continue;
                  }
                  if (cell == ChannelConstants.FAILED) {
                     // Nothing to receive yet: suspend until a sender fills a cell or the channel closes
                     CancellableCont cont = ContinuationHelpers.cancellableContinuationOf(TranslationRouteUtils.interceptFrame(continuation));
                     suspend: {
                        try {
                           // The handler is stored before this iterator is offered as the waiter.
                           // A sender that fills the cell at once then finds the continuation to
                           // resume.
                           this.currentHandler = cont;
                           // Passing this as the waiter lets the cell keep the iterator and reach
                           // it later through accept.
                           Object retried = channel.updateCellReceive(cellSegment, cellIndex, index, this);
                           if (retried == suspended) {
                              // The cell now holds this iterator, so its location is handed to the
                              // continuation and the call stays suspended.
                              accept(cellSegment, cellIndex);
                           } else {
                              if (retried == restart) {
                                 if (index < channel.getSendersCounter()) {
                                    cellSegment.cleanPrev();
                                 }
                                 // Repeats the receive loop with this iterator as the waiter.
                                 // Outcomes are delivered by resuming the continuation rather than
                                 // by returning.
                                 ChannelSegment retrySegment = (ChannelSegment) BufferedChannel.RECEIVE_SEGMENT.get(channel);
                                 while (true) {
                                    if (channel.isClosedFor(BufferedChannel.RECEIVERS.get(channel), true)) {
                                       CancellableCont handler = this.currentHandler;
                                       // getClass fails fast with a NullPointerException if the
                                       // handler has already been cleared.
                                       handler.getClass();
                                       this.currentHandler = null;
                                       this.state = ChannelConstants.CLOSED;
                                       Throwable cause = channel.getCloseCause();
                                       if (cause == null) {
                                          // A closed channel with no cause resumes the waiting
                                          // call with false.
                                          handler.resumeWith(Boolean.FALSE);
                                          break suspend;
                                       }
                                       // A close cause resumes the call with a Failure, so the
                                       // waiting caller sees the exception.
                                       handler.resumeWith(new Failure(cause));
                                       break suspend;
                                    }
                                    long retryIndex = BufferedChannel.RECEIVE_INDEX.getAndIncrement(channel);
                                    long retrySegmentSize = ChannelConstants.SEGMENT_SIZE;
                                    long retrySegmentId = retryIndex / retrySegmentSize;
                                    int retryCellIndex = (int) (retryIndex % retrySegmentSize);
                                    ChannelSegment retryCellSegment;
                                    if (retrySegment.id != retrySegmentId) {
                                       retryCellSegment = channel.findSegment(retrySegmentId, retrySegment);
                                       if (retryCellSegment == null) {
                                          continue;
                                       }
                                    } else {
                                       retryCellSegment = retrySegment;
                                    }
                                    Object retryCell = channel.updateCellReceive(retryCellSegment, retryCellIndex, retryIndex, this);
                                    if (retryCell == ChannelConstants.SUSPENDED) {
                                       accept(retryCellSegment, retryCellIndex);
                                       break suspend;
                                    }
                                    if (retryCell == ChannelConstants.RESTART) {
                                       if (retryIndex < channel.getSendersCounter()) {
                                          retryCellSegment.cleanPrev();
                                       }
                                       retrySegment = retryCellSegment;
                                       continue;
                                    }
                                    if (retryCell == ChannelConstants.FAILED) {
                                       // FAILED is not expected once a waiter is supplied, so
                                       // getting it stops the loop with an exception.
                                       throw new IllegalStateException("unexpected");
                                    }
                                    retryCellSegment.cleanPrev();
                                    this.state = retryCell;
                                    this.currentHandler = null;
                                    break;
                                 }
                              } else {
                                 cellSegment.cleanPrev();
                                 this.state = retried;
                                 this.currentHandler = null;
                              }
                              // Reached after an element is stored in state, either directly or
                              // from the retry loop, and resumes the waiting call with true.
                              cont.resume(Boolean.TRUE, null);
                           }
                        } catch (Throwable e) {
                           // Any throwable cancels the continuation before it propagates, so it is
                           // not left pending.
                           cont.cancel();
                           throw e;
                        }
                     }
                     // Returns either a value the continuation was already resumed with or its
                     // suspension result.
                     return cont.getResult();
                  }
                  cellSegment.cleanPrev();
                  this.state = cell;
                  break;
               }
               RequestHandler2.failIllegalState("unreachable");
               return null;
            }
         }
         // Reached when the state already held an element on entry.
         return hasElement;
      } catch (Throwable thrown) {
         // Rethrows the original throwable unchanged, checked exceptions included, without
         // wrapping it.
         throw rethrow(thrown);
      }
   }

   /**
    * Returns the element that hasNext2 stored and resets the state. If the stored value is CLOSED,
    * it throws the channel's receive exception instead.
    */
   public final Object next() {
      try {
         Object current = this.state;
         TaggedText uninitialized = ChannelConstants.UNINITIALIZED;
         if (current != uninitialized) {
            this.state = uninitialized;
            if (current == ChannelConstants.CLOSED) {
               Throwable cause = this.channel.getReceiveException();
               throw cause;
            }
            return current;
         }
         // Calling next without a preceding hasNext2 finds UNINITIALIZED and fails here.
         RequestHandler2.failIllegalState("`hasNext()` has not been invoked");
         return null;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * The unchecked cast to T lets a checked throwable escape without being declared. The
    * RuntimeException return type lets callers write "throw rethrow(...)".
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
