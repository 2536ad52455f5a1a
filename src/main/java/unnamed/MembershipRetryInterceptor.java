/*
 * Interceptor that passes each request down the chain and adjusts the response by status code
 * before the caller sees it.
 */
package unnamed;

public final class MembershipRetryInterceptor implements CallFactory {
    @Override public final HttpResponse newCall(Request chain) {
        HttpResponse response = chain.proceed(chain.request);
        // 421 fails the request; 503 is passed on without its Retry-After header.
        if (response.code == 421) {
            // The response is closed before the error is raised because it is never returned.
            response.close();
            RequestHandler2.throwProtocolError("MEMBERSHIP_REQUEST_FAILED");
            return null;
        } else if (response.code != 503) { return response; }
        ResponseBuilder builder = response.newBuilder();
        builder.headers.removeKey("Retry-After");
        return builder.build();
    }
}
