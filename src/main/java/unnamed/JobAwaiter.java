package unnamed;

import kotlin.Unit;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

/**
 * The suspend lambda that waits for job to complete. The instance made with a null completion
 * is the template; apply runs a fresh frame for the completion it is given.
 */
public final class JobAwaiter extends IndexedContinuation implements Transformer {
    public final TaskHandle job;
    public int label;

    public JobAwaiter(TaskHandle job, Connector completion) {
        super(1, completion);
        this.job = job;
    }

    @Override
    public Connector create(Connector completion, Object value) {
        return new JobAwaiter(this.job, completion);
    }

    @Override
    public Object apply(Object completion) {
        return ((JobAwaiter) create((Connector) completion, null)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public Object invokeSuspend(Object result) {
        switch (this.label) {
            case 0: {
                ResultHelper.throwOnFailure(result);
                this.label = 1;
                Object outcome = this.job.await(this);
                if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return outcome;
                }
                return Unit.INSTANCE;
            }
            case 1:
                ResultHelper.throwOnFailure(result);
                return Unit.INSTANCE;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
    }
}
