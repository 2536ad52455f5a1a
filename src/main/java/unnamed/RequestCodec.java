package unnamed;

import java.io.IOException;

/**
 * Per-request operations for writing a request and then reading its response headers, body and
 * trailers.
 */
public interface RequestCodec {
  Sink createSink(Request request, long contentLength);

  void writeRequestHeaders(Request request) throws IOException;

  ResponseBody openRequestBody(Response response);

  void flushRequest();

  ResponseHeaders readResponseHeaders(boolean expectContinue);

  long contentLength(Response response);

  boolean isConnected();

  Headers trailers();

  Connection connection();

  void finishRequest();

  void cancel();
}
