/*
 * Immutable holder for a plan, an optional next plan and an optional throwable, compared field by
 * field. The two-argument-plus-mask constructor always leaves nextPlan null; for example, n = 6
 * (0b110) has 0x4 set and drops the throwable, while n = 3 keeps it. equals compares each field
 * through Preconditions.areEqual, and hashCode folds the fields with multiplier 31, counting a
 * null nextPlan or throwable as 0.
 */
package unnamed;

public final class ConnectResult
{
    public final Call plan;
    public final Call nextPlan;
    public final Throwable throwable;
    
    public ConnectResult( final Call plan, final Call nextPlan, final Throwable throwable ) {
        this.plan = plan;
        this.nextPlan = nextPlan;
        this.throwable = throwable;
    }
    
    // Bit 4 of the mask leaves the throwable out
    public ConnectResult( final Call call, final Throwable throwable, final int n ) {
        this(call, null, ((( n & 0x4) != 0) ? null : throwable));
    }
    
    @Override
    public final boolean equals( final Object o ) {
        if ( this == o ) {
            return true;
        }
        if ( !( o instanceof ConnectResult) ) {
            return false;
        }
        final ConnectResult connectResult = (ConnectResult)o;
        return Preconditions.areEqual(this.plan, connectResult.plan) && Preconditions.areEqual(this.nextPlan, connectResult.nextPlan) && Preconditions.areEqual(this.throwable, connectResult.throwable);
    }
    
    @Override
    public final int hashCode() {
        return ((this.plan.hashCode() * 31 + ( (this.nextPlan == null) ? 0 : this.nextPlan.hashCode() )) * 31 + ( (this.throwable == null) ? 0 : this.throwable.hashCode() ));
    }
    
    @Override
    public final String toString() {
        return "ConnectResult(plan=" + this.plan + ", nextPlan=" + this.nextPlan + ", throwable=" + this.throwable + ")";
    }
}
