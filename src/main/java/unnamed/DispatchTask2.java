package unnamed;

import org.json.JSONObject;

/**
 * Kind 0 runs a ProductAction on a ProductKnowledgeUi with two JSON objects; any other kind writes a
 * String pair through an AccountClient. The casts fix each field's type per kind.
 */
public final class DispatchTask2 implements Runnable {

    public final int kind;
    public final Object result;
    public final Object argument;
    public final Object messageId;
    public final boolean canceller;

    public DispatchTask2(
            Object result, Object argument, Object messageId, boolean canceller, int kind) {

        this.kind = kind;
        this.result = result;
        this.argument = argument;
        this.messageId = messageId;
        this.canceller = canceller;

    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    ProductKnowledgeUi host = (ProductKnowledgeUi) this.result;
                    JSONObject first = (JSONObject) this.argument;
                    JSONObject second = (JSONObject) this.messageId;
                    host.runGuarded(new ProductAction(host, first, second, this.canceller));
                    break;
                }
            default:
                {
                    AccountClient client = (AccountClient) this.result;
                    String key = (String) this.argument;
                    String value = (String) this.messageId;
                    ((ClientChannel) client.channel).sink.write(client.buildKey(key), value, this.canceller);
                }
        }
    }

}
