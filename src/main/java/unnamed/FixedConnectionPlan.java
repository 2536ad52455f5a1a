package unnamed;

/**
 * A plan whose connection is already made; it only hands that connection on. Retry, cancel or a
 * connect step throws IllegalStateException.
 */
public final class FixedConnectionPlan implements Call {

  public final Response response;

  public FixedConnectionPlan(Response response) {
    this.response = response;
  }

  @Override
  public Call next() {
    throw new IllegalStateException("unexpected retry");
  }

  @Override
  public ConnectResult begin() {
    throw new IllegalStateException("already connected");
  }

  @Override
  public void cancel() {
    throw new IllegalStateException("unexpected cancel");
  }

  @Override
  public Response handle() {
    return response;
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public ConnectResult complete() {
    throw new IllegalStateException("already connected");
  }
}
