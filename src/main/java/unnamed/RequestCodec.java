/*
 * Declares the calls a codec offers for writing a request's headers and body, reading response
 * headers, length, body and trailers, and finishing or cancelling the exchange.
 */
package unnamed;

import java.io.IOException;

public interface RequestCodec {
  Sink createSink(HttpRequest request, long contentLength);

  void writeRequestHeaders(HttpRequest request) throws IOException;

  ByteSource openRequestBody(HttpResponse response) throws IOException;

  void flushRequest();

  ResponseBuilder readResponseHeaders(boolean expectContinue) throws IOException;

  long contentLength(HttpResponse response) throws IOException;

  boolean isConnected();

  Trailers trailers();

  ConnectionHandle connection();

  void finishRequest();

  void cancel();
}
