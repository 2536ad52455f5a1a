/*
 * Background job for a SessionService, in one of two kinds chosen by the constructor. Kind 0 logs
 * in with a password through a new MembershipApiClient, and kind 1 runs a RequestHandler against a
 * given client. Either way the result or the exception is posted as a follow-up task to the
 * service's main handler, so the outcome is handled on the main thread. The three Object fields
 * hold different types for each kind and are cast back in run.
 */
package unnamed;

import android.os.Handler;

import com.dorneto.livetranslator.SessionService;

public final class SessionTask implements Runnable {
  public final Object first;
  public final Object second;
  public final Object third;
  public final SessionService service;
  public final long sessionId;
  public final String text;
  public final int kind;

  public SessionTask(
      SessionService service,
      long sessionId,
      String text,
      RequestHandler operation,
      MembershipApiClient client,
      ServiceResultCallback callback) {
    // In kind 1, first, second and third hold the operation, the client and the callback, and text
    // holds the session version.
    this.kind = 1;
    this.service = service;
    this.sessionId = sessionId;
    this.text = text;
    this.first = operation;
    this.second = client;
    this.third = callback;
  }

  public SessionTask(
      SessionService service,
      String text,
      String account,
      String credential,
      String keepAlive,
      long sessionId) {
    // In kind 0, first, second and third hold the account, the credential and the keep-alive
    // value, and text becomes the new client's session token.
    this.kind = 0;
    this.service = service;
    this.text = text;
    this.first = account;
    this.second = credential;
    this.third = keepAlive;
    this.sessionId = sessionId;
  }

  @Override
  public void run() {
    int currentKind = this.kind;
    Object callback = this.third;
    Object dependency = this.second;
    Object action = this.first;
    switch (currentKind) {
      case 0:
        {
          String sessionToken = this.text;
          String account = (String) action;
          String credential = (String) dependency;
          String keepAlive = (String) callback;
          long id = this.sessionId;
          SessionService parent = this.service;
          Handler uiHandler = parent.mainHandler;
          try {
            ApiResult result =
                new MembershipApiClient(sessionToken, "").loginWithPassword(account.trim(), credential, keepAlive);
            uiHandler.post(new SessionTask5((Object) parent, id, sessionToken, result, 6));
          } catch (Exception error) {
            // Any exception, including one thrown while building the client, is posted to the main
            // thread instead of being rethrown on this thread.
            uiHandler.post(new TaskRunnable2(parent, id, error, 5));
          }
          break;
        }
      default:
        {
          RequestHandler operation = (RequestHandler) action;
          MembershipApiClient client = (MembershipApiClient) dependency;
          ServiceResultCallback completionCallback = (ServiceResultCallback) callback;
          SessionService parent = this.service;
          Handler mainHandler = parent.mainHandler;
          long id = this.sessionId;
          String snapshotVersion = this.text;
          // If the session id or version no longer matches, the task ends without running the
          // operation and without calling back.
          if (!parent.isCurrentSession(id, snapshotVersion)) {
            break;
          }
          try {
            ApiResult result = operation.handle(client);
            // Both outcomes carry the id and version to the main-thread task, kind 2 with the
            // result and kind 3 with the error.
            mainHandler.post(
                new AccountResultTask(parent, id, snapshotVersion, completionCallback, result, 2));
          } catch (Exception error) {
            mainHandler.post(
                new AccountResultTask(parent, id, snapshotVersion, error, completionCallback, 3));
          }
          break;
        }
    }
  }
}
