/*
 * Gathers static helpers for a live-translation app in the companion object: JSON connection
 * settings, a protobuf-style binary codec for provider frames, rule and candidate logic, OpenGL
 * setup and coroutine plumbing. The settings mutators (saveConnection, updateConnection,
 * removeConnection) each re-parse the input through toString, edit the copy, then run
 * validateConfig, so the caller's object is never edited. Their lookups go through
 * getSelectedConnectionId and findConnection. The binary side builds messages from encodeVarint,
 * encodeVarintField, encodeBytesField and concatBytes, and reads them back through readVarint,
 * parseProtoFields and the find*Field helpers. Shared mutable state is limited to
 * currentTranslator and the lazily filled glProgramTextureUnits cache.
 */
package unnamed

import android.content.Context
import android.opengl.GLES20
import android.os.SystemClock
import android.view.WindowManager
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.math.BigDecimal
import java.net.URI
import java.net.URISyntaxException
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

public abstract class ResultHelper {

    public abstract fun process(frame: Frame, callback: BiCallback, connector: Connector): Any?
    public abstract fun setActive(value: Boolean)
    public companion object {

        /**
         * Waits timeMillis for a caller on the app's frames, keeping owner in the frame's slot;
         * DelayedContinuation re-enters with its sign bit set and hands back its outcome.
         */
        @JvmStatic
        fun delay(timeMillis: Long, owner: RegexMatcher?, frame: Connector): Any? {
            // A negative state means this continuation is being resumed. Masking with
            // Int.MAX_VALUE clears only the sign bit, so a re-entry is detected once, and
            // frame.value holds the outcome of the earlier suspension.
            if (frame is DelayedContinuation && frame.state < 0) {
                frame.state = frame.state and Int.MAX_VALUE
                throwOnFailure(frame.value)
                return frame.value
            }
            // First entry wraps the caller's frame, so a later resumption arrives here as a
            // DelayedContinuation.
            val delayed = DelayedContinuation(frame)
            delayed.owner = owner
            return TranslationRouteUtils.runOnFrame(delayed) { kotlinx.coroutines.delay(timeMillis) }
        }

        // Mutable and shared by every caller of the companion; nothing in this file reads or
        // writes it after initialisation.
        @JvmField
        var currentTranslator: FrameBuffers? = null

        // Sentinel returned by seekChannel when a node's next link is closed; callers compare
        // against it by identity.
        @JvmField
        val CLOSED: TaggedText = TaggedText(2, "CLOSED")

        @JvmField
        val DEFAULT_CONFIG: FrameBuffers = FrameBuffers(null, null, null, 6)

        // Context fields copied from a correction onto each generated candidate.
        @JvmField
        val CONTEXT_KEYS: Array<String> = arrayOf("shop", "product", "presenter", "activity")

        // Shared zero-length array; it must not be written to, since any holder sees the same
        // instance.
        @JvmField
        val EMPTY_BYTES: ByteArray = ByteArray(0)

        // Four rows of five floats. The first three of each row place a corner of the -1..1 square
        // at z 0, and the last two run from 0 to 1 in the same corner order.
        @JvmField
        val QUAD_VERTICES: FloatArray = floatArrayOf(-1f, -1f, 0f, 0f, 0f, 1f, -1f, 0f, 1f, 0f, -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f, 1f, 1f)

        // Cached GL_MAX_VERTEX_ATTRIBS; -1 until first queried.
        @JvmField
        var glProgramTextureUnits: Int = -1

        // Every registered handler sees the exception before the current thread's
        // uncaught-exception handler does. A handler failure never stops the loop.
        @JvmStatic
        public fun handleCoroutineException(context: CoroutineContext, exception: Throwable) {
            for (handler in ExceptionHandlers.handlers as List<ExceptionHandlerService>) {
                try {
                    handler.handleException(exception)
                } catch (handlerException: Throwable) {
                    val reported: Throwable
                    // When a handler rethrows the very exception it was given, that exception is
                    // reported as is. Wrapping it would make it suppressed by its own wrapper.
                    if (exception === handlerException) {
                        reported = exception
                    } else {
                        reported = RuntimeException("Exception while trying to handle coroutine exception", handlerException)
                        reported.addSuppressed(exception)
                    }
                    val thread = Thread.currentThread()
                    val uncaughtExceptionHandler = thread.uncaughtExceptionHandler
                    // Reporting is best effort; anything thrown by the thread's handler is
                    // dropped, so the remaining handlers still run.
                    try {
                        uncaughtExceptionHandler.uncaughtException(thread, reported)
                    } catch (ignored: Throwable) {
                    }
                }
            }
            try {
                // Attaches the coroutine context as a suppressed diagnostic before the final
                // report; addSuppressed can throw (for example on a self-suppression or a disabled
                // exception), which is swallowed.
                exception.addSuppressed(ContextDiagnosticException(context))
            } catch (ignored: Throwable) {
            }
            val thread = Thread.currentThread()
            val uncaughtExceptionHandler = thread.uncaughtExceptionHandler
            try {
                uncaughtExceptionHandler.uncaughtException(thread, exception)
            } catch (ignored: Throwable) {
            }
        }

        // Compiles one shader. On failure it reads the info log first, deletes the shader and then
        // throws, so no failed shader handle is left behind. Callers get a non-zero handle or an
        // exception.
        @JvmStatic
        fun compileShader(type: Int, source: String?): Int {
            val shader: Int = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val statusLength = IntArray(1)
            GLES20.glGetShaderiv(shader, 35713, statusLength, 0)
            // The queried status is 0 when compilation failed; the info log must be read before
            // glDeleteShader, or it is lost.
            if (statusLength[0] == 0) {
                val message = "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader)
                GLES20.glDeleteShader(shader)
                throw RuntimeException(message)
            }
            return shader
        }

        // Returns only the connections array of a deep copy, with non-empty apiKey, appId, appKey
        // and accessKey values replaced by a fixed marker string. Empty keys stay empty, so a
        // caller can still tell which credentials were never set.
        @JvmStatic
        @Throws(JSONException::class)
        fun maskSecrets(config: JSONObject): JSONArray? {
            // Round-tripping through toString gives an independent tree, so the masking never
            // touches the caller's config.
            val safeConfig = JSONObject(config.toString())
            val connections = safeConfig.optJSONArray("connections")
            if (connections != null) {
                for (index in 0..<connections.length()) {
                    val connection = connections.optJSONObject(index)
                    if (connection != null) {
                        val connConfig = connection.optJSONObject("config")
                        if (connConfig != null) {
                            for (key in arrayOf("apiKey", "appId", "appKey", "accessKey")) {
                                val value = connConfig.optString(key, "")
                                if (value.isNotEmpty()) {
                                    try {
                                        // A put failure leaves that key as it was; the loop
                                        // continues with the next key.
                                        connConfig.put(key, "已保存")
                                    } catch (e: JSONException) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return safeConfig.optJSONArray("connections")
        }

        // Checks a URL before use: the query is stripped before parsing, the scheme must be one of
        // schemes after trimming (a missing scheme is accepted), and any user-info must contain
        // ':'. A host and a raw path are also required. The returned ParsedUri keeps the full
        // original url, query included.
        @JvmStatic
        @Throws(URISyntaxException::class)
        fun parseAllowedUrl(url: String, schemes: Array<String?>): ParsedUri {
            val host = URI(Strings.substringBefore(url, "?"))
            if (host.scheme != null && !schemes.contains(Strings.trim(host.scheme).toString())) {
                throw URISyntaxException(url, "Invalid protocol: " + host.scheme)
            }
            if (host.userInfo != null && !Strings.contains(host.userInfo, ":", false)) {
                throw URISyntaxException(url, "Invalid auth. Auth must contain ':'")
            }
            if (host.host == null) {
                throw URISyntaxException(url, "Invalid host: " + host.host)
            }
            if (host.rawPath == null) {
                throw URISyntaxException(url, "Invalid path: " + host.rawPath)
            }
            return ParsedUri(host, url)
        }

        // Splits a protobuf message into its tagged fields; fixed-width fields are skipped.
        @JvmStatic
        fun parseProtoFields(frame: ByteArray): ArrayList<ProtoField>? {
            // Walks the frame until every byte is consumed. offset is a one-element array so
            // readVarint can advance the shared cursor.
            val fields = ArrayList<ProtoField>()
            val offset = intArrayOf(0)
            while (offset[0] < frame.size) {
                val tag: Long = readVarint(frame, offset)
                // Example: tag 26 gives field 3 with wire type 2, a length-delimited value.
                val fieldNo = (tag / 8L).toInt()
                when ((tag % 8L).toInt()) {
                    0 -> fields.add(ProtoField(fieldNo, readVarint(frame, offset), null))
                    2 -> {
                        val length: Long = readVarint(frame, offset)
                        // Rejects negative or oversized lengths, and lengths that run past the end
                        // of the frame, before allocating. A corrupt length therefore cannot cause
                        // a huge allocation or an out-of-range copy.
                        if (length !in 0..2147483647L || offset[0] + length > frame.size) {
                            Checks.failArgument("豆包字段长度无效")
                            return null
                        }
                        val value = ByteArray(length.toInt())
                        System.arraycopy(frame, offset[0], value, 0, length.toInt())
                        offset[0] += length.toInt()
                        // Length-delimited entries keep value 0 and carry the bytes; varint
                        // entries carry a null byte array. findBytesField and findLongField tell
                        // the two kinds apart by that null.
                        fields.add(ProtoField(fieldNo, 0L, value))
                    }
                    1 -> {
                        if (offset[0] + 8 <= frame.size) {
                            offset[0] += 8
                        } else {
                            Checks.failArgument("豆包帧被截断")
                            return null
                        }
                    }
                    5 -> {
                        if (offset[0] + 4 <= frame.size) {
                            offset[0] += 4
                        } else {
                            Checks.failArgument("豆包帧被截断")
                            return null
                        }
                    }
                    else -> {
                        Checks.failArgument("豆包 wire type 不支持")
                        return null
                    }
                }
            }
            return fields
        }

        // Accumulates items cheaply: one item is kept bare, a second one turns it into a new list
        // of two, and later items are appended in place. Callers must keep the returned value and
        // pass it back in as existing.
        @JvmStatic
        fun appendToList(existing: Any?, newItem: Any?): Any? {
            if (existing == null) {
                return newItem
            }
            if (existing is ArrayList<*>) {
                (existing as ArrayList<Any?>).add(newItem)
                return existing
            }
            val list = ArrayList<Any?>(4)
            list.add(existing)
            list.add(newItem)
            return list
        }

        // Carries id and createdAt over from the stored connection, so an edited incoming object
        // keeps its identity. createdAt falls back to now when the stored value is missing;
        // updatedAt is always set to the current time.
        @JvmStatic
        @Throws(JSONException::class)
        fun applyConnectionMetadata(incoming: JSONObject, existing: JSONObject?) {
            if (existing != null) {
                incoming.put("id", existing.optString("id"))
                incoming.put("createdAt", existing.optLong("createdAt", System.currentTimeMillis()))
                incoming.put("updatedAt", System.currentTimeMillis())
            } else {
                Checks.failArgument("连接不存在")
            }
        }

        // Adds session corrections from main as pending candidates to aside. aside is modified in
        // place and returned; a new array is used only when it is null. A correction is skipped
        // when its source/language pair is already pending, or when the same source, language and
        // target already exist as an active entry in side.
        @JvmStatic
        @Throws(JSONException::class)
        fun mergeCandidates(main: JSONArray?, side: JSONObject, aside: JSONArray?, ts: Long): JSONArray? {
            val result = aside ?: JSONArray()
            if (main != null) {
                // Keys are normalizeSourceText(sourceText) + NUL + targetLanguage. The NUL
                // separator keeps two different pairs from joining into the same string.
                val returnedHash = HashSet<String>()
                for (index in 0..<result.length()) {
                    val obj = result.optJSONObject(index)
                    if (obj != null && "pending" == obj.optString("status")) {
                        returnedHash.add(LiveTranslatorUtils.normalizeSourceText(obj.optString("sourceText")) + "\u0000" + obj.optString("targetLanguage"))
                    }
                }
                val translationRoute = HashSet<String>()
                val settings = side.optJSONArray("entries")
                if (settings != null) {
                    for (index in 0..<settings.length()) {
                        val obj = settings.optJSONObject(index)
                        // Only entries that isActiveEntry accepts at time ts block a candidate;
                        // the key adds the trimmed targetText as a third part.
                        if (obj != null && TranslationRouteUtils.isActiveEntry(obj, ts)) {
                            translationRoute.add(LiveTranslatorUtils.normalizeSourceText(obj.optString("sourceText")) + "\u0000" + obj.optString("targetLanguage") + "\u0000" + obj.optString("targetText", "").trim { it <= ' ' })
                        }
                    }
                }
                for (item in 0..<main.length()) {
                    val range = main.optJSONObject(item)
                    if (range != null) {
                        val sourceText = range.optString("sourceText", "").trim { it <= ' ' }
                        val translationMethod = range.optString("targetText", "").trim { it <= ' ' }
                        val targetLanguage = range.optString("targetLanguage", "")
                        // Corrections with a blank source or target after trimming are ignored and
                        // never count toward the limit.
                        if (!sourceText.isEmpty() && !translationMethod.isEmpty()) {
                            val candidateKey = LiveTranslatorUtils.normalizeSourceText(sourceText) + "\u0000" + targetLanguage
                            if (!returnedHash.contains(candidateKey) && !translationRoute.contains(candidateKey + "\u0000" + translationMethod)) {
                                // The 200 limit is checked only when a new candidate is about to
                                // be added. An aside that already holds 200 entries still passes
                                // if nothing new qualifies.
                                if (result.length() >= 200) {
                                    Checks.failArgument("候选词条最多 200 条")
                                    return null
                                }
                                // The id is "cand_" + the hex of System.nanoTime() + the hex of a
                                // random int in [0, 16777215), so ids made in the same nanosecond
                                // still differ with high probability. Category defaults to
                                // "correction".
                                val candidate = JSONObject().put("id", "cand_" + java.lang.Long.toHexString(System.nanoTime()) + Integer.toHexString((Math.random() * 1.6777215E7).toInt())).put("category", range.optString("category", "correction")).put("sourceText", sourceText).put("targetText", translationMethod).put("targetLanguage", targetLanguage).put("priority", 90).put("highRisk", TranslationRouteUtils.isHighRisk(sourceText, translationMethod)).put("status", "pending").put("evidenceKind", "session-correction").put("evidenceExcerpt", sourceText + " → " + translationMethod).put("sourceReference", "session").put("createdAt", ts)
                                var i = 0
                                while (i < 4) {
                                    val key = CONTEXT_KEYS[i]
                                    candidate.put(key, range.optString(key, ""))
                                    i++
                                }
                                result.put(candidate)
                                // Recording the key right away stops a later duplicate in the same
                                // main array from becoming a second candidate.
                                returnedHash.add(candidateKey)
                            }
                        }
                    }
                }
            }
            return result
        }

        // Builds a new qwen connection through createConnection. region and workspaceId are
        // trimmed, and null becomes ""; apiKey is stored untrimmed.
        @JvmStatic
        @Throws(JSONException::class)
        fun buildQwenConnection(name: String, region: String?, workspaceId: String?, apiKey: String?, targetLanguage: String?, outputMode: String?): JSONObject {
            val json = createConnection(name, "qwen", "qwen-livetranslate-realtime", targetLanguage, outputMode, System.currentTimeMillis())
            json.put("config", JSONObject().put("region", region?.trim { it <= ' ' } ?: "").put("workspaceId", workspaceId?.trim { it <= ' ' } ?: "").put("apiKey", apiKey ?: ""))
            return json
        }

        // Reads a 16-bit little-endian PCM sample, averaging across channels when there are several.
        @JvmStatic
        fun averageSample(pcmData: ByteArray, sampleIndex: Int, sourceSampleCount: Int, converterIterations: Int, bytesPerSample: Int): Int {
            // Example for the multi-sample path: converterIterations 2 at sampleIndex 3 with
            // bytesPerSample 4 reads bytes 12–13 and 14–15 as signed little-endian shorts. It
            // returns their integer mean, truncated toward zero.
            val offset: Int = sampleIndex * bytesPerSample
            if (1 < converterIterations) {
                var combined: Int = 0
                for (sample in 0..<converterIterations) {
                    val combining: Int = pcmData[offset + (sample * 2)].toInt() and 255
                    val num2: Int = (pcmData[(sample * 2) + offset + 1].toInt() shl 8) or combining
                    // toShort() sign-extends the 16-bit value, so 0xFFFF counts as -1 and not as
                    // 65535.
                    combined += num2.toShort().toInt()
                }
                return combined / converterIterations
            } else {
                // With converterIterations of 1 or less, min(...) is never above 0 when
                // sourceSampleCount is non-negative. The read then starts at offset itself.
                val bytePair: Int = offset + (Math.min(sourceSampleCount, converterIterations - 1) * 2)
                val containing: Int = pcmData[bytePair].toInt() and 255
                return (pcmData[bytePair + 1].toInt() shl 8 or containing).toShort().toInt()
            }
        }

        // Protobuf base-128 varint; advances offset[0] past the bytes read.
        @JvmStatic
        fun readVarint(frame: ByteArray, offset: IntArray): Long {
            var shift = 0
            var result = 0L
            while (offset[0] < frame.size) {
                val b = frame[offset[0]].toInt()
                offset[0]++
                result += (b and 127).toLong() shl shift
                if ((b and 128) == 0) return result
                shift += 7
                // shift passes 56 only when a ninth byte still has its continuation bit, so at
                // most nine bytes are accepted per varint.
                if (shift > 56) {
                    Checks.failArgument("豆包 varint 无效")
                    return 0L
                }
            }
            // Reached when the frame ends while the last byte read still had its continuation bit
            // set.
            Checks.failArgument("豆包帧被截断")
            return 0L
        }

        // Returns the stored selectedConnectionId only if some connection has that id. Otherwise
        // it returns the first connection's id, and "" when the list is missing or empty. Example:
        // selected "b" with ids ["a","c"] gives "a".
        @JvmStatic
        fun getSelectedConnectionId(configuration: JSONObject): String {
            val connections = configuration.optJSONArray("connections")
            if (connections != null && connections.length() != 0) {
                val selectedConnectionId = configuration.optString("selectedConnectionId", "")
                for (index in 0..<connections.length()) {
                    val connection = connections.optJSONObject(index)
                    if (connection != null && selectedConnectionId == connection.optString("id", "")) {
                        return selectedConnectionId
                    }
                }
                val first = connections.optJSONObject(0)
                if (first != null) {
                    return first.optString("id", "")
                }
            }
            return ""
        }

        // Flattens the selected connection into the runtime keys (provider, name, targetLanguage,
        // mode, region, workspace and the credentials), with defaults for missing values.
        // streamUrl is copied from the top level even when no connection is found.
        @JvmStatic
        @Throws(JSONException::class)
        fun toRuntimeConfig(source: JSONObject): JSONObject {
            val target = JSONObject()
            val connectionConfig = findConnection(getSelectedConnectionId(source), source)
            if (connectionConfig != null) {
                val providerConfig: JSONObject? = connectionConfig.optJSONObject("config")
                target.put("provider", connectionConfig.optString("provider", "qwen"))
                target.put("name", connectionConfig.optString("name", ""))
                target.put("targetLanguage", connectionConfig.optString("targetLanguage", "en"))
                target.put("mode", connectionConfig.optString("outputMode", "voice"))
                if (providerConfig != null) {
                    target.put("region", providerConfig.optString("region", "cn-beijing"))
                    target.put("workspace", providerConfig.optString("workspaceId", ""))
                    target.put("apiKey", providerConfig.optString("apiKey", ""))
                    target.put("appId", providerConfig.optString("appId", ""))
                    target.put("appKey", providerConfig.optString("appKey", ""))
                    target.put("accessKey", providerConfig.optString("accessKey", ""))
                }
            }
            target.put("streamUrl", source.optString("streamUrl", ""))
            return target
        }

        // Deep comparison of JSON values; numbers compare by numeric value.
        @JvmStatic
        fun jsonEquals(expected: Any?, actual: Any?): Boolean {
            // Two nulls compare by identity and so are equal; exactly one null is unequal.
            // JSONObject.NULL is a real object and reaches the equals at the end.
            if (expected != null && actual != null) {
                if (expected is JSONObject && actual is JSONObject) {
                    // Comparing sizes first and then checking that every expected key exists in
                    // actual means the key sets are identical; no reverse pass is needed.
                    if (expected.length() != actual.length()) {
                        return false
                    }
                    val keys = expected.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        if (!actual.has(key) || !jsonEquals(expected.opt(key), actual.opt(key))) {
                            return false
                        }
                    }
                    return true
                }
                if (expected is JSONArray && actual is JSONArray) {
                    if (expected.length() != actual.length()) {
                        return false
                    }
                    for (index in 0..<expected.length()) {
                        if (!jsonEquals(expected.opt(index), actual.opt(index))) {
                            return false
                        }
                    }
                    return true
                }
                if (expected is Number && actual is Number) {
                    try {
                        // Example: Integer 1 and Double 1.0 give BigDecimal "1" and "1.0", and
                        // compareTo returns 0, so they are equal. NaN or infinite doubles make
                        // BigDecimal throw, and the result is false.
                        if (BigDecimal(expected.toString()).compareTo(BigDecimal(actual.toString())) == 0) {
                            return true
                        }
                    } catch (e: NumberFormatException) {
                    }
                    return false
                }
                return expected == actual
            }
            return expected === actual
        }

        // Builds a nested message: varint fields 7, 8 and 9 (for example field 7 with 16000
        // encodes as 0x38 0x80 0x7D), string fields 4 and 5, and optional bytes field 14. All of
        // it is wrapped as bytes field 4. A null or empty audioData leaves field 14 out entirely.
        @JvmStatic
        fun buildStartPayload(audioData: ByteArray?): ByteArray {
            val parameters = ArrayList<ByteArray?>()
            parameters.add(encodeStringField(4, "wav"))
            parameters.add(encodeStringField(5, "raw"))
            parameters.add(encodeVarintField(7, 16000L))
            parameters.add(encodeVarintField(8, 16L))
            parameters.add(encodeVarintField(9, 1L))
            if (audioData != null && audioData.isNotEmpty()) {
                parameters.add(encodeBytesField(14, audioData))
            }
            return encodeBytesField(4, concatBytesList(parameters))
        }

        // Resumes the intercepted block with Unit. If that throws, the failure goes to thunk
        // through resumeWithException, which delivers it and rethrows.
        @JvmStatic
        public fun runCoroutineBlocking(block: Connector, thunk: Connector) {
            try {
                TranslationRouteUtils.resumeCancellable(TranslationRouteUtils.interceptFrame(block), Unit)
            } catch (e: Throwable) {
                resumeWithException(thunk, e)
                throw e
            }
        }

        // Null or empty strings give an empty array, so the field is left out of the message and
        // not written with zero length.
        @JvmStatic
        fun encodeStringField(field: Int, value: String?): ByteArray {
            if (value != null && !value.isEmpty()) {
                return encodeBytesField(field, value.toByteArray(StandardCharsets.UTF_8))
            }
            return ByteArray(0)
        }

        // Writes the wire-type-2 tag (field*8+2), a varint length, then the data. Unlike
        // encodeStringField it emits the header even for empty data. Example: field 1 with no data
        // gives 0x0A 0x00.
        @JvmStatic
        fun encodeBytesField(field: Int, data: ByteArray): ByteArray {
            return concatBytes(
                encodeVarint(field * 8 + 2L),
                encodeVarint(data.size.toLong()),
                data
            )
        }

        // Turns a stored Failure result back into its thrown exception; any other value passes
        // through without effect.
        @JvmStatic
        public fun throwOnFailure(result: Any?) {
            if (result is Failure) {
                throw result.exception
            }
        }

        // Edits the selected connection in a copy and returns the copy after validateConfig.
        // region and workspaceId are trimmed; apiKey is stored as given, and null is passed
        // straight to put. streamUrl is trimmed and set at top level only when a selected
        // connection is found.
        @JvmStatic
        @Throws(JSONException::class)
        fun updateConnection(source: JSONObject, region: String?, workspaceId: String, apiKey: String?, targetLanguage: String?, outputMode: String?, streamUrl: String): JSONObject? {
            val updated = JSONObject(source.toString())
            // getJSONArray throws JSONException when connections is absent; the copy made on the
            // line above leaves source unchanged either way.
            val connections = updated.getJSONArray("connections")
            val selectedConnectionId = getSelectedConnectionId(updated)
            for (index in 0..<connections.length()) {
                val connection = connections.optJSONObject(index)
                if (connection != null && selectedConnectionId == connection.optString("id", "")) {
                    // A connection without a config object gets a fresh one, which is then
                    // attached to it.
                    val connectionConfig = connection.optJSONObject("config") ?: JSONObject()
                    connectionConfig.put("region", region?.trim { it <= ' ' } ?: "").put("workspaceId", workspaceId.trim { it <= ' ' }).put("apiKey", apiKey)
                    connection.put("config", connectionConfig).put("targetLanguage", targetLanguage ?: "").put("outputMode", outputMode ?: "voice").put("updatedAt", System.currentTimeMillis())
                    updated.put("streamUrl", streamUrl.trim { it <= ' ' })
                    validateConfig(updated)
                    return updated
                }
            }
            Checks.failArgument("选中的连接不存在，请重新选择")
            return null
        }

        // Checks the whole settings tree and stops at the first problem it reports through
        // Checks.failArgument. The schema must be version 3, with 1 to 8 connections.
        @JvmStatic
        fun validateConfig(config: JSONObject?) {
            if (config == null) {
                Checks.failArgument("连接配置无效")
                return
            }
            if (config.optInt("schemaVersion", 0) != 3) {
                Checks.failArgument("连接配置版本不支持，请联系管理员")
                return
            }
            val connections: JSONArray? = config.optJSONArray("connections")
            if (connections == null || connections.length() == 0) {
                Checks.failArgument("请先保存至少一条连接")
                return
            }
            if (connections.length() > 8) {
                Checks.failArgument("连接最多保存 8 条，请删除部分连接")
                return
            }
            val usedNames = HashSet<String>()
            val usedIds = HashSet<String>()
            for (index in 0..<connections.length()) {
                val connection = connections.optJSONObject(index)
                if (connection == null) {
                    Checks.failArgument("连接格式无效")
                    return
                }
                val id: String = connection.optString("id", "")
                // The id must be a lowercase or uppercase version-4 UUID; createConnection's
                // UUID.randomUUID ids match this form.
                if (!id.matches(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-4[0-9a-fA-F]{3}-[89aAbB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}"))) {
                    Checks.failArgument("连接标识无效")
                    return
                }
                // HashSet.add returns false for a repeat, which catches duplicate ids and, below,
                // duplicate trimmed names. Names are compared case-sensitively.
                if (!usedIds.add(id)) {
                    Checks.failArgument("连接标识重复")
                    return
                }
                val name: String = connection.optString("name", "").trim { it <= ' ' }
                // Example: "  Studio  " trims to "Studio" (6 characters) and passes; a name of
                // only spaces trims to "" and fails.
                if (name.isEmpty() || name.length > 60) {
                    Checks.failArgument("连接名称需为 1–60 字")
                    return
                }
                if (!usedNames.add(name)) {
                    Checks.failArgument("连接名称重复，请使用不同名称")
                    return
                }
                val provider = connection.optString("provider", "")
                val protocolKind = connection.optString("protocolKind", "")
                if ("qwen" == provider && "qwen-livetranslate-realtime" == protocolKind) {
                    val connConfig: JSONObject? = connection.optJSONObject("config")
                    if (connConfig == null) {
                        Checks.failArgument("千问配置无效")
                        return
                    }
                    val region: String = connConfig.optString("region", "")
                    if ("cn-beijing" != region && "ap-southeast-1" != region) {
                        Checks.failArgument("千问区域无效")
                        return
                    }
                    if (connConfig.optString("workspaceId", "").length > 128) {
                        Checks.failArgument("业务空间过长")
                        return
                    }
                    val apiKey = connConfig.optString("apiKey", "")
                    // An empty apiKey is allowed. A non-empty one must be at most 4096 characters,
                    // all printable ASCII from 0x21 to 0x7E, so spaces and non-ASCII fail.
                    if (apiKey.isNotEmpty() && (apiKey.length > 4096 || !apiKey.matches(Regex("[\\x21-\\x7E]+")))) {
                        Checks.failArgument("千问 API Key 无效")
                        return
                    }
                } else {
                    // Any provider/protocol pair other than the qwen one and this volcengine one
                    // is rejected.
                    if (!("volcengine" == provider && "seed-liveinterpret-2.0-ast-v4" == protocolKind)) {
                        Checks.failArgument("连接协议无效")
                        return
                    }
                    val connConfig: JSONObject? = connection.optJSONObject("config")
                    if (connConfig == null) {
                        Checks.failArgument("豆包配置无效")
                        return
                    }
                    val secrets: Array<String> = arrayOf("resourceId", "apiKey", "appId", "appKey", "accessKey", "ttsVoice")
                    var secretIndex = 0
                    // Each of the six config strings is limited to 256 characters; a missing key
                    // counts as "" and passes.
                    while (secretIndex < 6) {
                        val token = connConfig.optString(secrets[secretIndex], "")
                        if (token.length > 256) {
                            Checks.failArgument("豆包凭据或音色过长")
                            return
                        }
                        secretIndex++
                    }
                    val missingApiKey: Boolean = connConfig.optString("apiKey", "").isEmpty()
                    val hasSecrets: Boolean = !connConfig.optString("appId", "").isEmpty() || !connConfig.optString("appKey", "").isEmpty()
                    val hasCreds: Boolean = !connConfig.optString("accessKey", "").isEmpty()
                    // Credentials pass when apiKey is set, or when accessKey is set together with
                    // appId or appKey. Example: apiKey "", appId "x", accessKey "" fails.
                    if (missingApiKey && (!hasSecrets || !hasCreds)) {
                        Checks.failArgument("请填写豆包 API Key，或应用凭据组合（appId/appKey 与 accessKey）")
                        return
                    }
                    // When present, splitTtsEnabled must be a real JSON boolean; the string "true"
                    // fails this check.
                    if (connConfig.has("splitTtsEnabled") && connConfig.opt("splitTtsEnabled") !is Boolean) {
                        Checks.failArgument("独立配音开关无效")
                        return
                    }
                    if (connConfig.has("speechRate")) {
                        if (connConfig.opt("speechRate") !is Number) {
                            Checks.failArgument("语速无效")
                            return
                        }
                        // speechRate must be a JSON number before it is handed to speedToRate.
                        BytedanceTtsSocket.speedToRate(connConfig.optDouble("speechRate"))
                    }
                    // resolveVoice is called only when split TTS is on; it receives the
                    // connection's target language and ttsVoice.
                    if (connConfig.optBoolean("splitTtsEnabled")) {
                        BytedanceTtsSocket.resolveVoice(connection.optString("targetLanguage"), connConfig.optString("ttsVoice"))
                    }
                }
                val targetLanguage = connection.optString("targetLanguage", "")
                if (!ProviderCatalog.supportsTargetLanguage(provider, targetLanguage)) {
                    Checks.failArgument("目标语言无效")
                    return
                }
                // A missing outputMode counts as "voice", which also requires speech output
                // support for the target language.
                val outputMode: String = connection.optString("outputMode", "voice")
                if ("voice" != outputMode && "subtitles" != outputMode && "original" != outputMode) {
                    Checks.failArgument("字幕与译声模式无效")
                    return
                }
                if ("voice" == outputMode && !ProviderCatalog.supportsSpeechOutput(provider, targetLanguage)) {
                    Checks.failArgument("该语言不支持译音，请选择仅字幕")
                    return
                }
                val updatedAt: Long = connection.optLong("updatedAt", 0L)
                // updatedAt must be positive, so connections built by createConnection pass and
                // hand-written ones must carry a timestamp.
                if (updatedAt <= 0L) {
                    Checks.failArgument("连接时间无效")
                    return
                }
            }
            val selectedId: Any? = config.opt("selectedConnectionId")
            // selectedConnectionId may be absent or JSON null. Otherwise it must be a string equal
            // to one of the ids collected in the loop.
            if (selectedId != null && !JSONObject.NULL.equals(selectedId) && (selectedId !is String || !usedIds.contains(selectedId))) {
                Checks.failArgument("选中的连接不存在，请重新选择")
                return
            }
            if (config.optString("streamUrl", "").length <= 2048) {
                return
            }
            Checks.failArgument("直播地址过长")
        }

        // Checks one rule request. Missing status, matchMode and riskLevel default to valid
        // values, and a missing language defaults to "und". market, however, is required.
        @JvmStatic
        fun validateRule(requestBody: JSONObject) {
            val market: String = requestBody.optString("market", "")
            if (market.isEmpty() || market.length > 80) {
                Checks.failArgument("市场标识无效")
                return
            }
            val language: String = requestBody.optString("language", "und")
            if (language.isEmpty() || language.length > 40) {
                Checks.failArgument("语言标识无效")
                return
            }
            if (!requestBody.optString("status", "draft").matches("draft|approved|disabled".toRegex())) {
                Checks.failArgument("规则状态无效")
                return
            }
            if (!requestBody.optString("matchMode", "contains-any").matches("contains-any|contains-all|equals".toRegex())) {
                Checks.failArgument("匹配方式无效")
                return
            }
            if (!requestBody.optString("riskLevel", "low").matches("low|medium|high".toRegex())) {
                Checks.failArgument("风险等级无效")
                return
            }
            val terms: JSONArray? = requestBody.optJSONArray("terms")
            // terms must hold 1 to 12 entries. Within range, a non-string entry reads as "" and is
            // reported; the loop stops at the first bad term.
            if (terms != null && terms.length() != 0 && terms.length() <= 12) {
                for (index: Int in 0..<terms.length()) {
                    val term: String = terms.optString(index, "")
                    if (term.isEmpty() || term.length > 120) {
                        Checks.failArgument("规则词需为 1–120 字")
                        break
                    }
                }
                return
            }
            Checks.failArgument("规则词需为 1–12 项")
        }

        // Negative input is clamped to 0, so -5 encodes as the single byte 0x00. Example: 300
        // gives 0xAC then 0x02, at most 10 bytes for any Long.
        @JvmStatic
        fun encodeVarint(num: Long): ByteArray {
            var n = Math.max(0L, num)
            val output = ByteArrayOutputStream(10)
            do {
                var b = (n % 128).toInt()
                n /= 128
                if (n > 0) b += 128
                output.write(b)
            } while (n > 0)
            return output.toByteArray()
        }

        // Wire type 0 tag (field*8) followed by the varint value; field 9 with value 1 gives 0x48
        // 0x01.
        @JvmStatic
        fun encodeVarintField(field: Int, value: Long): ByteArray {
            return concatBytes(encodeVarint(field * 8L), encodeVarint(value))
        }

        // Builds a new volcengine connection. A null resourceId gets the built-in default, while a
        // given one is trimmed. The other credentials become "" when null, and ttsVoice is always
        // set to a fixed default voice.
        @JvmStatic
        @Throws(JSONException::class)
        fun buildVolcengineConnection(name: String, resourceId: String?, apiKey: String?, appId: String?, appKey: String?, accessKey: String?, targetLanguage: String?, outputMode: String?): JSONObject {
            val json = createConnection(name, "volcengine", "seed-liveinterpret-2.0-ast-v4", targetLanguage, outputMode, System.currentTimeMillis())
            json.put("config", JSONObject().put("resourceId", resourceId?.trim { it <= ' ' } ?: "volc.service_type.10053").put("apiKey", apiKey ?: "").put("appId", appId ?: "").put("appKey", appKey ?: "").put("accessKey", accessKey ?: "").put("ttsVoice", "en_female_dacey_uranus_bigtts"))
            return json
        }

        // Inserts or replaces a connection by id in a copy and makes it the selected one. The copy
        // is then validated as a whole.
        @JvmStatic
        @Throws(JSONException::class)
        fun saveConnection(source: JSONObject, connection: JSONObject): JSONObject? {
            val updated = JSONObject(source.toString())
            val connections = updated.getJSONArray("connections")
            val id = connection.optString("id", "")
            // The limit of 8 applies only to new ids; replacing an existing connection is allowed
            // even when the list is full.
            if (connections.length() >= 8 && findConnection(id, updated) == null) {
                Checks.failArgument("连接最多保存 8 条，请删除部分连接")
                return null
            }
            var replaced = false
            for (index in 0..<connections.length()) {
                val existing = connections.optJSONObject(index)
                if (existing != null && id == existing.optString("id", "")) {
                    // Replacing at the same index keeps the order of connections stable; only the
                    // first entry with a matching id is replaced.
                    connections.put(index, connection)
                    replaced = true
                    break
                }
            }
            if (!replaced) {
                connections.put(connection)
            }
            updated.put("selectedConnectionId", id)
            validateConfig(updated)
            return updated
        }

        // A formatter, when given, decides the text for every value, null included. Without one, a
        // null message appends the text "null" through StringBuilder.append.
        @JvmStatic
        @Throws(IOException::class)
        fun writeAll(builder: StringBuilder, message: Any?, formatter: ValueFormatter?) {
            if (formatter != null) {
                builder.append(formatter.format(message) as CharSequence?)
                return
            }
            if (message == null || message is CharSequence) {
                builder.append(message as CharSequence?)
                return
            }
            if (message is Char) {
                builder.append(message)
                return
            }
            builder.append(message.toString())
        }

        // Runs the block with a timeout; returns null once the timeout fires.
        @JvmStatic
        public fun awaitDelay(timeMillis: Long, block: BiCallback?, continuation: BaseContinuation): Any? {
            val state: TimeoutContinuation
            // The sign bit of label marks a resumption of this same state object. It is cleared
            // once, and the stored label then picks the step. Any other continuation starts a
            // fresh state.
            if (continuation is TimeoutContinuation && (continuation.label and Int.MIN_VALUE) != 0) {
                continuation.label = continuation.label - Int.MIN_VALUE
                state = continuation
            } else {
                state = TimeoutContinuation(continuation)
            }
            val result = state.result
            val label = state.label
            val holder: Holder
            val caught: CopyableCancellationException
            if (label == 0) {
                throwOnFailure(result)
                // A non-positive timeout returns null right away, without running block.
                if (timeMillis <= 0L) {
                    return null
                }
                holder = Holder()
                caught = try {
                    state.holder = holder
                    // label 1 is stored before block starts, so a resumption after suspension
                    // takes the result branch below.
                    state.label = 1
                    val scope = TimeoutCoroutine(timeMillis, state)
                    holder.timeoutCoroutine = scope
                    val context = scope.delegate.context
                    // The timeout is scheduled on the context's Delay with scope as its target.
                    // The completion handler registered next holds that handle, tying the
                    // scheduled work to the scope's completion.
                    val handle = RuntimeSupport.getDelay(context).scheduleAfter(scope.timeMillis, scope, scope.context)
                    LiveTranslatorUtils.invokeOnCompletion(scope, true, CancelOnCompleteHandler(handle))
                    // Runs block at once in the current thread. A COROUTINE_SUSPENDED outcome is
                    // handed back to the caller unchanged, and the final value arrives later
                    // through label 1.
                    val outcome: Any? = RuntimeSupport.startUndispatched(scope, false, scope, block)
                    val suspended = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
                    if (outcome === suspended) {
                        return suspended
                    }
                    return outcome
                } catch (e: CopyableCancellationException) {
                    e
                }
            } else {
                if (label != 1) {
                    Checks.failState("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                holder = state.holder
                caught = try {
                    throwOnFailure(result)
                    return result
                } catch (e: CopyableCancellationException) {
                    e
                }
            }
            // Only a cancellation raised by this call's own timeout coroutine becomes null. A
            // cancellation from any other coroutine is rethrown.
            if (caught.context !== holder.timeoutCoroutine) {
                throw caught
            }
            return null
        }

        // New connections get a random UUID id, a trimmed name, equal createdAt and updatedAt, and
        // outputMode "voice" when none is given.
        @JvmStatic
        @Throws(JSONException::class)
        fun createConnection(name: String, provider: String?, protocolKind: String?, targetLanguage: String?, outputMode: String?, timestamp: Long): JSONObject {
            return JSONObject().put("id", UUID.randomUUID().toString()).put("name", name.trim { it <= ' ' }).put("protocolKind", protocolKind).put("provider", provider).put("createdAt", timestamp).put("updatedAt", timestamp).put("targetLanguage", targetLanguage ?: "").put("outputMode", outputMode ?: "voice")
        }

        // Removes every entry with connectionId, which also drops duplicates, from a copy. At
        // least one connection must remain.
        @JvmStatic
        @Throws(JSONException::class)
        fun removeConnection(connectionId: String, source: JSONObject): JSONObject? {
            val updated = JSONObject(source.toString())
            val connections = updated.getJSONArray("connections")
            val remaining = JSONArray()
            for (index in 0..<connections.length()) {
                val connection = connections.optJSONObject(index)
                if (connection != null && connectionId != connection.optString("id", "")) {
                    remaining.put(connection)
                }
            }
            if (remaining.length() == 0) {
                Checks.failArgument("至少保留一条连接")
                return null
            }
            updated.put("connections", remaining)
            val selectedId: String = updated.optString("selectedConnectionId", "")
            // If the removed connection was selected, the selection moves to the first remaining
            // one; that entry is non-null because only objects were kept.
            if (connectionId == selectedId) {
                updated.put("selectedConnectionId", remaining.optJSONObject(0).optString("id"))
            }
            validateConfig(updated)
            return updated
        }

        // Measures the serialized UTF-8 size, so CJK characters count about three bytes each.
        // Above 8192 bytes it returns a user message; otherwise it returns null.
        @JvmStatic
        fun checkPayloadSize(value: JSONObject): String? {
            val payloadSize: Int = value.toString().toByteArray(StandardCharsets.UTF_8).size
            return if (payloadSize > 8192) "连接过多或过长，请删除部分连接后重试" else null
        }

        @JvmStatic
        public fun writeBytes(writer: BufferWriter, data: ByteArray) {
            writer.write(data, 0, data.size)
        }

        // Checks for cancellation first. Without a DispatchedContinuation it returns Unit at once.
        // Otherwise it schedules a resume with Unit and returns COROUTINE_SUSPENDED.
        @JvmStatic
        public fun yieldCoroutine(handle: BaseContinuation): Any? {
            val context = handle.context
            LiveTranslatorUtils.ensureActive(context)
            val intercepted = TranslationRouteUtils.interceptFrame(handle)
            val dispatched: DispatchedContinuation? = if (intercepted is DispatchedContinuation) intercepted else null
            val suspended = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
            val unit = Unit
            val outcome: Any?
            if (dispatched == null) {
                outcome = unit
            } else {
                val dispatcher = dispatched.dispatcher
                if (TranslationRouteUtils.isDispatchNeeded(dispatcher, context)) {
                    dispatched.state = unit
                    dispatched.resumeMode = 1
                    dispatcher.dispatch(context, dispatched)
                } else {
                    // When the dispatcher reports no dispatch needed, the context gets a
                    // YieldMarker added, and the continuation is still dispatched.
                    val yieldContext = context.plus(YieldMarker(YieldMarker.KEY))
                    dispatched.state = unit
                    dispatched.resumeMode = 1
                    dispatcher.dispatch(yieldContext, dispatched)
                }
                outcome = suspended
            }
            if (outcome === suspended) {
                return outcome
            }
            return unit
        }

        // Cuts by UTF-16 code units, so a surrogate pair at the boundary can be split; null
        // becomes "".
        @JvmStatic
        fun truncate(max: Int, value: String?): String {
            if (value == null) {
                return ""
            }
            return if (value.length > max) value.substring(0, max) else value
        }

        @JvmStatic
        fun checkParallelism(parallelism: Int) {
            if (parallelism >= 1) {
                return
            }
            Checks.failArgumentMessage(AppUtil.concatObjectAndString(parallelism, "Expected positive parallelism level, but got "))
        }

        // Checks text against the approved rules that apply to this region, language and time. It
        // returns flagged, the list of matches and the highest risk seen. Empty text gives
        // "no-match", and a missing or empty rule list gives "unknown".
        @JvmStatic
        @Throws(JSONException::class)
        fun evaluateRules(config: JSONObject, text: String?, region: String?, targetLanguage: String?, now: Long): JSONObject {
            val result = JSONObject().put("flagged", false).put("overallRisk", "no-match").put("matches", JSONArray()).put("disclaimer", "规则命中仅作风险提示，不构成法律意见")
            if (text == null || text.isEmpty()) {
                return result
            }
            val rules = config.optJSONArray("rules")
            if (rules == null || rules.length() == 0) {
                return result.put("overallRisk", "unknown")
            }
            var maxRiskValue = 0
            for (index in 0..<rules.length()) {
                val rule = rules.optJSONObject(index)
                if (rule == null || "approved" != rule.optString("status")) continue
                val market = rule.optString("market", "")
                // A rule applies when its market is "global" or equals region exactly; its
                // language must be "und" or equal targetLanguage.
                if ("global" != market && market != region) continue
                val language = rule.optString("language", "und")
                if ("und" != language && language != targetLanguage) continue
                val validFrom = rule.optLong("validFrom", 0L)
                val validUntil = rule.optLong("validUntil", 0L)
                // validFrom and validUntil of 0 mean no bound. Otherwise the window is [validFrom,
                // validUntil), so a rule stops applying at validUntil itself.
                if (!((validFrom == 0L || now >= validFrom) && (validUntil == 0L || now < validUntil))) continue
                val mode = rule.optString("matchMode", "contains-any")
                val terms = rule.optJSONArray("terms") ?: continue
                var matched: Boolean
                if ("equals" == mode) {
                    matched = false
                    for (k in 0..<terms.length()) {
                        if (terms.optString(k, "") == text) {
                            matched = true
                            break
                        }
                    }
                } else if ("contains-all" == mode) {
                    matched = true
                    for (k in 0..<terms.length()) {
                        if (!text.contains(terms.optString(k, ""))) {
                            matched = false
                            break
                        }
                    }
                } else {
                    matched = false
                    for (k in 0..<terms.length()) {
                        // contains-any matches on substrings, and String.contains("") is true, so
                        // an empty or non-string term (read as "") matches any text.
                        if (text.contains(terms.optString(k, ""))) {
                            matched = true
                            break
                        }
                    }
                }
                if (!matched) continue
                result.put("flagged", true)
                // Stored values are truncated to 200 characters (40 for riskLevel), so a single
                // oversized rule cannot bloat the result.
                result.getJSONArray("matches").put(JSONObject().put("ruleId", truncate(200, rule.optString("id", ""))).put("riskLevel", truncate(40, rule.optString("riskLevel", "low"))).put("reason", truncate(200, rule.optString("reason", ""))).put("suggestedAction", truncate(200, rule.optString("suggestedAction", ""))))
                // Any riskLevel other than "high" or "medium", including a missing one, ranks as
                // low.
                val riskLevel = if ("high" == rule.optString("riskLevel")) {
                    3
                } else if ("medium" == rule.optString("riskLevel")) {
                    2
                } else {
                    1
                }
                if (riskLevel > maxRiskValue) maxRiskValue = riskLevel
            }
            if (result.optBoolean("flagged")) {
                // Example: one medium and one low match give max 2 and "medium"; a single unknown
                // level gives 1 and "low".
                val riskLabel = if (maxRiskValue >= 3) {
                    "high"
                } else if (maxRiskValue != 2) {
                    "low"
                } else {
                    "medium"
                }
                result.put("overallRisk", riskLabel)
            }
            return result
        }

        // Closes closeable. If a cause is already pending, a failure in close is added to it as
        // suppressed and not thrown, so the first error stays primary.
        @JvmStatic
        @Throws(IOException::class)
        public fun closeFinally(closeable: Closeable?, cause: Throwable?) {
            if (closeable == null) {
                return
            }
            if (cause == null) {
                closeable.close()
            } else {
                try {
                    closeable.close()
                } catch (closeException: Throwable) {
                    cause.addSuppressed(closeException)
                }
            }
        }

        // Joins the arrays in order; null and empty items add nothing.
        @JvmStatic
        fun concatBytesList(bytes: ArrayList<ByteArray?>): ByteArray {
            val output = ByteArrayOutputStream()
            for (item in bytes) {
                if (item == null || item.isEmpty()) continue
                output.write(item, 0, item.size)
            }
            return output.toByteArray()
        }

        // Vararg form of concatBytesList; message builders depend on it dropping empty parts,
        // which leaves out absent optional fields.
        @JvmStatic
        fun concatBytes(vararg bytes: ByteArray?): ByteArray {
            val output = ByteArrayOutputStream()
            for (item in bytes) {
                if (item == null || item.isEmpty()) continue
                output.write(item, 0, item.size)
            }
            return output.toByteArray()
        }

        // Returns the first connection whose id equals connectionId, or null when either input is
        // missing or no id matches.
        @JvmStatic
        fun findConnection(connectionId: String?, configuration: JSONObject): JSONObject? {
            val connections = configuration.optJSONArray("connections")
            if (connections != null && connectionId != null) {
                for (index in 0..<connections.length()) {
                    val connection = connections.optJSONObject(index)
                    if (connection != null && connectionId == connection.optString("id", "")) {
                        return connection
                    }
                }
            }
            return null
        }

        // Compiles both shaders through compileShader, which throws on error, then creates and
        // links the program. On a link failure it reads the log, deletes the program and throws.
        @JvmStatic
        fun linkProgram(vertexSource: String?, fragmentSource: String?): Int {
            val vertexShader = compileShader(35633, vertexSource)
            val fragmentShader = compileShader(35632, fragmentSource)
            val programId = GLES20.glCreateProgram()
            if (programId == 0) {
                throw RuntimeException("Could not create program")
            }
            GLES20.glAttachShader(programId, vertexShader)
            GLES20.glAttachShader(programId, fragmentShader)
            GLES20.glLinkProgram(programId)
            val linkStatus = IntArray(1)
            GLES20.glGetProgramiv(programId, 35714, linkStatus, 0)
            if (linkStatus[0] != 1) {
                val message = "Could not link program: " + GLES20.glGetProgramInfoLog(programId)
                GLES20.glDeleteProgram(programId)
                throw RuntimeException(message)
            }
            return programId
        }

        // Fills textureIds with count new names. Texture i goes to unit base+i, on the target
        // chosen by external, with the same sampling and wrap parameters for every texture.
        // textureIds must hold at least count entries.
        @JvmStatic
        fun createTextures(count: Int, textureIds: IntArray, external: Boolean) {
            GLES20.glGenTextures(count, textureIds, 0)
            val textureTarget = if (external) 36197 else 3553
            for (i in 0 until count) {
                GLES20.glActiveTexture(33984 + i)
                GLES20.glBindTexture(textureTarget, textureIds[i])
                GLES20.glTexParameterf(textureTarget, 10241, 9729.0f)
                GLES20.glTexParameterf(textureTarget, 10240, 9729.0f)
                GLES20.glTexParameteri(textureTarget, 10242, 33071)
                GLES20.glTexParameteri(textureTarget, 10243, 33071)
            }
        }

        // Accepts 1 byte to 1 MiB. Field 1 is parsed as a nested message, varint 2 becomes the
        // code, bytes 3 are the data and field 4 is decoded as UTF-8. Varints 5 and 6 are read as
        // times, and the inner varint 3 and text 4 come from the nested message. Missing fields
        // read as 0 or empty.
        @JvmStatic
        fun parseFrame(frame: ByteArray?): ProtoFrame? {
            if (frame != null && frame.size != 0 && frame.size <= 1048576) {
                val fields = parseProtoFields(frame)
                val payloadFields = parseProtoFields(findBytesField(1, fields!!))
                val code = findLongField(2, fields).toInt()
                val data = findBytesField(3, fields)
                val message = String(findBytesField(4, fields), StandardCharsets.UTF_8)
                val startTime = findLongField(5, fields)
                val endTime = findLongField(6, fields)
                findLongField(7, fields)
                findLongField(8, fields)
                val innerValue = findLongField(3, payloadFields!!)
                val innerText = String(findBytesField(4, payloadFields), StandardCharsets.UTF_8)
                return ProtoFrame(code, data, message, startTime, endTime, innerValue, innerText)
            }
            Checks.failArgument("豆包帧长度无效")
            return null
        }

        @JvmStatic
        fun resetGlState(vararg attributeIndices: Int) {
            // The limit is queried once per process and then cached in glProgramTextureUnits, so
            // this first call must run on a thread with a current GL context.
            if (glProgramTextureUnits < 0) {
                val limits = IntArray(1)
                GLES20.glGetIntegerv(34921, limits, 0)
                glProgramTextureUnits = limits[0]
            }
            for (attributeIndex in attributeIndices) {
                // Indices that are negative or at or above the cached limit are skipped without
                // error.
                if (attributeIndex >= 0 && attributeIndex < glProgramTextureUnits) {
                    GLES20.glDisableVertexAttribArray(attributeIndex)
                }
            }
            // Unbinds both texture targets and the program, so the next draw starts from a neutral
            // state.
            GLES20.glBindTexture(36197, 0)
            GLES20.glBindTexture(3553, 0)
            GLES20.glUseProgram(0)
        }

        @JvmStatic
        public fun resumeWithException(dispatcher: Connector, t: Throwable) {
            var exception: Throwable = t
            // A CoroutineDispatcherException is unwrapped to its cause before delivery; this
            // assumes it always carries one.
            if (exception is CoroutineDispatcherException) {
                exception = exception.cause!!
            }
            // The receiver gets the failure wrapped in Failure, and the same exception is then
            // thrown to the caller.
            dispatcher.accept(Failure(exception))
            throw exception
        }

        // Builds the session start message. mode must be "s2s" or "s2t". Fields 1 to 6 are in
        // fixed order: hotword, varint 100, client identity, the start payload, the extra field 5
        // for s2s only, and the input block.
        @JvmStatic
        fun buildSessionConfig(hotword: String?, mode: String?, session_id: String?, vocab: Array<Array<String?>?>?): ByteArray? {
            if ("s2s" != mode && "s2t" != mode) {
                Checks.failArgument("豆包会话模式无效")
                return null
            }
            val inputParts = ArrayList<ByteArray?>()
            inputParts.add(encodeStringField(1, mode))
            inputParts.add(encodeStringField(2, "zh"))
            inputParts.add(encodeStringField(3, session_id))
            val replacements = ArrayList<ByteArray?>()
            if (vocab != null) {
                for (currentReplacement in vocab) {
                    // Replacement pairs are trimmed; rows shorter than two, or with either side
                    // blank after trimming, are dropped silently.
                    if (currentReplacement != null && currentReplacement.size >= 2) {
                        val key = currentReplacement[0]?.trim { it <= ' ' } ?: ""
                        val value = currentReplacement[1]?.trim { it <= ' ' } ?: ""
                        if (!key.isEmpty() && !value.isEmpty()) {
                            replacements.add(encodeBytesField(10, concatBytes(encodeStringField(1, key), encodeStringField(2, value))))
                        }
                    }
                }
            }
            // All pairs go into a single field-100 block, which is left out when no pair survived.
            val correctionTable = if (replacements.isEmpty()) ByteArray(0) else encodeBytesField(100, concatBytesList(replacements))
            if (correctionTable.size > 0) {
                inputParts.add(correctionTable)
            }
            // A null or empty hotword still yields field 1, as the two bytes 0x0A 0x00, because
            // encodeBytesField always writes its header.
            return concatBytes(
                encodeBytesField(1, concatBytes(encodeStringField(6, hotword))),
                encodeVarintField(2, 100L),
                encodeBytesField(3, concatBytes(encodeStringField(1, "acme-live-translation-android"), encodeStringField(2, "android"))),
                buildStartPayload(null),
                if ("s2s" == mode) encodeBytesField(5, concatBytes(encodeStringField(4, "pcm"), encodeVarintField(7, 16000L))) else ByteArray(0),
                encodeBytesField(6, concatBytesList(inputParts))
            )
        }

        // Returns the bytes of the first length-delimited entry for field. Varint entries with the
        // same number are skipped, and an absent field gives an empty array.
        @JvmStatic
        fun findBytesField(field: Int, fields: ArrayList<ProtoField>): ByteArray {
            for (protoField in fields) {
                if (protoField.number == field) {
                    val bytes = protoField.bytes
                    if (bytes != null) {
                        return bytes
                    }
                }
            }
            return ByteArray(0)
        }

        // Returns the first varint entry for field; length-delimited entries are ignored, and an
        // absent field gives 0.
        @JvmStatic
        fun findLongField(field: Int, fields: ArrayList<ProtoField>): Long {
            for (protoField in fields) {
                if (protoField.number == field && protoField.bytes == null) {
                    return protoField.value
                }
            }
            return 0L
        }

        // Walks forward from startNode until a node with at least segmentId, creating missing nodes through block.
        @JvmStatic
        public fun seekChannel(startNode: Node, segmentId: Long, block: BiCallback): Any {
            var current = startNode
            // Removed nodes are stepped over even when their id is already large enough.
            while (current.id < segmentId || current.isRemoved()) {
                val nextEntry = current.nextOrClosed()
                val closed = CLOSED
                if (nextEntry === closed) {
                    return closed
                }
                var nextNode = nextEntry as Node?
                if (nextNode == null) {
                    // Nodes are created lazily with the next id. If another thread links a node
                    // first, trySetNext fails and the loop reads that winner instead of using this
                    // one.
                    nextNode = block.apply(current.id + 1L, current) as Node
                    if (!current.trySetNext(nextNode)) {
                        continue
                    }
                    // When current was removed while the new node was being linked, remove() is
                    // called again now that a successor exists.
                    if (current.isRemoved()) {
                        current.remove()
                    }
                }
                current = nextNode
            }
            return current
        }

        // Throws any close cause. An open channel whose write buffer is below 1 MiB returns Unit
        // without flushing. A closed channel or a full buffer goes to flush, which may suspend.
        @JvmStatic
        fun awaitFlush(block: BufferedReadChannel, thunk: BaseContinuation): Any? {
            val error = block.closedCause()
            if (error != null) {
                throw error
            }
            if (!block.isClosedForWrite()) {
                val buffer = block.writeBuffer()
                if (buffer.size.toInt() < 1048576) {
                    return Unit
                }
            }
            val flushResult: Any? = block.flush(thunk)
            if (flushResult === kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED) {
                return flushResult
            }
            return Unit
        }

        @JvmStatic
        @Throws(IOException::class)
        public fun readAmfValue(inputStream: InputStream): MessageCodec? {
            // The first byte is the type marker; end of stream (-1) matches no type and is
            // reported as unsupported.
            val payload: Int = inputStream.read()
            val amfType = AmfType.values().find { it.marker == payload }
            if (amfType != null) {
                val value: MessageCodec
                // The branches follow the enum's ordinal, not the marker value, so reordering
                // AmfType changes the decoding. Ordinal 7 and anything past 12 are reported as
                // unimplemented.
                when (amfType.ordinal) {
                    0 -> value = AmfNumber(0.0)
                    1 -> value = AmfBoolean(false)
                    2 -> value = AmfString()
                    3 -> value = AmfObject()
                    4 -> value = AmfTyped(0)
                    5 -> value = AmfTyped(1)
                    6 -> value = AmfUndefined()
                    8 -> value = AmfValue(ArrayList<MessageCodec>())
                    9 -> {
                        // The date is prefilled with SystemClock.elapsedRealtime() before readFrom
                        // consumes its bytes.
                        val now = SystemClock.elapsedRealtime().toDouble()
                        val date = AmfDate()
                        value = date
                        date.value = now
                    }
                    10 -> value = AmfValue("")
                    11 -> value = AmfTyped(2)
                    12 -> value = AmfXmlDocumentValue("")
                    else -> {
                        Checks.failWithPrefix(amfType.name, "Unimplemented AMF data type: ")
                        return null
                    }
                }
                value.readFrom(inputStream)
                return value
            }
            Checks.failUnsupported(AppUtil.concatObjectAndString(payload, "Unimplemented AMF data type: "))
            return null
        }

        // Maps the display rotation codes 0, 1, 2 and 3 to 90, 0, 270 and 180. It returns 0 when
        // no window service is available or the code is unknown.
        @JvmStatic
        fun getDisplayRotation(context: Context): Int {
            val windowManager = context.getSystemService("window") as WindowManager?
            if (windowManager == null) {
                return 0
            }
            return when (windowManager.defaultDisplay.rotation) {
                0 -> 90
                1 -> 0
                2 -> 270
                3 -> 180
                else -> 0
            }
        }

        // Last value reached when stepping from `from` towards `to` by `step`.
        @JvmStatic
        public fun closestStep(from: Int, to: Int, step: Int): Int {
            // Example: from 0 to 10 with step 3 gives toRemainder 1 and fromRemainder 0, so
            // difference 1 and the result 9, the last of 0, 3, 6, 9.
            if (step > 0) {
                if (from < to) {
                    val toMod = to % step
                    val toRemainder = if (toMod < 0) toMod + step else toMod
                    val fromMod = from % step
                    val difference = (toRemainder - (if (fromMod < 0) fromMod + step else fromMod)) % step
                    return to - (if (difference < 0) difference + step else difference)
                }
            } else {
                if (step >= 0) {
                    Checks.failArgument("Step is zero.")
                    return 0
                }
                // Example: from 10 to 0 with step -3 gives fromRemainder 1 and toRemainder 0, so
                // the result is 1, the last of 10, 7, 4, 1. If the range is empty in the step's
                // direction, to is returned.
                if (from > to) {
                    val absStep = -step
                    val fromMod = from % absStep
                    val fromRemainder = if (fromMod < 0) fromMod + absStep else fromMod
                    val toMod = to % absStep
                    val difference = (fromRemainder - (if (toMod < 0) toMod + absStep else toMod)) % absStep
                    return (if (difference < 0) difference + absStep else difference) + to
                }
            }
            return to
        }

        // Reads the whole raw resource one byte at a time and decodes it with the platform default
        // charset. An IOException is rethrown as RuntimeException with its message.
        @JvmStatic
        public fun readRawResource(context: Context, resourceId: Int): String {
            try {
                val resource = context.resources.openRawResource(resourceId)
                val buffer = ByteArrayOutputStream()
                var byte = resource.read()
                while (byte != -1) {
                    buffer.write(byte)
                    byte = resource.read()
                }
                val text = buffer.toString()
                resource.close()
                return text
            } catch (e: IOException) {
                throw RuntimeException("Read shader from disk failed: " + e.message)
            }
        }

    }

}
