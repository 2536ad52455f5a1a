package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every WebSocket listener: HttpClient.newWebSocket reports the socket's life through these
 * callbacks, and a listener overrides the ones it needs; the others do nothing. The class also
 * holds the small shared checks and conversions the app, the byte I/O and the coroutine code use.
 */
public abstract class Preconditions {

    public void onOpen(WebSocketConnection webSocket) {
    }

    public void onMessage(WebSocketConnection webSocket, String text) {
    }

    public void onMessage(WebSocketConnection webSocket, ByteString bytes) {
    }

    public void onClosing(WebSocketConnection webSocket, int code, String reason) {
    }

    public void onClosed(WebSocketConnection webSocket, int code, String reason) {
    }

    public void onFailure(WebSocketConnection webSocket, Exception error, HttpResponse response) {
    }

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public static int compare(int first, int second) {
        return Integer.compare(first, second);
    }

    public static int compareChars(char first, char second) {
        return first - second;
    }

    /** Fails unless offset and count select a range inside size. */
    public static void checkOffsetAndCount(long size, long offset, long count) {
        if ((offset | count) < 0 || offset > size || size - offset < count) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + count);
        }
    }

    public static int checkRadix(int radix) {
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range " + Character.MIN_RADIX + ".." + Character.MAX_RADIX);
        }
        return radix;
    }

    public static void throwUninitialized(String propertyName) {
        throw new IllegalStateException("lateinit property " + propertyName + " has not been initialized");
    }

    public static void addSuppressed(Throwable target, Throwable suppressed) {
        if (target != suppressed) {
            target.addSuppressed(suppressed);
        }
    }

    /** A subject alternative name entry is [type, name]; type is a boxed int. */
    public static boolean matchesType(Object entryType, int type) {
        return entryType instanceof Integer && (Integer) entryType == type;
    }

    /** The class used for equality of a class reference: primitives compare as their box. */
    public static Class keyOf(ClassReference reference) {
        Class type = reference.jClass;
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == char.class) {
            return Character.class;
        } else if (type == byte.class) {
            return Byte.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == double.class) {
            return Double.class;
        }
        return Void.class;
    }

    /** A coroutine state that completed exceptionally becomes a failed result for resumeWith. */
    public static Object wrapResult(Object state) {
        return state instanceof CompletedExceptionally ? new Failure(((CompletedExceptionally) state).exception) : state;
    }

    public static Object recoverResult(Object state) {
        return wrapResult(state);
    }

    public static void checkContext(CoroutineContext context) {
        Objects.requireNonNull(context);
    }

    public static CoroutineContext combine(CoroutineContextElement element, CoroutineContext context) {
        return context == EmptyContext.INSTANCE ? element : (CoroutineContext) context.fold(element, new CombiningFunction(1));
    }

    public static boolean isSameKey(CoroutineContextElement element, ContextKey key) {
        return element.getKey() == key;
    }

    /**
     * Turns a grammar into regular expression text, held in a mode-0 RegexMatcher. Sequences and
     * choices capture each of their parts as a group when remember is set, as the parsers that
     * read groups by number expect.
     */
    public static RegexMatcher compileRegex(Part part, int groupIndex, boolean remember) {
        String regex;
        if (part instanceof TextHolder) {
            regex = Pattern.quote(((TextHolder) part).text);
        } else if (part instanceof CharSpan) {
            regex = "[" + ((CharSpan) part).start + "-" + ((CharSpan) part).end + "]";
        } else if (part instanceof EmptyMarker) {
            regex = "\\d";
        } else if (part instanceof Repeat) {
            regex = "(?:" + compileRegex(((Repeat) part).grammar, groupIndex, false).pattern + ")+";
        } else {
            boolean choice = part instanceof ChoicePattern;
            List parts = choice ? ((ChoicePattern) part).grammars : ((ChainPattern) part).grammars;
            StringBuilder expression = new StringBuilder();
            for (int i = 0; i < parts.size(); i++) {
                if (i != 0 && choice) {
                    expression.append('|');
                }
                expression.append('(').append(compileRegex((Part) parts.get(i), groupIndex + 1 + i, true).pattern).append(')');
            }
            regex = remember ? "(?:" + expression + ")" : expression.toString();
        }
        RegexMatcher result = new RegexMatcher();
        result.pattern = regex;
        return result;
    }

    /**
     * Source facts of an imported file for the product draft (the four fields ProductDraftImporter
     * requires): the file's SHA-256 as its id, the importing system, the import format version and
     * the time of import.
     */
    public static JSONObject buildClientInfo(String system, byte[] data) throws JSONException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder id = new StringBuilder("sha256:");
            for (byte b : digest) {
                id.append(String.format(Locale.ROOT, "%02x", b));
            }
            return new JSONObject().put("sourceId", id.toString()).put("sourceSystem", system)
                    .put("sourceVersion", "1").put("observedAt", Instant.now().toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A glossary file: one JSON object in UTF-8. Its format and entries are checked when the
     * import is applied (ContinuationHelpers.applyKnowledgeEdit).
     */
    public static JSONObject parseGlossaryDocument(String name, byte[] bytes) throws JSONException {
        try {
            return new JSONObject(decodeUtf8(bytes));
        } catch (JSONException e) {
            throw new IllegalArgumentException("\u8bcd\u5e93\u6587\u4ef6\u4e0d\u662f\u6709\u6548 JSON");
        }
    }

    /**
     * Reads a TXT, DOCX or XLSX file on the device: tag gets its text (DOCX paragraphs, XLSX cell
     * values row by row, tab separated), buffers the PNG/JPEG images embedded in an Office file and
     * records their names, in archive order.
     */
    public static WipeableBuffers openDocument(String name, byte[] bytes) throws IOException {
        String lower = name.toLowerCase(Locale.ROOT);
        WipeableBuffers document = new WipeableBuffers();
        if (lower.endsWith(".txt")) {
            document.tag = decodeUtf8(bytes);
            document.loaded = true;
            return document;
        }
        boolean sheet = lower.endsWith(".xlsx");
        String body = null;
        String sharedStrings = null;
        TreeMap<String, String> sheets = new TreeMap<>();
        long total = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String path = entry.getName();
                boolean image = path.matches("(word|xl)/media/[^/]+\\.(png|jpe?g)");
                boolean text = sheet ? path.equals("xl/sharedStrings.xml") || path.matches("xl/worksheets/sheet\\d+\\.xml")
                        : path.equals("word/document.xml");
                if (!image && !text) {
                    continue;
                }
                // Unpacked size counts against the same 25 MB the file itself may have.
                byte[] data = MembershipApiClient.readLimited(zip, 25 * 1024 * 1024);
                total += data.length;
                if (total > 25L * 1024 * 1024) {
                    document.close();
                    throw new IllegalArgumentException("\u6587\u6863\u89e3\u538b\u540e\u8d85\u8fc7 25 MB");
                }
                if (image) {
                    document.records.add(path.substring(path.lastIndexOf('/') + 1));
                    document.buffers.add(data);
                } else if (path.equals("word/document.xml")) {
                    body = new String(data, StandardCharsets.UTF_8);
                } else if (path.equals("xl/sharedStrings.xml")) {
                    sharedStrings = new String(data, StandardCharsets.UTF_8);
                } else {
                    sheets.put(String.format(Locale.ROOT, "%08d", Integer.parseInt(path.replaceAll("\\D", ""))), new String(data, StandardCharsets.UTF_8));
                }
            }
        }
        StringBuilder text = new StringBuilder();
        if (!sheet) {
            if (body == null) {
                document.close();
                throw new IllegalArgumentException("DOCX \u6587\u4ef6\u7f3a\u5c11\u6b63\u6587");
            }
            for (String paragraph : body.split("</w:p>")) {
                Matcher run = Pattern.compile("<w:t(?:\\s[^>]*)?>([^<]*)</w:t>").matcher(paragraph);
                StringBuilder line = new StringBuilder();
                while (run.find()) {
                    line.append(unescapeXml(run.group(1)));
                }
                if (line.length() != 0) {
                    text.append(line).append('\n');
                }
            }
        } else {
            List<String> shared = new java.util.ArrayList<>();
            if (sharedStrings != null) {
                for (String item : sharedStrings.split("</si>")) {
                    Matcher run = Pattern.compile("<t(?:\\s[^>]*)?>([^<]*)</t>").matcher(item);
                    StringBuilder value = new StringBuilder();
                    while (run.find()) {
                        value.append(unescapeXml(run.group(1)));
                    }
                    shared.add(value.toString());
                }
            }
            Pattern cell = Pattern.compile("<c\\s([^>]*?)(?:/>|>(.*?)</c>)", Pattern.DOTALL);
            for (String xml : sheets.values()) {
                for (String row : xml.split("</row>")) {
                    Matcher c = cell.matcher(row);
                    StringBuilder line = new StringBuilder();
                    while (c.find()) {
                        String inner = c.group(2) == null ? "" : c.group(2);
                        Matcher v = Pattern.compile("<v>([^<]*)</v>").matcher(inner);
                        String value;
                        if (c.group(1).contains("t=\"s\"")) {
                            value = v.find() ? shared.get(Integer.parseInt(v.group(1).trim())) : "";
                        } else if (c.group(1).contains("t=\"inlineStr\"")) {
                            Matcher t = Pattern.compile("<t(?:\\s[^>]*)?>([^<]*)</t>").matcher(inner);
                            value = t.find() ? unescapeXml(t.group(1)) : "";
                        } else {
                            value = v.find() ? unescapeXml(v.group(1)) : "";
                        }
                        if (line.length() != 0) {
                            line.append('\t');
                        }
                        line.append(value);
                    }
                    if (!line.toString().trim().isEmpty()) {
                        text.append(line).append('\n');
                    }
                }
            }
        }
        document.tag = text.toString();
        document.loaded = true;
        return document;
    }

    /**
     * A product file read on this device, as the draft importer takes it: source {"products": [...]}
     * with each product's name, sku, category, summary, priceText, inventoryText, attributes
     * [{label, value}] and sourceIds; rows [{id, label}] the ids point to; settings the source
     * facts plus the adapter. A JSON file keeps its products; a CSV file gives one product per
     * record, columns named like those fields fill them and every other column becomes an attribute
     * under its header. Any other file (TXT, DOCX, XLSX) only has its text read: one product holds
     * it as "原文" attributes of at most 1000 characters, for the reviewer to sort out.
     */
    public static Recommendation parseProductDocument(String name, byte[] bytes) throws JSONException, IOException {
        String lower = name.toLowerCase(Locale.ROOT);
        JSONArray products = new JSONArray();
        JSONArray rows = new JSONArray();
        String adapter;
        if (lower.endsWith(".json")) {
            adapter = "json";
            JSONObject document;
            try {
                document = new JSONObject(decodeUtf8(bytes));
            } catch (JSONException e) {
                throw new IllegalArgumentException("\u5546\u54c1\u6587\u4ef6\u4e0d\u662f\u6709\u6548 JSON");
            }
            // The draft importer checks the products list itself.
            JSONArray list = document.optJSONArray("products");
            rows.put(new JSONObject().put("id", "file").put("label", name));
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject product = list.optJSONObject(i);
                // Products that cite no source of their own point at the file.
                if (product != null && !product.has("sourceIds")) {
                    product.put("sourceIds", new JSONArray().put("file"));
                }
            }
            JSONObject settings = buildClientInfo("android-local", bytes).put("adapter", adapter);
            return new Recommendation(document, rows, settings);
        } else if (lower.endsWith(".csv")) {
            adapter = "csv";
            readCsvProducts(parseCsv(decodeUtf8(bytes)), products, rows);
        } else {
            adapter = "text";
            String text;
            try (WipeableBuffers document = openDocument(name, bytes)) {
                text = document.tag.trim();
            }
            if (text.isEmpty()) {
                throw new IllegalArgumentException("\u6587\u4ef6\u4e2d\u6ca1\u6709\u53ef\u8bfb\u53d6\u7684\u6587\u5b57");
            }
            rows.put(new JSONObject().put("id", "text-1").put("label", "\u672c\u5730\u6b63\u6587/\u5355\u5143\u683c\u6587\u5b57"));
            JSONArray attributes = new JSONArray();
            int start = 0;
            while (start < text.length()) {
                int end = Math.min(text.length(), start + 1000);
                // A piece never ends between the two halves of a surrogate pair.
                if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) {
                    end--;
                }
                attributes.put(new JSONObject().put("label", "\u539f\u6587").put("value", text.substring(start, end)));
                start = end;
            }
            products.put(new JSONObject().put("attributes", attributes).put("sourceIds", new JSONArray().put("text-1")));
        }
        JSONObject settings = buildClientInfo("android-local", bytes).put("adapter", adapter);
        return new Recommendation(new JSONObject().put("products", products), rows, settings);
    }

    /**
     * The worksheets the legacy XLS reader extracted (each sheet as CSV with its header row) read
     * as a local CSV product file, its rows labelled with the picked file's name. key is the cloud
     * key cached for the read; a sheet needs no recognition, so the caller just clears it.
     */
    public static Recommendation buildRecommendation(String name, String sheets, byte[] key) throws JSONException, IOException {
        Recommendation document = parseProductDocument("legacy-sheet.csv", sheets.getBytes(StandardCharsets.UTF_8));
        ((JSONObject) document.settings).put("adapter", "legacy-xls");
        JSONArray rows = (JSONArray) document.rows;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            row.put("label", name + " " + row.optString("label"));
        }
        return document;
    }

    /**
     * One product per data record. The first record is a header; so is any record whose column
     * count differs from the header's (a worksheet of another width starts there, as the legacy
     * reader puts sheets one after another), and a record repeating the header is skipped.
     */
    public static void readCsvProducts(List<String[]> records, JSONArray products, JSONArray rows) throws JSONException {
        String[] header = null;
        for (int r = 0; r < records.size(); r++) {
            String[] record = records.get(r);
            if (header == null || record.length != header.length) {
                header = record;
                continue;
            }
            if (java.util.Arrays.equals(record, header)) {
                continue;
            }
            String id = "row-" + (r + 1);
            JSONObject product = new JSONObject();
            JSONArray attributes = new JSONArray();
            for (int c = 0; c < record.length; c++) {
                String label = header[c].trim();
                String value = record[c].trim();
                if (value.isEmpty()) {
                    continue;
                }
                String field = null;
                for (String known : new String[]{"name", "sku", "category", "summary", "priceText", "inventoryText"}) {
                    if (known.equalsIgnoreCase(label)) {
                        field = known;
                    }
                }
                if (field != null) {
                    product.put(field, value);
                } else {
                    attributes.put(new JSONObject().put("label", label).put("value", value));
                }
            }
            products.put(product.put("attributes", attributes).put("sourceIds", new JSONArray().put(id)));
            rows.put(new JSONObject().put("id", id).put("label", "\u7b2c " + (r + 1) + " \u884c"));
        }
    }

    /**
     * RFC 4180 CSV: fields split by commas, records by CR/LF; a quoted field may hold commas, line
     * breaks and doubled quotes. Records with only blank fields are dropped.
     */
    public static List<String[]> parseCsv(String text) {
        List<String[]> records = new java.util.ArrayList<>();
        List<String> fields = new java.util.ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i++);
            if (quoted) {
                if (ch != '"') {
                    field.append(ch);
                } else if (i < text.length() && text.charAt(i) == '"') {
                    field.append('"');
                    i++;
                } else {
                    quoted = false;
                }
            } else if (ch == '"' && field.length() == 0) {
                quoted = true;
            } else if (ch == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else if (ch == '\n' || ch == '\r') {
                if (ch == '\r' && i < text.length() && text.charAt(i) == '\n') {
                    i++;
                }
                endRecord(records, fields, field);
            } else {
                field.append(ch);
            }
        }
        endRecord(records, fields, field);
        return records;
    }

    public static void endRecord(List<String[]> records, List<String> fields, StringBuilder field) {
        fields.add(field.toString());
        field.setLength(0);
        boolean blank = true;
        for (String value : fields) {
            blank &= value.trim().isEmpty();
        }
        if (!blank) {
            records.add(fields.toArray(new String[0]));
        }
        fields.clear();
    }

    /** Strict UTF-8 (a leading BOM dropped); malformed text is refused rather than replaced. */
    public static String decodeUtf8(byte[] bytes) {
        try {
            String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException("\u6587\u4ef6\u4e0d\u662f UTF-8 \u6587\u5b57");
        }
    }

    public static String unescapeXml(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
