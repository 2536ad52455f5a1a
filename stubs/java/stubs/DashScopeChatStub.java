// Stand-in for DashScope's OpenAI-compatible chat completions (POST /compatible-mode/v1/chat/completions,
// Bearer key) on dashscope[-intl|-us].aliyuncs.com and the {workspace}.{cn-beijing|ap-southeast-1}.maas
// hosts, for the three models the app names: qwen-mt-flash (TranslationChatClient.translate),
// qwen3-30b-a3b-instruct-2507 with a json_object reply (MemoryOrganizer.flush facts and
// CloudProductImporter.importProducts products) and qwen-vl-ocr-2025-11-20 (CloudProductImporter.recognizeImage).
// No model runs here: every answer is computed from the request in a plain, visible way.
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers OpenAI-compatible chat completion POSTs on loopback addresses mapped to the listed
 * hosts. It checks the Bearer key against a set that can change at run time and records each
 * accepted body in requests. It then picks translate, organize or recognize by the model field and
 * wraps the returned string in a chat.completion envelope, or an error body when there is no
 * string. Unlike the real service, no model runs here: every reply is derived from the request
 * text by fixed rules.
 */
public final class DashScopeChatStub implements WebSocketServer.Handler, Closeable {
    public static final String PATH = "/compatible-mode/v1/chat/completions";
    public static final String MT_MODEL = "qwen-mt-flash";
    public static final String TEXT_MODEL = "qwen3-30b-a3b-instruct-2507";
    public static final String OCR_MODEL = "qwen-vl-ocr-2025-11-20";
    /** Host name -> loopback address, as in stubs/hosts (the ws-test hosts are shared with QwenRealtimeStub). */
    public static final String[][] HOSTS = {
        {"dashscope.aliyuncs.com", "127.0.0.11"},
        {"dashscope-intl.aliyuncs.com", "127.0.0.12"},
        {"dashscope-us.aliyuncs.com", "127.0.0.13"},
        {"ws-test.cn-beijing.maas.aliyuncs.com", "127.0.0.2"},
        {"ws-test.ap-southeast-1.maas.aliyuncs.com", "127.0.0.3"},
    };

    // Memory fact categories (MemoryOrganizer's list) by the words that mark them, first match wins.
    private static final String[][] CATEGORY_WORDS = {
        {"color", "颜色|色|colou?r"},
        {"size", "尺寸|尺码|大小|规格|容量|厘米|毫米|毫升|\\d+\\s*(?:cm|mm|ml|码)|size"},
        {"material", "材质|面料|材料|纯棉|棉|真皮|皮革|material|cotton|leather"},
        {"model", "型号|款号|款式|model"},
        {"packaging", "包装|盒装|袋装|每盒|每袋|package|packaging|box"},
        {"usage", "用法|使用|用于|适用|usage|use"},
        {"feature", "特点|功能|防水|透气|可折叠|feature|waterproof"},
        {"name", "名称|品名|叫做|name"},
    };
    private static final Pattern CLAUSE = Pattern.compile("[。！？!?；;\\n，,]|\\.(?=\\s|$)");
    private static final String SUBJECT_TAIL = "(?:[的是有]|\\s+(?:is|are|has|have|comes in))+$";
    private static final Pattern LABELLED_LINE = Pattern.compile("^\\s*([^:：]{1,80}?)\\s*[:：]\\s*(\\S.*?)\\s*$");

    private final Set<String> keys = ConcurrentHashMap.newKeySet();
    private final List<WebSocketServer> servers = new ArrayList<>();
    /** Every request body that passed the key check, for tests to inspect. */
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());

    /** Serves chat completions on every host of HOSTS (port 443 with stubs/hosts; tls null = plain). */
    public static DashScopeChatStub start(int port, SSLContext tls, String... apiKeys) throws IOException {
        DashScopeChatStub stub = new DashScopeChatStub();
        stub.keys.addAll(List.of(apiKeys));
        for (String[] host : HOSTS) {
            stub.servers.add(WebSocketServer.shared(InetAddress.getByName(host[1]), port, tls).route(PATH, stub));
        }
        return stub;
    }

    /** On every host of HOSTS at port 443 with the default key store (WebSocketServer.defaultTls). */
    public static DashScopeChatStub start(String... apiKeys) throws Exception {
        return start(443, WebSocketServer.defaultTls(), apiKeys);
    }

    /** Serves on one address only (e.g. a plain test port). */
    public static DashScopeChatStub start(InetAddress address, int port, SSLContext tls, String... apiKeys) throws IOException {
        DashScopeChatStub stub = new DashScopeChatStub();
        stub.keys.addAll(List.of(apiKeys));
        stub.servers.add(WebSocketServer.shared(address, port, tls).route(PATH, stub));
        return stub;
    }

    public int port() {
        return servers.get(0).getPort();
    }

    public void addKey(String apiKey) {
        keys.add(apiKey);
    }

    public void removeKey(String apiKey) {
        keys.remove(apiKey);
    }

    public void stop() {
        for (WebSocketServer server : servers) {
            server.unroute(PATH);
        }
        servers.clear();
    }

    @Override
    public void close() {
        stop();
    }

    @Override
    public WebSocketServer.Reply http(WebSocketServer.Request request, byte[] body) {
        try {
            if (!"POST".equals(request.method)) {
                return error(405, "method_not_allowed", "invalid_request_error", "use POST");
            }
            String auth = request.header("Authorization");
            if (!auth.startsWith("Bearer ") || !keys.contains(auth.substring(7))) {
                return error(401, "invalid_api_key", "invalid_request_error", "Incorrect API key provided.");
            }
            JSONObject json;
            try {
                json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                return error(400, "invalid_parameter_error", "invalid_request_error", "The request body is not valid JSON.");
            }
            requests.add(json);
            JSONArray messages = json.optJSONArray("messages");
            if (messages == null || messages.length() == 0) {
                return error(400, "invalid_parameter_error", "invalid_request_error", "messages must be a non-empty array.");
            }
            String model = json.optString("model");
            String content;
            switch (model) {
                case MT_MODEL: content = translate(json, messages); break;
                case TEXT_MODEL: content = organize(json, messages); break;
                case OCR_MODEL: content = recognize(messages); break;
                default: return error(404, "model_not_found", "invalid_request_error", "The model `" + model + "` does not exist.");
            }
            if (content == null) {
                return error(400, "invalid_parameter_error", "invalid_request_error",
                        "The stand-in cannot answer this request shape for " + model + ".");
            }
            return completion(model, messages, content, body);
        } catch (JSONException | RuntimeException e) {
            return error(500, "internal_error", "internal_error", "stand-in error: " + e);
        }
    }

    // qwen-mt-flash: one user message; the text comes back tagged with the language pair.
    private static String translate(JSONObject json, JSONArray messages) {
        JSONObject options = json.optJSONObject("translation_options");
        JSONObject message = messages.optJSONObject(messages.length() - 1);
        if (options == null || options.optString("target_lang").isEmpty() || message == null
                || !"user".equals(message.optString("role")) || !(message.opt("content") instanceof String)) {
            return null;
        }
        // Unlike the real qwen-mt-flash service, which returns translated text, this returns the
        // input unchanged behind a "[source→target] " tag, using "auto" when source_lang is
        // absent, so "hello" with target "zh" gives "[auto→zh] hello".
        return "[" + options.optString("source_lang", "auto") + "→" + options.optString("target_lang") + "] "
                + message.optString("content");
    }

    // qwen3-30b-a3b-instruct-2507 with response_format json_object: the user message is {"sources":[...]}.
    // Memory sources carry sourceId (facts reply), product sources carry id (products reply).
    private static String organize(JSONObject json, JSONArray messages) throws JSONException {
        JSONObject format = json.optJSONObject("response_format");
        if (format == null || !"json_object".equals(format.optString("type"))) {
            return null;
        }
        JSONObject user = null;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m != null && "user".equals(m.optString("role")) && m.opt("content") instanceof String) {
                try {
                    user = new JSONObject(m.optString("content"));
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        JSONArray sources = user == null ? null : user.optJSONArray("sources");
        if (sources == null) {
            return null;
        }
        JSONObject first = sources.optJSONObject(0);
        if (first != null && first.has("sourceId")) {
            // Unlike the hosted model, which writes its own JSON, the facts here come from keyword
            // regexes over clauses, quoted verbatim with certainty always "explicit", and facts
            // that would push the reply past 1500 bytes are dropped.
            return new JSONObject().put("facts", facts(sources)).toString();
        }
        // Products are built from "label: value" lines and the first unlabelled line, capped at 32
        // products and 32 attributes each, not inferred by a model.
        return new JSONObject().put("products", products(sources)).toString();
    }

    /**
     * One fact per clause that names a category word (the earliest in the clause decides):
     * subject = the clause's words before that word, else the source's last subject, else its first
     * word; quote = the clause. Both verbatim; the reply stays under MemoryOrganizer's 1500 bytes.
     */
    static JSONArray facts(JSONArray sources) throws JSONException {
        JSONArray facts = new JSONArray();
        for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.optJSONObject(i);
            String text = source == null ? "" : source.optString("text");
            String lastSubject = firstWord(text);
            for (String clause : CLAUSE.split(text)) {
                String quote = trimEdges(clause);
                String category = null;
                int at = Integer.MAX_VALUE;
                for (String[] c : CATEGORY_WORDS) {
                    Matcher word = Pattern.compile(c[1], Pattern.CASE_INSENSITIVE).matcher(quote);
                    if (word.find() && word.start() < at) {
                        category = c[0];
                        at = word.start();
                    }
                }
                if (category == null) {
                    continue;
                }
                String subject = cut(trimEdges(quote.substring(0, at)).replaceFirst(SUBJECT_TAIL, ""), 160);
                subject = subject.isEmpty() ? lastSubject : subject;
                lastSubject = subject;
                JSONObject fact = new JSONObject().put("sourceId", source.optString("sourceId"))
                        .put("productId", source.optString("productId")).put("subject", subject)
                        .put("category", category).put("quote", cut(quote, 2000)).put("certainty", "explicit");
                JSONArray next = new JSONArray(facts.toString()).put(fact);
                if (!subject.isEmpty() && new JSONObject().put("facts", next).toString().getBytes(StandardCharsets.UTF_8).length <= 1500) {
                    facts.put(fact);
                }
            }
        }
        return facts;
    }

    /**
     * One product per source: name = its first line; "label: value" lines become attributes, with
     * name/sku/category/price/stock labels filling those fields. All values are verbatim.
     */
    static JSONArray products(JSONArray sources) throws JSONException {
        JSONArray products = new JSONArray();
        for (int i = 0; i < sources.length() && products.length() < 32; i++) {
            JSONObject source = sources.optJSONObject(i);
            if (source == null) {
                continue;
            }
            String id = source.optString("id");
            String name = "";
            JSONObject product = new JSONObject().put("sku", "").put("category", "").put("summary", "")
                    .put("priceText", "").put("inventoryText", "");
            JSONArray attributes = new JSONArray();
            for (String line : source.optString("text").split("\\r?\\n|\\r")) {
                String trimmed = line.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                Matcher labelled = LABELLED_LINE.matcher(trimmed);
                if (!labelled.matches()) {
                    if (name.isEmpty()) {
                        name = trimmed;
                    }
                    continue;
                }
                String label = labelled.group(1);
                String value = cut(labelled.group(2), 2000);
                String field = field(label);
                if ("name".equals(field)) {
                    name = name.isEmpty() ? value : name;
                } else if (field != null) {
                    if (product.optString(field).isEmpty()) {
                        product.put(field, value);
                    }
                } else if (attributes.length() < 32) {
                    attributes.put(new JSONObject().put("label", label).put("value", value)
                            .put("sourceIds", new JSONArray().put(id)));
                }
            }
            if (name.isEmpty()) {
                continue;
            }
            products.put(product.put("name", cut(name, 200)).put("attributes", attributes)
                    .put("sourceIds", new JSONArray().put(id)));
        }
        return products;
    }

    private static String field(String label) {
        String l = label.toLowerCase(Locale.ROOT);
        if (l.matches("名称|品名|商品名|商品名称|name|product")) return "name";
        if (l.matches("sku|货号|商品编号|编号")) return "sku";
        if (l.matches("类目|分类|品类|category")) return "category";
        if (l.matches("简介|描述|summary|description")) return "summary";
        if (l.matches("价格|售价|price")) return "priceText";
        if (l.matches("库存|stock|inventory")) return "inventoryText";
        return null;
    }

    // qwen-vl-ocr: no text can be read here, so the answer reports what arrived: type, size, digest.
    private static String recognize(JSONArray messages) throws JSONException {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < messages.length(); i++) {
            JSONArray content = messages.optJSONObject(i) == null ? null : messages.optJSONObject(i).optJSONArray("content");
            for (int j = 0; content != null && j < content.length(); j++) {
                JSONObject part = content.optJSONObject(j);
                JSONObject image = part == null ? null : part.optJSONObject("image_url");
                if (image == null) {
                    continue;
                }
                Matcher url = Pattern.compile("^data:([\\w.+-]+/[\\w.+-]+);base64,(.*)$", Pattern.DOTALL).matcher(image.optString("url"));
                if (!url.matches()) {
                    return null;
                }
                byte[] bytes;
                try {
                    bytes = Base64.getDecoder().decode(url.group(2));
                } catch (IllegalArgumentException e) {
                    return null;
                }
                if (out.length() > 0) {
                    out.append('\n');
                }
                out.append(describe(url.group(1), bytes));
            }
        }
        return out.length() == 0 ? null : out.toString();
    }

    static String describe(String declared, byte[] b) {
        String type = "unknown";
        String size = "";
        if (b.length >= 24 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            type = "image/png";
            size = " " + int32(b, 16) + "x" + int32(b, 20);
        } else if (b.length >= 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff) {
            type = "image/jpeg";
        } else if (b.length >= 10 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            type = "image/gif";
            size = " " + ((b[6] & 0xff) | (b[7] & 0xff) << 8) + "x" + ((b[8] & 0xff) | (b[9] & 0xff) << 8);
        } else if (b.length >= 12 && b[0] == 'R' && b[1] == 'I' && b[8] == 'W' && b[9] == 'E') {
            type = "image/webp";
        }
        // Unlike the real OCR model, which returns the text read from the image, this returns only
        // the format found from the magic bytes, the width and height for PNG or GIF, the byte
        // count, the declared MIME type and the first 16 hex digits of the SHA-256 digest.
        return type + size + "\n" + b.length + " bytes (sent as " + declared + ")\nsha256 " + sha256(b).substring(0, 16);
    }

    private static long int32(byte[] b, int at) {
        return ((long) (b[at] & 0xff) << 24) | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }

    private static String trimEdges(String s) {
        return s.replaceAll("^[\\s,，、:：]+|[\\s,，、:：]+$", "");
    }

    private static String firstWord(String text) {
        Matcher m = Pattern.compile("[^\\s,，、:：。！？!?；;]+").matcher(text);
        return m.find() ? cut(m.group(), 40) : "";
    }

    private static String cut(String s, int max) {
        if (s.length() <= max) {
            return s;
        }
        int end = Character.isHighSurrogate(s.charAt(max - 1)) ? max - 1 : max;
        return s.substring(0, end);
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", x));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // The OpenAI-compatible envelope; token counts are estimated from UTF-8 length (4 bytes a token).
    private static WebSocketServer.Reply completion(String model, JSONArray messages, String content, byte[] body) throws JSONException {
        // Usage is estimated as ceil(UTF-8 bytes / 4) of the messages JSON and of the reply, not
        // counted by the service's tokenizer. A 10-byte reply, for example, counts (10 + 3) / 4 =
        // 3 completion tokens.
        int prompt = (messages.toString().getBytes(StandardCharsets.UTF_8).length + 3) / 4;
        int completion = (content.getBytes(StandardCharsets.UTF_8).length + 3) / 4;
        // The id is the first 24 hex digits of the body's SHA-256, so identical request bodies get
        // identical completion ids here.
        JSONObject reply = new JSONObject()
                .put("id", "chatcmpl-" + sha256(body).substring(0, 24))
                .put("object", "chat.completion")
                .put("created", System.currentTimeMillis() / 1000)
                .put("model", model)
                .put("choices", new JSONArray().put(new JSONObject().put("index", 0)
                        .put("message", new JSONObject().put("role", "assistant").put("content", content))
                        .put("finish_reason", "stop")))
                .put("usage", new JSONObject().put("prompt_tokens", prompt).put("completion_tokens", completion)
                        .put("total_tokens", prompt + completion));
        return new WebSocketServer.Reply(200, reply.toString());
    }

    private static WebSocketServer.Reply error(int status, String code, String type, String message) {
        try {
            return new WebSocketServer.Reply(status, new JSONObject().put("error", new JSONObject()
                    .put("message", message).put("type", type).put("param", JSONObject.NULL).put("code", code)).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * java stubs.DashScopeChatStub key=KEY[,KEY2..] [port=443] [address=A (one address instead of
     * all HOSTS)], TLS from -Dstubs.keystore. Runs until killed.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> a = WebSocketServer.args(args);
        String[] keys = a.getOrDefault("key", "").split(",");
        int port = Integer.parseInt(a.getOrDefault("port", "443"));
        DashScopeChatStub stub = a.containsKey("address")
                ? start(InetAddress.getByName(a.get("address")), port, WebSocketServer.defaultTls(), keys)
                : start(port, WebSocketServer.defaultTls(), keys);
        System.out.println("DashScope chat-completions stand-in on port " + stub.port()
                + (a.containsKey("address") ? " at " + a.get("address") : " for " + HOSTS.length + " hosts"));
        Thread.currentThread().join();
    }
}
