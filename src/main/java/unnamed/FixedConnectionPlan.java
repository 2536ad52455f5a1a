package unnamed;

/**
 * An exchange that has already run and only returns a fixed response. Retry, cancel or any request
 * lookup throws IllegalStateException.
 */
public final class FixedConnectionPlan implements Exchange {

  public final Response response;

  public FixedConnectionPlan(Response response) {
    this.response = response;
  }

  @Override
  public Exchange clone() {
    throw new IllegalStateException("unexpected retry");
  }

  @Override
  public ConnectResult request() {
    throw new IllegalStateException("already connected");
  }

  @Override
  public void cancel() {
    throw new IllegalStateException("unexpected cancel");
  }

  @Override
  public Response response() {
    return response;
  }

  @Override
  public boolean isExecuted() {
    return true;
  }

  @Override
  public ConnectResult originalRequest() {
    throw new IllegalStateException("already connected");
  }
}
