/*
 * One API request run against a MembershipApiClient, giving an ApiResult or throwing.
 */
package unnamed;

import org.json.JSONException;

public interface RequestHandler {
    ApiResult handle(MembershipApiClient api) throws JSONException, MembershipException;
}
