/*
 * Top-level helpers in four groups: JSON edits to a product catalog and to rule and term lists,
 * sanitized diagnostics reports, byte-level encoders and decoders for streams and segmented
 * buffers, and coroutine start and resume plumbing. Catalog edits go from applyKnowledgeEdit
 * through checkRevision, findProduct, nextProductVersion, validateProduct, upsertProduct and
 * appendHistory. Each accepted edit works on a deepCopy and returns it with revision one above the
 * expected value, so a caller holding an older revision is rejected. The coroutine helpers share
 * one rule, used by runBlocking, startAsync and withContextCall: contexts are joined with
 * combineContexts, and DefaultDispatcher is added only when no dispatcher is present.
 */
@file:JvmName("ContinuationHelpers")

package unnamed

import android.media.MediaCodec
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.math.BigDecimal
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.spec.ECPoint
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.LockSupport
import java.util.logging.Logger
import java.util.regex.Pattern
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.jvm.internal.FunctionBase
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Shared zero-length result that the one-argument collectionToArray returns for an empty
 * collection, so no new array is allocated on each call.
 */
@JvmField
val EMPTY_OBJECT_ARRAY: Array<Any?> = arrayOfNulls(0)

@JvmField
val COMPLETING_ALREADY = TaggedText(2, "COMPLETING_ALREADY")

@JvmField
val COMPLETING_WAITING_CHILDREN = TaggedText(2, "COMPLETING_WAITING_CHILDREN")

@JvmField
val COMPLETING_RETRY = TaggedText(2, "COMPLETING_RETRY")

@JvmField
val TOO_LATE_TO_CANCEL = TaggedText(2, "TOO_LATE_TO_CANCEL")

@JvmField
val SEALED = TaggedText(2, "SEALED")

@JvmField
val EMPTY_FALSE = ConnectionState(false)

@JvmField
val EMPTY_TRUE = ConnectionState(true)

/**
 * Suffixes that sanitizeJsonValue drops. Keys are first lowercased and stripped of underscores and
 * hyphens, then matched with endsWith, so "Access_Token" becomes "accesstoken" and is removed.
 * Because "key" is a suffix here, any key ending in "key" is dropped as well.
 */
@JvmField
val SENSITIVE_KEYS =
    arrayOf(
        "text",
        "transcript",
        "translation",
        "audio",
        "cookie",
        "authorization",
        "token",
        "secret",
        "password",
        "apikey",
        "message",
        "reason",
        "error",
        "path",
        "url",
        "key",
    )

@JvmField
val HEX_DIGITS =
    charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

/**
 * The id is "product_" followed by the hex of System.nanoTime and the hex of a random int below
 * 16777215. It uses only lowercase hex digits after the prefix, which fits the pattern
 * validateProduct requires. Uniqueness rests only on the time and random parts; nothing here looks
 * at existing ids.
 */
fun newProductId(): String {
    return "product_" +
        (java.lang.Long.toHexString(System.nanoTime()) +
            java.lang.Integer.toHexString((Math.random() * 1.6777215E7).toInt()))
}

/**
 * Returns one more than the highest version recorded for this id, looking at both the product's
 * own "version" and every history entry with a matching productId. Example: the current product
 * has version 3 and history holds 2, 3 and 5 for it, so the result is 6. An unknown id with no
 * history gives 1.
 */
fun nextProductVersion(productId: String, products: JSONObject): Int {
    val current: JSONObject? = findProduct(productId, products)
    var version: Int = if (current == null) 0 else current.optInt("version", 0)
    val history: JSONArray? = products.optJSONArray("history")
    if (history != null) {
        for (i in 0 until history.length()) {
            val entry: JSONObject? = history.optJSONObject(i)
            if (entry != null && productId == entry.optString("productId")) {
                version = Math.max(version, entry.optInt("version", 0))
            }
        }
    }
    // Stopping at Int.MAX_VALUE keeps version + 1 from wrapping to a negative number; at that
    // point the call is rejected through ErrorLogger instead.
    if (version != Int.MAX_VALUE) {
        return version + 1
    }
    ErrorLogger.failIllegalArgument("商品版本已达上限")
    return 0
}

/**
 * Wraps the block in IoBlockBody and hands it to withContextCall with IoDispatcher. The result is
 * therefore either the block's value or COROUTINE_SUSPENDED, as withContextCall decides.
 */
fun runOnIoDispatcher(block: () -> Unit, continuation: AbstractChildJob): Any? =
    withContextCall(IoDispatcher.INSTANCE, IoBlockBody(block, null, 1), continuation)

/**
 * Hashes "context-memory:" plus the key as UTF-8 with SHA-256 and renders the 32-byte digest as 64
 * lowercase hex characters, high nibble first. A null or empty key is rejected through ErrorLogger
 * and gives null.
 */
fun hashAccountKey(accountKey: String?): String? {
    if (accountKey != null && !accountKey.isEmpty()) {
        try {
            val digest: ByteArray =
                MessageDigest.getInstance("SHA-256")
                    .digest(("context-memory:$accountKey").toByteArray(StandardCharsets.UTF_8))
            val out = StringBuilder(64)
            for (value in digest) {
                // The byte is sign-extended to an Int before the shift, so the mask 0x0f is what
                // keeps only the high nibble. Example: byte -1 becomes 0xffffffff, ushr 4 and 0x0f
                // gives 15, written as 'f'.
                out.append(Character.forDigit((value.toInt() ushr 4) and 0x0f, 16))
                out.append(Character.forDigit(value.toInt() and 0x0f, 16))
            }
            return out.toString()
        } catch (exception: NoSuchAlgorithmException) {
            // Every Java platform must provide SHA-256, so a missing algorithm is treated as a
            // broken runtime rather than as bad input.
            throw IllegalStateException(exception)
        }
    }
    ErrorLogger.failIllegalArgument("账号标识无效")
    return null
}

/**
 * Reports only whether credentials are configured and the names of the other keys present, never
 * their values. A null source gives {"configured": false} with no presentFields array. Field order
 * follows the iteration order of JSONObject.keys.
 */
@Throws(JSONException::class)
fun credentialSummary(source: JSONObject?): JSONObject {
    val out = JSONObject()
    if (source == null) {
        return out.put("configured", false)
    }
    out.put("configured", source.optBoolean("configured", false))
    val fields = JSONArray()
    val iterator = source.keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        if ("configured" == key) {
            continue
        }
        fields.put(key)
    }
    return out.put("presentFields", fields)
}

/**
 * Linear scan of the "products" array in which the first object with a matching "id" wins and
 * non-object entries are skipped. The returned object is live inside products, so callers that
 * mutate it first call this on a deepCopy. A missing array gives null.
 */
fun findProduct(productId: String, products: JSONObject): JSONObject? {
    val array = products.optJSONArray("products") ?: return null
    for (i in 0 until array.length()) {
        val product = array.optJSONObject(i)
        if (product != null && productId == product.optString("id", "")) {
            return product
        }
    }
    return null
}

/**
 * Uses getJSONArray, so a catalog without "history" throws JSONException; catalogs built by
 * emptyProductCatalog always have one. The snapshot is deep-copied so later edits to the product
 * object do not change the recorded entry. "at" is wall-clock milliseconds.
 */
@Throws(JSONException::class)
fun appendHistory(
    products: JSONObject,
    productId: String,
    version: Int,
    changeKind: String,
    snapshot: JSONObject,
) {
    products
        .getJSONArray("history")
        .put(
            JSONObject().put("productId", productId)
                .put("version", version)
                .put("changeKind", changeKind)
                .put("at", System.currentTimeMillis())
                .put("snapshot", deepCopy(snapshot)),
        )
}

/**
 * Copies size bytes of source, starting at absolute index offset, into output and advances
 * output's position by size. Source's limit is restored afterwards, but its position is left at
 * offset + size. The casts to Buffer call the base-class methods directly.
 */
fun putBufferSlice(output: ByteBuffer, source: ByteBuffer, offset: Int, size: Int) {
    val oldLimit: Int = source.limit()
    (source as Buffer).position(offset)
    (source as Buffer).limit(offset + size)
    output.put(source)
    (source as Buffer).limit(oldLimit)
}

/**
 * Combines two adjacent chars as first * 128 + second. Example: "AB" at index 0 gives 65 * 128 +
 * 66 = 8386. index + 1 must be inside the string.
 */
fun charPairValue(index: Int, text: String): Int {
    return (text[index].code shl 7) + text[index + 1].code
}

/**
 * Reads in 8192-byte chunks until read returns -1; the output starts at 8192 bytes or at
 * available(), whichever is larger. The stream is not closed here.
 */
@Throws(IOException::class)
fun readAllBytes(input: InputStream): ByteArray {
    val out = ByteArrayOutputStream(Math.max(8192, input.available()))
    val buffer = ByteArray(8192)
    var read: Int = input.read(buffer)
    while (read >= 0) {
        out.write(buffer, 0, read)
        read = input.read(buffer)
    }
    return out.toByteArray()
}

/**
 * Big-endian unsigned 16-bit read with a result in 0..65535. Example: bytes 0x12 0x34 give 4660.
 */
@Throws(IOException::class)
fun readUnsignedShort(input: InputStream): Int {
    val bytes = ByteArray(2)
    readFully(input, bytes)
    return ((bytes[0].toInt() and 0xff) shl 8) or (bytes[1].toInt() and 0xff)
}

/**
 * Reads exactly four bytes and decodes them big-endian through bytesToInt32, so 00 00 01 00 gives
 * 256.
 */
@Throws(IOException::class)
fun readInt32(input: InputStream): Int {
    val bytes = ByteArray(4)
    readFully(input, bytes)
    return bytesToInt32(bytes)
}

/**
 * A single read may return fewer bytes than asked for, so the loop keeps filling from the current
 * count. Hitting end of stream before the array is full reports "End of stream" through
 * ErrorLogger.throwIoError.
 */
@Throws(IOException::class)
fun readFully(input: InputStream, target: ByteArray) {
    var read = 0
    while (read < target.size) {
        val count = input.read(target, read, target.size - read)
        if (count == -1) {
            ErrorLogger.throwIoError("End of stream")
            break
        }
        read += count
    }
}

/**
 * Builds a copy for diagnostics. Values deeper than depth 6 become JSONObject.NULL, so at most
 * seven levels survive. Keys matching SENSITIVE_KEYS are dropped, strings are cut to 240 code
 * points, and numbers and booleans pass unchanged. Any other type, including JSONObject.NULL
 * itself, becomes JSONObject.NULL.
 */
fun sanitizeJsonValue(depth: Int, value: Any?): Any {
    if (depth > 6 || value == null) {
        return JSONObject.NULL
    }
    if (value is JSONObject) {
        val result = JSONObject()
        val keys = value.keys()
        loop@ while (keys.hasNext()) {
            val key = keys.next() ?: continue
            // Normalizing before the suffix test makes "api-key", "API_KEY" and "apiKey" all
            // become "apikey", so a sensitive key is matched whatever its casing or separators.
            val normalized =
                key.lowercase(Locale.ROOT)
                    .replace("_", "")
                    .replace("-", "")
            for (sensitive in SENSITIVE_KEYS) {
                if (normalized.endsWith(sensitive)) {
                    continue@loop
                }
            }
            // If put throws for a value, that key is left out instead of failing the whole report.
            try {
                result.put(key, sanitizeJsonValue(depth + 1, value.opt(key)))
            } catch (exception: Exception) {
            }
        }
        return result
    }
    if (value is JSONArray) {
        val result = JSONArray()
        for (i in 0 until value.length()) {
            result.put(sanitizeJsonValue(depth + 1, value.opt(i)))
        }
        return result
    }
    if (value is String) {
        // Counting code points rather than chars keeps a surrogate pair whole. offsetByCodePoints
        // gives the char index where the 241st code point would start, so exactly 240 code points
        // are kept.
        return if (value.codePointCount(0, value.length) <= 240) {
            value
        } else {
            value.substring(0, value.offsetByCodePoints(0, 240))
        }
    }
    if (value is Number || value is Boolean) {
        return value
    }
    return JSONObject.NULL
}

/**
 * Removes a leading 00 00 00 01 or 00 00 01 start code from a duplicate, so the caller's position
 * and limit stay as they were. The bytes are read at absolute indexes 0 to 3, not from the current
 * position. A buffer with a limit below 4 is returned whole, even if it begins with a 3-byte start
 * code.
 */
fun stripNalStartCode(buffer: ByteBuffer): ByteBuffer {
    val view = buffer.duplicate()
    var offset = 0
    if (view.limit() >= 4) {
        if (view[0].toInt() == 0 && view[1].toInt() == 0 && view[2].toInt() == 0 && view[3].toInt() == 1) {
            offset = 4
        } else if (view[0].toInt() == 0 && view[1].toInt() == 0 && view[2].toInt() == 1) {
            offset = 3
        }
    }
    (view as Buffer).position(offset)
    return view.slice()
}

/**
 * The codec config of an OBU stream: every OBU re-written with an explicit length (parseTlvRecords),
 * one after another. The caller's position and limit stay unchanged.
 */
fun toCodecBuffer(buffer: ByteBuffer): ByteBuffer {
    val view = buffer.duplicate()
    val bytes = ByteArray(view.remaining())
    view.get(bytes)
    val out = ByteArrayOutputStream()
    // parseTlvRecords has already set the explicit-length flag on every header and supplied its
    // LEB128 bytes, so each record is written back as header, length and payload. Trailing bytes
    // the parser could not read are not part of the output.
    for (obu in parseTlvRecords(bytes)) {
        out.write(obu.header)
        out.write(obu.leb128)
        out.write(obu.data)
    }
    return ByteBuffer.wrap(out.toByteArray())
}

/**
 * Works on the caller's buffer, not a duplicate, so its position and limit stay moved afterwards.
 * Setting the limit first avoids rejecting a new position past the old limit. A region outside the
 * capacity makes these calls throw, the error is ignored, and slice covers whatever position and
 * limit resulted.
 */
fun sliceRegion(buffer: ByteBuffer, region: FrameInfo): ByteBuffer {
    val offset = region.offset
    try {
        (buffer as Buffer).limit(offset + region.size)
        (buffer as Buffer).position(offset)
    } catch (exception: Exception) {
    }
    return buffer.slice()
}

/**
 * Optimistic concurrency check: a catalog without "revision" counts as 0, and any other value than
 * expectedRevision is rejected through ErrorLogger.
 */
fun checkRevision(products: JSONObject, expectedRevision: Long) {
    if (products.optLong("revision", 0L) == expectedRevision) {
        return
    }
    ErrorLogger.failIllegalArgument("商品资料已更新，请刷新后重试")
}

/**
 * `direct` expects `continuation` to be a `DispatchedContinuation` and resumes its inner
 * continuation on this thread with the thread context of that continuation's context installed.
 */
fun resumeWithResult(outcome: CancellableCont, continuation: Connector, direct: Boolean) {
    // A failed state is wrapped in Failure so the continuation receives the exception; any other
    // state is unwrapped by successfulResult.
    val value = outcome.takeState()
    val fail = outcome.exceptionalResult(value)
    val result: Any? = if (fail != null) Failure(fail) else outcome.successfulResult(value)
    if (!direct) {
        continuation.accept(result)
        return
    }
    val dispatched = continuation as DispatchedContinuation
    val delegate = dispatched.continuation
    val countOrElement = dispatched.countOrElement
    val context = delegate.context
    // resumeWithCount installs the thread context elements of the delegate's context and returns
    // the previous value. NO_THREAD_ELEMENTS means nothing was installed, so there is nothing for
    // a ThreadLocalContext to record.
    val oldValue = LiveTranslatorUtils.resumeWithCount(context, countOrElement)
    val localContext =
        if (oldValue !== LiveTranslatorUtils.NO_THREAD_ELEMENTS) {
            updateUndispatchedCompletion(delegate, context, oldValue)
        } else {
            null
        }
    try {
        delegate.accept(result)
    } finally {
        // The previous thread context is restored here unless a ThreadLocalContext took over the
        // saved value and has not yet cleared it; in that case restoring is left to that context.
        if (localContext == null || localContext.isThreadLocalCleared()) {
            LiveTranslatorUtils.checkResult(context, oldValue)
        }
    }
}

/**
 * Runs block on a BlockingCoroutine tied to the current thread and the event loop from
 * CurrentTaskHolder, then pumps that loop until the coroutine completes. A thread interrupt
 * cancels the coroutine with InterruptedException, but the loop still waits for completion. The
 * final state is returned, or its exception is thrown when it is a CompletedExceptionally.
 */
fun runBlocking(block: BiCallback): Any? {
    val currentLoop = CurrentTaskHolder.current()
    val combined = combineContexts(EmptyContext.INSTANCE, currentLoop, true)
    val defaultDispatcher = DefaultDispatcher.INSTANCE
    // DefaultDispatcher is added only when the combined context has no dispatcher, so a dispatcher
    // supplied by the caller or the event loop is kept.
    val baseContext =
        if (combined !== defaultDispatcher && combined.get(ByteStrings.dispatcherKey) == null) {
            combined.plus(defaultDispatcher)
        } else {
            combined
        }
    val coroutine = BlockingCoroutine(baseContext, Thread.currentThread(), currentLoop)
    coroutine.runCoroutine(CoroutineStartMode.DEFAULT, coroutine, block)
    val loop = coroutine.eventLoop
    loop?.incrementUseCount(false)
    try {
        while (true) {
            // processNextEvent runs one queued task and returns how long to wait for the next;
            // without a loop the thread waits until it is unparked.
            val waitNanos = if (loop != null) loop.processNextEvent() else Long.MAX_VALUE
            if (coroutine.isCompleted()) {
                break
            }
            // The coroutine is passed as the park blocker. Completion is re-checked on every pass
            // because parkNanos can return early or spuriously.
            LockSupport.parkNanos(coroutine, waitNanos)
            if (Thread.interrupted()) {
                coroutine.cancelWithCause(InterruptedException())
            }
        }
    } finally {
        loop?.decrementUseCount(false)
    }
    val state = coroutine.state()
    val failure = state as? CompletedExceptionally
    if (failure != null) {
        throw failure.exception
    }
    return state
}

/**
 * Skips the call when the executor is shut down or terminated; otherwise it blocks for at most
 * timeoutMillis. Timeouts, rejection, interruption and exceptions from block are all ignored. A
 * timed-out task is not cancelled by Future.get and may keep running.
 */
fun submitAndWait(executor: ThreadPoolExecutor, timeoutMillis: Long, block: () -> Unit) {
    try {
        if (!executor.isTerminated && !executor.isShutdown) {
            executor.submit(BlockTask(2, block)).get(timeoutMillis, TimeUnit.MILLISECONDS)
        }
    } catch (exception: Exception) {
    }
}

/**
 * Maps JVM class names and primitive type names to Kotlin simple names. Example: "int" and
 * "java.lang.Integer" both give "Int", "java.util.Map$Entry" gives "Entry", and each primitive
 * companion gives "Companion". Names not listed give null.
 */
fun kotlinSimpleNameOf(className: String): String? {
    return when (className) {
        "kotlin.jvm.internal.DoubleCompanionObject",
        "kotlin.jvm.internal.ByteCompanionObject",
        "kotlin.jvm.internal.CharCompanionObject",
        "kotlin.jvm.internal.LongCompanionObject",
        "kotlin.jvm.internal.ShortCompanionObject",
        "kotlin.jvm.internal.EnumCompanionObject",
        "kotlin.jvm.internal.FloatCompanionObject",
        "kotlin.jvm.internal.StringCompanionObject",
        "kotlin.jvm.internal.BooleanCompanionObject",
        "kotlin.jvm.internal.IntCompanionObject",
        -> "Companion"
        "java.lang.Integer", "int" -> "Int"
        "java.lang.Cloneable" -> "Cloneable"
        "java.lang.annotation.Annotation" -> "Annotation"
        "java.lang.Comparable" -> "Comparable"
        "java.util.Map" -> "Map"
        "java.util.Set" -> "Set"
        "double", "java.lang.Double" -> "Double"
        "java.lang.CharSequence" -> "CharSequence"
        "java.util.Collection" -> "Collection"
        "java.lang.Float", "float" -> "Float"
        "java.lang.Short", "short" -> "Short"
        "java.util.Map\$Entry" -> "Entry"
        "byte", "java.lang.Byte" -> "Byte"
        "char", "java.lang.Character" -> "Char"
        "long", "java.lang.Long" -> "Long"
        "boolean", "java.lang.Boolean" -> "Boolean"
        "java.util.List" -> "List"
        "java.lang.Enum" -> "Enum"
        "java.util.Iterator" -> "Iterator"
        "java.util.ListIterator" -> "ListIterator"
        "java.lang.Number" -> "Number"
        "java.lang.Object" -> "Any"
        "java.lang.String" -> "String"
        "java.lang.Iterable" -> "Iterable"
        "java.lang.Throwable" -> "Throwable"
        "kotlin.jvm.functions.Function0" -> "Function0"
        "kotlin.jvm.functions.Function1" -> "Function1"
        "kotlin.jvm.functions.Function2" -> "Function2"
        "kotlin.jvm.functions.Function3" -> "Function3"
        "kotlin.jvm.functions.Function4" -> "Function4"
        "kotlin.jvm.functions.Function5" -> "Function5"
        "kotlin.jvm.functions.Function6" -> "Function6"
        "kotlin.jvm.functions.Function7" -> "Function7"
        "kotlin.jvm.functions.Function8" -> "Function8"
        "kotlin.jvm.functions.Function9" -> "Function9"
        "kotlin.jvm.functions.Function10" -> "Function10"
        "kotlin.jvm.functions.Function11" -> "Function11"
        "kotlin.jvm.functions.Function12" -> "Function12"
        "kotlin.jvm.functions.Function13" -> "Function13"
        "kotlin.jvm.functions.Function14" -> "Function14"
        "kotlin.jvm.functions.Function15" -> "Function15"
        "kotlin.jvm.functions.Function16" -> "Function16"
        "kotlin.jvm.functions.Function17" -> "Function17"
        "kotlin.jvm.functions.Function18" -> "Function18"
        "kotlin.jvm.functions.Function19" -> "Function19"
        "kotlin.jvm.functions.Function20" -> "Function20"
        "kotlin.jvm.functions.Function21" -> "Function21"
        "kotlin.jvm.functions.Function22" -> "Function22"
        else -> null
    }
}

/**
 * The rebuilt response keeps the status and headers but replaces the body with UnreadableBody,
 * which carries the same content type and length. The original body is not closed here.
 */
fun withoutBody(response: HttpResponse): HttpResponse {
    val builder = response.newBuilder()
    val body = response.body
    builder.body = UnreadableBody(body.contentType(), body.contentLength())
    return builder.build()
}

/**
 * Opens a non-blocking channel, applies socket options and starts the connection. Any failure,
 * including cancellation during connect, closes the channel before rethrowing, so a failed attempt
 * does not leave an open channel behind.
 */
@Throws(IOException::class)
suspend fun connectSocket(
    manager: SelectorHost,
    endpoint: SocketEndpoint,
    retryCode: RetryState,
): SocketConnection {
    val opened = manager.selectorProvider.openSocketChannel()
    try {
        SocketOptions.applySocketOptions(opened, retryCode)
        opened.configureBlocking(false)
        val connection = SocketConnection(opened, manager, retryCode)
        connection.connect(endpoint.address)
        return connection
    } catch (error: Throwable) {
        opened.close()
        throw error
    }
}

/**
 * The array is sized from collection.size but follows the iterator, so a collection that yields
 * fewer elements is trimmed and one that yields more is grown. Example: size 4 but six elements;
 * after the fourth element grown = (4 * 3 + 1) ushr 1 = 6.
 */
fun collectionToArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size != 0) {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            var result: Array<Any?> = arrayOfNulls(size)
            var next = 0
            while (true) {
                val nextValue = next + 1
                result[next] = iterator.next()
                if (nextValue >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // Growth is about 1.5 times. A result that is not larger means the
                    // multiplication overflowed, so the size is capped at 2147483645, and
                    // OutOfMemoryError is thrown once that cap is reached.
                    var grown = (nextValue * 3 + 1) ushr 1
                    if (grown <= nextValue) {
                        grown = 2147483645
                        if (nextValue >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                    }
                    result = Arrays.copyOf(result, grown)
                } else if (!iterator.hasNext()) {
                    // The iterator ended before the array was full, so only the filled prefix is
                    // returned.
                    return Arrays.copyOf(result, nextValue)
                }
                next = nextValue
            }
        }
    }
    return EMPTY_OBJECT_ARRAY
}

/**
 * Fills dummy when it is large enough; otherwise a new array with dummy's component type is used,
 * so typed arrays keep their runtime type. When dummy has room to spare, the slot after the last
 * element is set to null. An empty collection only nulls dummy[0].
 */
@Suppress("UNCHECKED_CAST")
fun collectionToArray(collection: Collection<*>, dummy: Array<Any?>): Array<Any?> {
    val size = collection.size
    var next = 0
    if (size == 0) {
        if (dummy.size > 0) {
            dummy[0] = null
            return dummy
        }
    } else {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            var result: Array<Any?> =
                if (size <= dummy.size) {
                    dummy
                } else {
                    java.lang.reflect.Array.newInstance(dummy.javaClass.componentType, size) as Array<Any?>
                }
            while (true) {
                val nextValue = next + 1
                result[next] = iterator.next()
                if (nextValue >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    var grown = (nextValue * 3 + 1) ushr 1
                    if (grown <= nextValue) {
                        grown = 2147483645
                        if (nextValue >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                    }
                    result = Arrays.copyOf(result, grown)
                } else if (!iterator.hasNext()) {
                    // Only the caller's own array gets the null terminator. A freshly allocated or
                    // grown array is trimmed to the element count instead.
                    if (result === dummy) {
                        dummy[nextValue] = null
                        return dummy
                    }
                    return Arrays.copyOf(result, nextValue)
                }
                next = nextValue
            }
        }
        if (dummy.size > 0) {
            dummy[0] = null
        }
    }
    return dummy
}

/**
 * Copies from index 0 up to the limit regardless of the current position, using a duplicate so the
 * caller's position and limit are not touched.
 */
fun copyBufferBytes(buffer: ByteBuffer): ByteArray {
    val limit = buffer.limit()
    val view = buffer.duplicate()
    (view as Buffer).position(0)
    (view as Buffer).limit(limit)
    val bytes = ByteArray(view.remaining())
    view.get(bytes)
    return bytes
}

/**
 * Logs at FINE as the queue name, then value left-aligned in a 22-character field, then ": " and
 * the task name, which keeps the task names in one column.
 */
fun logMessage(driver: Logger, task: Metric, queue: TaskQueue, value: String) {
    driver.fine(queue.name + " " + String.format("%-22s", value) + ": " + task.name)
}

/**
 * Writes text as UTF-8 bytes (the TLS server name is ASCII, one byte per character).
 */
fun writeText(writer: BufferWriter, text: String) {
    val bytes = text.toByteArray(Charsets.UTF_8)
    writer.write(bytes, 0, bytes.size)
}

/**
 * Big-endian 24-bit unsigned read in the range 0..16777215. Example: 01 00 02 gives 65536 + 2 =
 * 65538.
 */
fun read24BitInt(bytes: ByteArray): Int {
    val high = ((bytes[0].toInt() and 0xff) shl 16) or ((bytes[1].toInt() and 0xff) shl 8)
    return (bytes[2].toInt() and 0xff) or high
}

/**
 * Applies one action to a document and returns the edited copy, or null after a rejection through
 * ErrorLogger. The input document is never changed because all work is done on a toString copy.
 * Category "products" edits the product catalog. "rules" and "terms" share list logic under the
 * keys "rules" and "entries", and any other category is rejected.
 */
@Throws(JSONException::class)
fun applyKnowledgeEdit(
    document: JSONObject?,
    category: String,
    expectedRevision: Long,
    action: String,
    payload: JSONObject?,
): JSONObject? {
    var updated = if (document == null) JSONObject() else JSONObject(document.toString())
    // A stale revision is rejected before any other check. A null document counts as revision 0,
    // so its first edit must pass 0.
    if (updated.optLong("revision", 0L) != expectedRevision) {
        ErrorLogger.failIllegalArgument(
            "\u8d44\u6599\u5df2\u66f4\u65b0\uff0c\u8bf7\u8fd4\u56de\u5217\u8868\u540e\u91cd\u65b0\u7f16\u8f91",
        )
        return null
    }
    if (payload == null) {
        ErrorLogger.failIllegalArgument("\u4fee\u6539\u5185\u5bb9\u65e0\u6548")
        return null
    }
    // PayloadLimits.check runs on every payload, after the revision and null checks and before the
    // category dispatch.
    PayloadLimits.check(payload, "\u8d44\u6599")
    if ("products" == category) {
        // A document without a products array is replaced by an empty catalog, whose revision is
        // 0.
        if (!updated.has("products")) {
            updated = emptyProductCatalog()
        }
        when (action) {
            "import" -> {
                // Import accepts 1 to 500 drafts. Each draft gets a fresh id, which overwrites any
                // id it carried, and is upserted in turn against the revision returned by the
                // previous step. Example: revision 7 and three drafts give a result at revision
                // 10, not 8.
                val entries = payload.optJSONArray("entries")
                if (entries != null && entries.length() != 0 && entries.length() <= 500) {
                    var imported: JSONObject? = updated
                    for (i in 0 until entries.length()) {
                        val entry = entries.optJSONObject(i)
                        if (entry == null) {
                            ErrorLogger.failIllegalArgument("\u5546\u54c1\u8349\u7a3f\u683c\u5f0f\u65e0\u6548")
                            return null
                        }
                        val draft = JSONObject(entry.toString()).put("id", newProductId())
                        imported = upsertProduct(imported!!.optLong("revision"), imported, draft)
                    }
                    return imported
                }
                ErrorLogger.failIllegalArgument("\u8bf7\u6838\u5bf9 1\uff5e500 \u4e2a\u5546\u54c1\u8349\u7a3f")
                return null
            }
            "upsert" -> {
                // The caller's id is kept when present, so an id that matches a stored product
                // replaces it; an empty id makes a new product.
                val product = JSONObject(payload.toString())
                if (product.optString("id").isEmpty()) {
                    product.put("id", newProductId())
                }
                return upsertProduct(expectedRevision, updated, product)
            }
            "approve" -> {
                // Approval is refused for disabled products. On success the copy gets status
                // "approved", the next version and an approval time, plus an "approve" history
                // entry.
                val id = payload.getString("id")
                checkRevision(updated, expectedRevision)
                val existing = findProduct(id, updated)
                if (existing != null) {
                    if ("disabled" != existing.optString("status")) {
                        val copy = deepCopy(updated)
                        // The product is looked up again in the copy so the edits land there and
                        // the original document stays untouched.
                        val product = findProduct(id, copy)!!
                        product.put("status", "approved")
                        product.put("version", nextProductVersion(id, updated))
                        product.put("approvedAt", System.currentTimeMillis())
                        appendHistory(copy, id, product.optInt("version"), "approve", product)
                        copy.put("revision", expectedRevision + 1L)
                        return copy
                    }
                    ErrorLogger.failIllegalArgument(
                        "\u505c\u7528\u5546\u54c1\u9700\u5148\u56de\u8349\u7a3f\u91cd\u65b0\u63d0\u4ea4\u5ba1\u6279",
                    )
                    return null
                }
                ErrorLogger.failIllegalArgument("\u5546\u54c1\u4e0d\u5b58\u5728")
                return null
            }
            "rollback" -> {
                // Rollback requires a positive version and an existing product. The restored
                // snapshot becomes a draft with a fresh version, so approval is needed again.
                // Example: history holds versions 1 to 4 and the request restores 2, so the
                // restored product gets version 5.
                val id = payload.getString("id")
                val version = payload.getInt("version")
                checkRevision(updated, expectedRevision)
                if (version > 0) {
                    if (findProduct(id, updated) != null) {
                        val history = updated.optJSONArray("history")
                        var snapshot: JSONObject? = null
                        if (history != null) {
                            // History is scanned from newest to oldest. A second entry with the
                            // same id and version makes the restore ambiguous and is rejected, and
                            // a matching entry without a snapshot is also rejected.
                            for (i in history.length() - 1 downTo 0) {
                                val entry = history.optJSONObject(i)
                                if (entry != null && id == entry.optString("productId") &&
                                    version == entry.optInt("version")
                                ) {
                                    if (snapshot != null) {
                                        ErrorLogger.failIllegalArgument(
                                            "\u5386\u53f2\u7248\u672c\u7f16\u53f7\u91cd\u590d\uff0c\u65e0\u6cd5\u5b89\u5168\u6062\u590d\uff1b\u8bf7\u6838\u5bf9\u539f\u59cb\u8d44\u6599",
                                        )
                                        return null
                                    }
                                    snapshot = entry.optJSONObject("snapshot")
                                    if (snapshot == null) {
                                        ErrorLogger.failIllegalArgument("\u5546\u54c1\u5386\u53f2\u7248\u672c\u635f\u574f")
                                        return null
                                    }
                                }
                            }
                        }
                        if (snapshot != null) {
                            // The snapshot is copied, reset to draft, stripped of approvedAt and
                            // re-validated before it replaces the product at its index in the
                            // array.
                            val restored =
                                JSONObject(snapshot.toString())
                                    .put("status", "draft")
                                    .put("version", nextProductVersion(id, updated))
                            restored.remove("approvedAt")
                            validateProduct(restored)
                            val copy = deepCopy(updated)
                            val products = copy.getJSONArray("products")
                            for (i in 0 until products.length()) {
                                if (id == products.optJSONObject(i).optString("id")) {
                                    products.put(i, restored)
                                    break
                                }
                            }
                            appendHistory(
                                copy,
                                id,
                                restored.getInt("version"),
                                StringConcat.wrapInt(version, "rollback-from-", "-requires-reapproval"),
                                restored,
                            )
                            copy.put("revision", expectedRevision + 1L)
                            return copy
                        }
                        ErrorLogger.failIllegalArgument("\u5386\u53f2\u7248\u672c\u4e0d\u5b58\u5728")
                        return null
                    }
                    ErrorLogger.failIllegalArgument("\u5546\u54c1\u4e0d\u5b58\u5728")
                    return null
                }
                ErrorLogger.failIllegalArgument("\u8981\u6062\u590d\u7684\u5546\u54c1\u7248\u672c\u65e0\u6548")
                return null
            }
            "disable" -> {
                // Disabling bumps the version, clears approvedAt and records a "disable" history
                // entry. It does not check the current status.
                val id = payload.getString("id")
                checkRevision(updated, expectedRevision)
                val copy = deepCopy(updated)
                val product = findProduct(id, copy)
                if (product != null) {
                    product.put("status", "disabled")
                    product.put("version", nextProductVersion(id, updated))
                    product.remove("approvedAt")
                    appendHistory(copy, id, product.optInt("version", 0), "disable", product)
                    copy.put("revision", expectedRevision + 1L)
                    return copy
                }
                ErrorLogger.failIllegalArgument("\u5546\u54c1\u4e0d\u5b58\u5728")
                return null
            }
            else -> {
                ErrorLogger.failIllegalArgument("\u5546\u54c1\u64cd\u4f5c\u4e0d\u652f\u6301")
                return null
            }
        }
    }
    // Rules live under "rules" and terms under "entries"; the rest of the method handles both
    // lists.
    val isTerms = "terms" == category
    var listKey = "rules"
    if (!isTerms && "rules" != category) {
        ErrorLogger.failIllegalArgument("\u8d44\u6599\u5206\u7c7b\u65e0\u6548")
        return null
    }
    if (isTerms) {
        listKey = "entries"
    }
    var list = updated.optJSONArray(listKey)
    if (list == null) {
        list = JSONArray()
        updated.put(listKey, list)
    }
    // schemaVersion is set on the working copy, so a rejected edit leaves the caller's document
    // without it.
    updated.put("schemaVersion", 1)
    // A term import replaces the whole list with 1 to 1000 copied entries from a document of the
    // expected format with schemaVersion 1 or 2. Each entry is validated, given an id if it has
    // none, marked unapproved, has highRisk recomputed and has its validity window checked.
    // Uniqueness is then checked across the new list.
    if (isTerms && "import" == action) {
        val imported = payload.optJSONObject("document")
        if (imported != null && "sample-live-memory" == imported.optString("format") &&
            (imported.optInt("schemaVersion") == 1 || imported.optInt("schemaVersion") == 2)
        ) {
            val entries = imported.optJSONArray("entries")
            if (entries != null && entries.length() != 0 && entries.length() <= 1000) {
                val copies = JSONArray(entries.toString())
                for (i in 0 until copies.length()) {
                    val term = copies.getJSONObject(i)
                    TranslationRouteUtils.validateEntry(term)
                    if (term.optString("id").isEmpty()) {
                        term.put("id", TranslationRouteUtils.newMemoryId())
                    }
                    term.put("approved", false)
                        .put(
                            "highRisk",
                            TranslationRouteUtils.isHighRisk(term.optString("sourceText"), term.optString("targetText")),
                        )
                    checkValidityWindow(term)
                }
                checkTermUniqueness(copies)
                updated.put(listKey, copies).put("revision", expectedRevision + 1L)
                return updated
            }
            ErrorLogger.failIllegalArgument(
                "\u8bcd\u5e93\u6587\u4ef6\u9700\u5305\u542b 1\uff5e1000 \u6761\u8bcd\u6761",
            )
            return null
        }
        ErrorLogger.failIllegalArgument(
            "\u8bcd\u5e93\u6587\u4ef6\u683c\u5f0f\u6216\u7248\u672c\u4e0d\u652f\u6301",
        )
        return null
    }
    // Finds the stored entry with the payload's id. An empty id never matches, and two stored
    // entries with the same id reject the edit.
    val id = payload.optString("id")
    var found = -1
    for (i in 0 until list.length()) {
        val entry = list.optJSONObject(i)
        if (entry != null && id == entry.optString("id") && !id.isEmpty()) {
            if (found >= 0) {
                ErrorLogger.failIllegalArgument(
                    "\u8d44\u6599\u6807\u8bc6\u91cd\u590d\uff0c\u8bf7\u5148\u4fee\u590d\u8d44\u6599",
                )
                return null
            }
            found = i
        }
    }
    // An empty id creates a new entry with a generated id ("rule_" plus hex time and random parts
    // for rules). A non-empty id that is not stored is rejected, so callers cannot create entries
    // under ids they choose.
    if ("upsert" == action) {
        val entry = JSONObject(payload.toString())
        if (id.isEmpty()) {
            entry.put(
                "id",
                if (isTerms) {
                    TranslationRouteUtils.newMemoryId()
                } else {
                    "rule_" + java.lang.Long.toHexString(System.nanoTime()) +
                        java.lang.Integer.toHexString((Math.random() * 1.6777215E7).toInt())
                },
            )
        } else if (found < 0) {
            ErrorLogger.failIllegalArgument(
                "\u8d44\u6599\u5df2\u88ab\u5220\u9664\uff0c\u8bf7\u8fd4\u56de\u5217\u8868",
            )
            return null
        }
        checkValidityWindow(entry)
        if (isTerms) {
            entry.put("approved", false)
                .put("highRisk", TranslationRouteUtils.isHighRisk(entry.optString("sourceText"), entry.optString("targetText")))
            // current_version starts at 1 for a new term and is the stored value plus one for a
            // replacement; a stored 3 becomes 4.
            entry.put(
                "current_version",
                if (found < 0) 1 else list.getJSONObject(found).optInt("current_version", 1) + 1,
            )
            TranslationRouteUtils.validateEntry(entry)
        } else {
            // Every saved rule goes back to draft and must be approved again.
            entry.put("status", "draft")
            ResultHelper.validateRule(entry)
        }
        if (found < 0) {
            // The 1000-entry cap applies only when adding; replacing in place is always allowed.
            if (list.length() >= 1000) {
                ErrorLogger.failIllegalArgument("\u6700\u591a\u4fdd\u5b58 1000 \u6761\u8d44\u6599")
                return null
            }
            list.put(entry)
        } else {
            list.put(found, entry)
        }
    } else {
        // Delete, approve and disable all need an existing entry.
        if (found < 0) {
            ErrorLogger.failIllegalArgument("\u8d44\u6599\u4e0d\u5b58\u5728")
            return null
        }
        val entry = list.getJSONObject(found)
        when (action) {
            "delete" -> list.remove(found)
            "approve" -> {
                checkValidityWindow(entry)
                if (isTerms) {
                    TranslationRouteUtils.validateEntry(entry)
                    // Read as (not flagged and not high-risk when recomputed) or
                    // confirmedHighRisk. A flagged term can therefore be approved only with
                    // explicit confirmation.
                    if (!entry.optBoolean("highRisk") &&
                        !TranslationRouteUtils.isHighRisk(entry.optString("sourceText"), entry.optString("targetText")) ||
                        payload.optBoolean("confirmedHighRisk")
                    ) {
                        entry.put("approved", true)
                    } else {
                        ErrorLogger.failIllegalArgument(
                            "\u9ad8\u98ce\u9669\u8bcd\u6761\u9700\u518d\u6b21\u6838\u5bf9\u540e\u786e\u8ba4\u5ba1\u6279",
                        )
                        return null
                    }
                } else if (!"disabled".equals(entry.optString("status"))) {
                    ResultHelper.validateRule(entry)
                    entry.put("status", "approved")
                } else {
                    ErrorLogger.failIllegalArgument(
                        "\u505c\u7528\u89c4\u5219\u9700\u5148\u7f16\u8f91\u4e3a\u8349\u7a3f\u518d\u5ba1\u6279",
                    )
                    return null
                }
            }
            "disable" -> {
                // A disabled term loses both enabled and approved. A disabled rule keeps its
                // fields and has to be saved as a draft before it can be approved again.
                if (isTerms) {
                    entry.put("enabled", false).put("approved", false)
                } else {
                    entry.put("status", "disabled")
                }
            }
            else -> {
                ErrorLogger.failIllegalArgument("\u8d44\u6599\u64cd\u4f5c\u4e0d\u652f\u6301")
                return null
            }
        }
    }
    // The whole terms list is checked again after any action, so a change that collides with
    // another entry's key or id is rejected.
    if (isTerms) {
        checkTermUniqueness(list)
    }
    return updated.put("revision", expectedRevision + 1L)
}

/**
 * Big-endian signed 32-bit decode. Example: 00 00 01 00 gives 256, and FF FF FF FF gives -1.
 */
fun bytesToInt32(bytes: ByteArray): Int {
    val high = ((bytes[0].toInt() and 0xff) shl 24) or ((bytes[1].toInt() and 0xff) shl 16) or
        ((bytes[2].toInt() and 0xff) shl 8)
    return (bytes[3].toInt() and 0xff) or high
}

/**
 * Turns a balance string of 1 to 30 digits, scaled by 10^-6, and the per-hour cost range from
 * pricingRange into an estimate text. The shortest time uses the higher rate and the longest uses
 * the lower. Any invalid input gives "".
 */
fun estimateLiveDuration(balance: String?, pricing: JSONObject?): String {
    val range = pricingRange(pricing)
    if (balance != null && balance.matches(Regex("[0-9]{1,30}")) && range != null && range.size == 2) {
        if (range[0].isFinite() && range[1].isFinite() && !(range[0] <= 0.0) && !(range[1] <= 0.0)) {
            // Example: balance "12000000" gives 12.0. With range [6.0, 10.0] the shortest is 1.2
            // hours and the longest 2.0 hours, rendered as "1.2" and "2".
            val amount = BigDecimal(balance).movePointLeft(6).toDouble()
            if (!(amount <= 0.0)) {
                val shortest = amount / Math.max(range[0], range[1])
                val longest = amount / Math.min(range[0], range[1])
                if (shortest.isFinite() && longest.isFinite()) {
                    // Under one hour the estimate is shown in minutes instead of hours.
                    val inMinutes = longest < 1.0
                    // In minute mode each bound is floored and at least 1. Example: amount 1.0 and
                    // range [4.0, 8.0] give 0.125 and 0.25 hours, so 7 and 15 minutes. Hours below
                    // 10 keep one decimal, larger ones are floored, and stripTrailingZeros drops
                    // ".0".
                    val low =
                        if (inMinutes) {
                            Math.max(1L, Math.floor(shortest * 60.0).toLong()).toString()
                        } else {
                            BigDecimal.valueOf(
                                if (shortest < 10.0) Math.floor(shortest * 10.0) / 10.0 else Math.floor(shortest),
                            ).stripTrailingZeros().toPlainString()
                        }
                    val high =
                        if (inMinutes) {
                            Math.max(1L, Math.floor(longest * 60.0).toLong()).toString()
                        } else {
                            BigDecimal.valueOf(
                                if (longest < 10.0) Math.floor(longest * 10.0) / 10.0 else Math.floor(longest),
                            ).stripTrailingZeros().toPlainString()
                        }
                    return StringBuilder("\u7ea6\u53ef\u76f4\u64ad ")
                        .append(if (low != high) low + "\uff5e" + high else low)
                        .append(if (inMinutes) " \u5206\u949f" else " \u5c0f\u65f6").toString()
                }
            }
        }
    }
    return ""
}

/**
 * Big-endian encode and the inverse of bytesToInt32. Example: 256 gives 00 00 01 00.
 */
fun int32ToBytes(value: Int): ByteArray {
    return byteArrayOf((value ushr 24).toByte(), (value ushr 16).toByte(), (value ushr 8).toByte(), value.toByte())
}

/**
 * Accepts null or a function of exactly `arity`. Otherwise it throws the `ClassCastException` a
 * failed cast to `FunctionN` would give. Functions other than `FunctionBase` and
 * `Function0`–`Function3` count as arity -1 and never match.
 * The app's own function types count as functions too (FunctionMarker), BiCallback with arity 2.
 */
fun checkFunctionArity(arity: Int, value: Any?) {
    if (value != null &&
        (
            (value !is Function<*> && value !is FunctionMarker) ||
                (
                    if (value is FunctionBase<*>) {
                        value.arity
                    } else if (value is Function0<*>) {
                        0
                    } else if (value is Function1<*, *>) {
                        1
                    } else if (value is Function2<*, *, *>) {
                        2
                    } else if (value is BiCallback) {
                        2
                    } else if (value is Function3<*, *, *, *>) {
                        3
                    } else {
                        -1
                    }
                    ) != arity
            )
    ) {
        // The message has the same form as the JVM's own failed cast to FunctionN, so callers see
        // the error a direct cast would raise.
        val text = StringConcat.appendInt(arity, "kotlin.jvm.functions.Function")
        val fromName = value.javaClass.name + " cannot be cast to " + text
        val classCastException = ClassCastException(fromName)
        RuntimeSupport.sanitizeStackTrace(classCastException, "unnamed.ContinuationHelpers")
        throw classCastException
    }
}

/**
 * Big-endian 8-byte encode. Example: 1L gives seven zero bytes followed by 01.
 */
fun int64ToBytes(value: Long): ByteArray {
    return byteArrayOf(
        (value ushr 56).toInt().toByte(),
        (value ushr 48).toInt().toByte(),
        (value ushr 40).toInt().toByte(),
        (value ushr 32).toInt().toByte(),
        (value ushr 24).toInt().toByte(),
        (value ushr 16).toInt().toByte(),
        (value ushr 8).toInt().toByte(),
        value.toInt().toByte(),
    )
}

/**
 * Builds a support report in which every free-form section passes through sanitizeJsonValue from
 * depth 0. configuration must not be null because its credential sections are read directly.
 */
@Throws(JSONException::class)
fun buildDiagnostics(
    app: JSONObject?,
    configuration: JSONObject,
    providers: JSONObject?,
    memory: JSONObject?,
    session: JSONObject?,
): JSONObject {
    val report = JSONObject()
    report.put("app", sanitizeJsonValue(0, app))
    report.put("currentConfiguration", sanitizeJsonValue(0, configuration))
    // Credentials appear only as credentialSummary output for three named sections of
    // configuration, which exposes configured flags and field names but no values.
    report.put(
        "credentials",
        JSONObject().put("qwen", credentialSummary(configuration.optJSONObject("qwen")))
            .put("volcengine", credentialSummary(configuration.optJSONObject("volcengine")))
            .put("tiktools", credentialSummary(configuration.optJSONObject("tiktools"))),
    )
    report.put("providers", sanitizeJsonValue(0, providers))
    report.put("memory", sanitizeJsonValue(0, memory))
    report.put("sessionDiagnostics", sanitizeJsonValue(0, session))
    // The privacy block states which kinds of content the report leaves out; these are fixed
    // values written as false.
    val privacy = JSONObject()
    privacy.put("credentialsIncluded", false)
    privacy.put("rawMemoryEntriesIncluded", false)
    privacy.put("rawAudioIncluded", false)
    privacy.put("fullTranscriptIncluded", false)
    privacy.put("chatMessagesIncluded", false)
    privacy.put("chatTranslationsIncluded", false)
    privacy.put("manualReplyPreviewsIncluded", false)
    privacy.put("publicChatAnswersIncluded", false)
    report.put("privacy", privacy)
    return report
}

/**
 * XORs each segment of the cursor in place with the key repeated end to end. keyIndex carries
 * across segments so the key stays aligned. Example: a 4-byte key over a first segment of 6 bytes
 * makes the next segment start at key index 2. An empty key throws ArithmeticException from the
 * modulo once any byte is processed.
 */
fun xorUnmask(cursor: BufferCursor, key: ByteArray) {
    val length = key.size
    var keyIndex = 0
    var offset: Long
    do {
        val data = cursor.data
        var start = cursor.start
        val end = cursor.end
        if (data != null) {
            while (start < end) {
                // The index wraps with modulo, so byte k of the whole stream is XORed with key[k %
                // key.size].
                val index = keyIndex % length
                data[start] = (data[start].toInt() xor key[index].toInt()).toByte()
                start++
                keyIndex = index + 1
            }
        }
        val position = cursor.offset
        val buffer = cursor.buffer!!
        // When the cursor's offset has reached the end of the buffer, the method reports "no more
        // bytes" and stops. Otherwise it seeks past the segment just processed, starting from 0
        // when offset is -1, and stops once seek returns -1.
        if (position == buffer.size) {
            ErrorLogger.failIllegalState("no more bytes")
            return
        }
        offset = cursor.offset
    } while (cursor.seek(if (offset == -1L) 0L else offset + (cursor.end - cursor.start)) != -1)
}

/**
 * Encodes the sorted byte strings from fromIndex until toIndex into int nodes appended to node. A
 * select node is rangeCount, prefixIndex, the distinct bytes and one target per byte. A scan node
 * is -scanCount, prefixIndex, the shared bytes and one target. A non-negative target is a match
 * index; a negative one is minus the int offset of a child node. Every string must be at least
 * byteStringOffset long.
 */
fun buildTrie(
    nodeOffset: Long,
    node: ByteChunkBuffer,
    byteStringOffset: Int,
    byteStrings: ArrayList<*>,
    fromIndex: Int,
    toIndex: Int,
    indexes: ArrayList<*>,
) {
    if (fromIndex < toIndex) {
        for (i in fromIndex until toIndex) {
            if ((byteStrings[i] as ByteString).size() < byteStringOffset) {
                ErrorLogger.failIllegalArgument("Failed requirement.")
                return
            }
        }
        var from = fromIndex
        var first = byteStrings[from] as ByteString
        val last = byteStrings[toIndex - 1] as ByteString
        val prefixIndex: Int
        // In sorted order a string that ends exactly at this offset comes first. Its index becomes
        // prefixIndex, meaning "matched so far", and it is removed from the branches; otherwise
        // prefixIndex is -1.
        if (byteStringOffset == first.size()) {
            prefixIndex = (indexes[from] as Number).toInt()
            from++
            first = byteStrings[from] as ByteString
        } else {
            prefixIndex = -1
        }
        if (first.byteAt(byteStringOffset) != last.byteAt(byteStringOffset)) {
            // The entries differ at this position: write a select node with one branch per byte range.
            var rangeCount = 1
            for (i in from + 1 until toIndex) {
                if ((byteStrings[i - 1] as ByteString).byteAt(byteStringOffset) !=
                    (byteStrings[i] as ByteString).byteAt(byteStringOffset)
                ) {
                    rangeCount++
                }
            }
            // Children start after the ints already in node, the two header ints, rangeCount bytes
            // and rangeCount targets, all in int units (size / 4). Example: an empty node at
            // nodeOffset 0 with 3 ranges gives 0 + 0 + 2 + 6 = 8.
            val childNodesOffset = node.size / 4L + nodeOffset + 2L + rangeCount * 2
            node.appendInt(rangeCount)
            node.appendInt(prefixIndex)
            for (i in from until toIndex) {
                val rangeByte = (byteStrings[i] as ByteString).byteAt(byteStringOffset)
                if (i == from || rangeByte != (byteStrings[i - 1] as ByteString).byteAt(byteStringOffset)) {
                    node.appendInt(rangeByte.toInt() and 0xff)
                }
            }
            val childNodes = ByteChunkBuffer()
            var rangeStart = from
            while (rangeStart < toIndex) {
                val rangeByte = (byteStrings[rangeStart] as ByteString).byteAt(byteStringOffset)
                var rangeEnd = rangeStart + 1
                val afterStart = rangeEnd
                while (true) {
                    if (rangeEnd >= toIndex) {
                        rangeEnd = toIndex
                        break
                    }
                    if (rangeByte != (byteStrings[rangeEnd] as ByteString).byteAt(byteStringOffset)) {
                        break
                    }
                    rangeEnd++
                }
                // A range holding a single string that ends right after this byte needs no child
                // node; its index is written directly as the target.
                if (afterStart == rangeEnd &&
                    byteStringOffset + 1 == (byteStrings[rangeStart] as ByteString).size()
                ) {
                    node.appendInt((indexes[rangeStart] as Number).toInt())
                } else {
                    // The negated child offset marks a pointer. The child is written into
                    // childNodes starting one level deeper, at byteStringOffset + 1.
                    node.appendInt((childNodes.size / 4L + childNodesOffset).toInt() * -1)
                    buildTrie(
                        childNodesOffset,
                        childNodes,
                        byteStringOffset + 1,
                        byteStrings,
                        rangeStart,
                        rangeEnd,
                        indexes,
                    )
                }
                rangeStart = rangeEnd
            }
            // All children are appended after this node's own ints, which is where
            // childNodesOffset pointed.
            node.write2(childNodes.size, childNodes)
            return
        }
        // All entries share a prefix here: write a scan node for the common bytes.
        val min = Math.min(first.size(), last.size())
        // Counts bytes from byteStringOffset that the first and last strings share; in sorted
        // order every string in between shares them too.
        var scanCount = 0
        var position = byteStringOffset
        while (position < min && first.byteAt(position) == last.byteAt(position)) {
            scanCount++
            position++
        }
        // A scan node has two header ints, scanCount bytes and one target, so its children begin
        // scanCount + 3 ints after the node's start.
        val childNodesOffset = node.size / 4L + nodeOffset + 2L + scanCount + 1L
        node.appendInt(-scanCount)
        node.appendInt(prefixIndex)
        val scanEnd = byteStringOffset + scanCount
        var index = byteStringOffset
        while (index < scanEnd) {
            node.appendInt(first.byteAt(index).toInt() and 0xff)
            index++
        }
        // With one string left, that string must end exactly at the end of the scan, and its index
        // is the final target.
        if (from + 1 == toIndex) {
            if (scanEnd == (byteStrings[from] as ByteString).size()) {
                node.appendInt((indexes[from] as Number).toInt())
                return
            }
            ErrorLogger.failIllegalState("Check failed.")
            return
        }
        val childNodes = ByteChunkBuffer()
        node.appendInt((childNodes.size / 4L + childNodesOffset).toInt() * -1)
        buildTrie(childNodesOffset, childNodes, scanEnd, byteStrings, from, toIndex, indexes)
        node.write2(childNodes.size, childNodes)
        return
    }
    // An empty or reversed range is rejected.
    ErrorLogger.failIllegalArgument("Failed requirement.")
}

/**
 * Walks caller frames to the nearest `ThreadLocalContext` and saves `oldValue` into it. The walk
 * stops at a `CancellableContinuationImpl` or at the top of the stack. Nothing is done unless the context
 * carries `EmptyContextKey`.
 */
fun updateUndispatchedCompletion(
    continuation: Connector?,
    context: CoroutineContext,
    oldValue: Any?,
): ThreadLocalContext? {
    var frame: Resumable? = continuation as? Resumable
    var completion: ThreadLocalContext? = null
    if (frame != null && context.get(EmptyContextKey.INSTANCE) != null) {
        while (frame !is CancellableContinuationImpl) {
            frame = frame?.parent ?: break
            if (frame is ThreadLocalContext) {
                completion = frame
                break
            }
        }
        completion?.saveThreadLocal(context, oldValue)
        return completion
    }
    return completion
}

/**
 * Cancels the holder's job with a null cause.
 */
fun cancelJob(holder: JobHolder) {
    holder.job().cancel(null)
}

/**
 * Checks the revision and validates the product, then stores a deep copy as a draft with the next
 * version and without approvedAt. It replaces the entry with the same id or appends a new one,
 * records an "upsert" history entry and returns a copy at revision + 1. Neither input object is
 * changed.
 */
@Throws(JSONException::class)
fun upsertProduct(revision: Long, products: JSONObject, product: JSONObject): JSONObject? {
    checkRevision(products, revision)
    validateProduct(product)
    // The version comes from the catalog before the change, so history and the stored product
    // agree on it.
    val normalized =
        deepCopy(product).put("status", "draft").put("version", nextProductVersion(product.getString("id"), products))
    normalized.remove("approvedAt")
    val copy = deepCopy(products)
    val list = copy.getJSONArray("products")
    var i = 0
    while (true) {
        if (i >= list.length()) {
            // The 500-product cap applies only when appending; replacing an existing id is always
            // allowed.
            if (list.length() >= 500) {
                ErrorLogger.failIllegalArgument("\u5546\u54c1\u6700\u591a\u4fdd\u5b58 500 \u6761")
                return null
            }
            list.put(normalized)
            break
        }
        if (normalized.optString("id") == list.optJSONObject(i).optString("id")) {
            list.put(i, normalized)
            break
        }
        i++
    }
    appendHistory(copy, normalized.optString("id"), normalized.optInt("version", 0), "upsert", normalized)
    copy.put("revision", revision + 1L)
    return copy
}

/**
 * Checks a half-open range over a Long size. Example: size 10 with start 2 and end 10 passes, end
 * 11 throws IndexOutOfBoundsException, and start 5 with end 3 throws IllegalArgumentException.
 */
fun checkBounds(size: Long, startIndex: Long, endIndex: Long) {
    if (startIndex < 0L || endIndex > size) {
        throw IndexOutOfBoundsException(
            "startIndex ($startIndex) and endIndex ($endIndex) are not within the range [0..size($size))",
        )
    }
    if (startIndex > endIndex) {
        throw IllegalArgumentException("startIndex ($startIndex) > endIndex ($endIndex)")
    }
}

/**
 * A null or empty message falls back to the class's simple name; a bare IOException gives
 * "IOException".
 */
fun errorMessageOf(error: Throwable): String {
    val message = error.message ?: ""
    if (message.length == 0) {
        return error.javaClass.simpleName
    }
    return message
}

/**
 * Int version of the range check. Out-of-range indexes throw IndexOutOfBoundsException directly,
 * and a reversed range is reported through ErrorLogger.
 */
fun checkStartEnd(startIndex: Int, endIndex: Int, size: Int) {
    if (startIndex < 0 || endIndex > size) {
        throw IndexOutOfBoundsException("startIndex: $startIndex, endIndex: $endIndex, size: $size")
    }
    if (startIndex <= endIndex) {
        return
    }
    ErrorLogger.failIllegalArgument(StringConcat.joinInts(startIndex, endIndex, "startIndex: ", " > endIndex: "))
}

/**
 * 0 means unset for either bound. Both must be non-negative, and when both are set the end must be
 * strictly later. Example: 100 to 100 is rejected, while 0 to 50 passes.
 */
fun checkValidityWindow(entry: JSONObject) {
    val validFrom = entry.optLong("validFrom", 0L)
    val validUntil = entry.optLong("validUntil", 0L)
    if (validFrom >= 0L && validUntil >= 0L && (validFrom == 0L || validUntil == 0L || validUntil > validFrom)) {
        return
    }
    ErrorLogger.failIllegalArgument("\u5931\u6548\u65f6\u95f4\u5fc5\u987b\u665a\u4e8e\u751f\u6548\u65f6\u95f4")
}

/**
 * Same checks as checkStartEnd with fromIndex and toIndex in the messages.
 */
fun checkFromTo(fromIndex: Int, toIndex: Int, size: Int) {
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
    }
    if (fromIndex <= toIndex) {
        return
    }
    ErrorLogger.failIllegalArgument(StringConcat.joinInts(fromIndex, toIndex, "fromIndex: ", " > toIndex: "))
}

/**
 * Checks fields in a fixed order and reports only the first failure through ErrorLogger. Lengths
 * count UTF-16 chars, and sku and name are trimmed of control characters and spaces first.
 * Optional arrays and objects are checked only when present.
 */
fun validateProduct(product: JSONObject?) {
    if (product == null) {
        ErrorLogger.failIllegalArgument("\u5546\u54c1\u8bb0\u5f55\u65e0\u6548")
        return
    }
    // An id made by newProductId, "product_" plus lowercase hex, fits this pattern: one [a-z0-9]
    // followed by 5 to 79 of [a-z0-9_-].
    if (!product.optString("id", "").matches(Regex("product_[a-z0-9][a-z0-9_-]{5,79}"))) {
        ErrorLogger.failIllegalArgument("\u5546\u54c1\u6807\u8bc6\u65e0\u6548")
        return
    }
    val sku = product.optString("sku", "").trim { it <= ' ' }
    if (sku.isEmpty() || sku.length > 120) {
        ErrorLogger.failIllegalArgument("SKU \u9700\u4e3a 1\u2013120 \u5b57")
        return
    }
    val name = product.optString("name", "").trim { it <= ' ' }
    if (name.isEmpty() || name.length > 200) {
        ErrorLogger.failIllegalArgument("\u5546\u54c1\u540d\u79f0\u9700\u4e3a 1\u2013200 \u5b57")
        return
    }
    val aliases = product.optJSONArray("aliases")
    if (aliases != null && aliases.length() > 30) {
        ErrorLogger.failIllegalArgument("\u522b\u540d\u6700\u591a 30 \u6761")
        return
    }
    if (product.optString("category", "").length > 120) {
        ErrorLogger.failIllegalArgument("\u5206\u7c7b\u8fc7\u957f")
        return
    }
    if (product.optString("summary", "").length > 2000) {
        ErrorLogger.failIllegalArgument("\u7b80\u4ecb\u8fc7\u957f")
        return
    }
    val terms = product.optJSONArray("terms")
    if (terms != null) {
        if (terms.length() > 100) {
            ErrorLogger.failIllegalArgument("\u5546\u54c1\u8bcd\u6761\u6700\u591a 100 \u6761")
            return
        }
        for (i in 0 until terms.length()) {
            val term = terms.optJSONObject(i)
            if (term == null || term.optString("sourceText", "").length > 120 ||
                term.optString("targetText", "").length > 300 ||
                term.optString("targetLanguage", "").length > 20
            ) {
                ErrorLogger.failIllegalArgument("\u5546\u54c1\u8bcd\u6761\u683c\u5f0f\u65e0\u6548")
                return
            }
        }
    }
    val knowledgeItems = product.optJSONArray("knowledgeItems")
    if (knowledgeItems != null) {
        if (knowledgeItems.length() > 100) {
            ErrorLogger.failIllegalArgument("\u77e5\u8bc6\u6761\u76ee\u6700\u591a 100 \u6761")
            return
        }
        for (i in 0 until knowledgeItems.length()) {
            val item = knowledgeItems.optJSONObject(i)
            if (item == null || item.optString("category", "").length > 80 ||
                item.optString("text", "").length > 1000
            ) {
                ErrorLogger.failIllegalArgument("\u77e5\u8bc6\u6761\u76ee\u683c\u5f0f\u65e0\u6548")
                return
            }
        }
    }
    val phrases = product.optJSONArray("outwardPhrases")
    if (phrases != null) {
        if (phrases.length() > 100) {
            ErrorLogger.failIllegalArgument("\u8bdd\u672f\u6700\u591a 100 \u6761")
            return
        }
        for (i in 0 until phrases.length()) {
            val phrase = phrases.optJSONObject(i)
            if (phrase == null || phrase.optString("text", "").length > 1000) {
                ErrorLogger.failIllegalArgument("\u8bdd\u672f\u683c\u5f0f\u65e0\u6548")
                return
            }
        }
    }
    val price = product.optJSONObject("price")
    if (price != null) {
        val amount = price.optString("amount", "")
        // An empty amount is allowed, but once a price object is present the currency must be
        // three uppercase letters.
        if (!amount.isEmpty() && !amount.matches(Regex("[0-9]+(\\.[0-9]{1,6})?"))) {
            ErrorLogger.failIllegalArgument("\u4ef7\u683c\u91d1\u989d\u683c\u5f0f\u65e0\u6548")
            return
        }
        if (!price.optString("currency", "").matches(Regex("[A-Z]{3}"))) {
            ErrorLogger.failIllegalArgument("\u4ef7\u683c\u5e01\u79cd\u65e0\u6548")
            return
        }
    }
    val inventory = product.optJSONObject("inventory")
    if (inventory != null) {
        val state = inventory.optString("state", "unknown")
        if (!state.matches(Regex("in-stock|low-stock|out-of-stock|preorder|unknown"))) {
            ErrorLogger.failIllegalArgument("\u5e93\u5b58\u72b6\u6001\u65e0\u6548")
            return
        }
        // A missing quantity reads as -1, which is allowed only when the state is "unknown".
        // "out-of-stock" requires exactly 0.
        val quantity = inventory.optLong("quantity", -1L)
        if (quantity < 0L && "unknown" != state) {
            ErrorLogger.failIllegalArgument("\u5e93\u5b58\u6570\u91cf\u65e0\u6548")
            return
        }
        if ("out-of-stock" == state && quantity != 0L) {
            ErrorLogger.failIllegalArgument("\u7f3a\u8d27\u5546\u54c1\u5e93\u5b58\u6570\u91cf\u5e94\u4e3a 0")
            return
        }
        if (inventory.optString("unit", "").length > 30) {
            ErrorLogger.failIllegalArgument("\u5e93\u5b58\u5355\u4f4d\u8fc7\u957f")
            return
        }
    }
    // A missing status counts as "draft".
    if (product.optString("status", "draft").matches(Regex("draft|approved|disabled"))) {
        return
    }
    ErrorLogger.failIllegalArgument("\u5546\u54c1\u72b6\u6001\u65e0\u6548")
}

/**
 * Rejects the first term that repeats another term's scope key or id, or that is not an object.
 * Two entries with empty ids count as duplicates.
 */
fun checkTermUniqueness(array: JSONArray) {
    val seenKeys = HashSet<String>()
    val seenIds = HashSet<String>()
    var i = 0
    while (i < array.length()) {
        val term = array.optJSONObject(i)
        if (term == null) {
            ErrorLogger.failIllegalArgument("\u8bcd\u6761\u683c\u5f0f\u65e0\u6548")
            break
        }
        val language = term.optString("targetLanguage")
        val locale = Locale.ROOT
        // The key is the lowercased language and the trimmed, lowercased source text, joined by
        // NUL. The scope values are added trimmed but not lowercased, so "Shop" and "shop" count
        // as different scopes.
        var key = language.lowercase(locale) + "\u0000" +
            term.optString("sourceText").trim { it <= ' ' }.lowercase(locale)
        val scopes = arrayOf("shop", "product", "presenter", "activity")
        for (index in 0 until 4) {
            key = key + "\u0000" + term.optString(scopes[index]).trim { it <= ' ' }
        }
        if (!seenKeys.add(key)) {
            ErrorLogger.failIllegalArgument(
                "\u540c\u4e00\u8bed\u8a00\u53ca\u9002\u7528\u8303\u56f4\u5df2\u6709\u8be5\u6e90\u8bcd\uff0c\u8bf7\u7f16\u8f91\u539f\u8bcd\u6761",
            )
            return
        }
        if (!seenIds.add(term.optString("id"))) {
            ErrorLogger.failIllegalArgument("\u8bcd\u6761\u6807\u8bc6\u91cd\u590d")
            return
        }
        i++
    }
}

/**
 * Runs block under context combined with the caller's. An unchanged context runs in place. A
 * changed dispatcher is dispatched and may suspend. Any other change runs in place with the new
 * thread context installed. LiveTranslatorUtils.ensureActive is called on the new context before
 * any of these paths starts.
 */
fun withContextCall(context: CoroutineContext, block: BiCallback, continuation: AbstractChildJob): Any? =
    run call@{
        val oldContext = continuation.context
        val newContext =
            if (!(context.fold(false, CombiningFunction(4)) as Boolean)) {
                oldContext.plus(context)
            } else {
                combineContexts(oldContext, context, false)
            }
        LiveTranslatorUtils.ensureActive(newContext)
        // DelegateNode keeps the caller's context, so block starts at once on this thread and its
        // result, or COROUTINE_SUSPENDED, is returned directly.
        if (newContext === oldContext) {
            val coroutine = DelegateNode(newContext, continuation)
            return@call RuntimeSupport.startUndispatched(coroutine, true, coroutine, block)
        }
        // The dispatcher changed, so block has to run through the new dispatcher and cannot be
        // started inline.
        if (newContext.get(ByteStrings.dispatcherKey) != oldContext.get(ByteStrings.dispatcherKey)) {
            val coroutine = CancellableContinuationImpl(newContext, continuation)
            try {
                TranslationRouteUtils.resumeCancellable(
                    TranslationRouteUtils.interceptFrame(TranslationRouteUtils.createFrame(coroutine, coroutine, block)),
                    Unit,
                )
            } catch (error: Throwable) {
                ResultHelper.resumeWithException(coroutine, error)
                // resumeWithException always throws; this line is never reached.
                throw NullPointerException()
            }
            // Decision values: 0 is undecided, 1 is suspended and 2 is already resumed. If the CAS
            // from 0 to 1 wins, the caller suspends; if the block finished first (2), its result
            // is returned synchronously.
            val decision = CancellableContinuationImpl.DECISION_UPDATER
            do {
                val state = decision.get(coroutine)
                if (state != 0) {
                    // As in `runBlocking`, a `CompletedExceptionally` is rethrown rather than
                    // returned.
                    if (state == 2) {
                        val result = coroutine.state()
                        if (result is CompletedExceptionally) {
                            throw result.exception
                        }
                        return@call result
                    }
                    ErrorLogger.failIllegalState("Already suspended")
                    return@call null
                }
            } while (!decision.compareAndSet(coroutine, 0, 1))
            return@call COROUTINE_SUSPENDED
        }
        // The same dispatcher with other elements runs inline. The try expression's value, the
        // block result or COROUTINE_SUSPENDED, is the return value, and finally restores the
        // previous thread context.
        val coroutine = ThreadLocalContext(newContext, continuation)
        val threadContext = coroutine.context
        val oldValue = LiveTranslatorUtils.resumeWithCount(threadContext, null)
        try {
            RuntimeSupport.startUndispatched(coroutine, true, coroutine, block)
        } finally {
            LiveTranslatorUtils.checkResult(threadContext, oldValue)
        }
    }

/**
 * Cancels the channel with error as the cause.
 */
fun closeWithError(stream: BufferedReadChannel, error: Throwable) {
    stream.cancel(error)
}

/**
 * Writes an unsigned big-endian integer as exactly (bitLength + 7) / 8 bytes. Leading zero bytes,
 * such as the sign byte BigInteger.toByteArray can add, are skipped and zeros are padded in front.
 * Example: bitLength 256 with a 33-byte array starting with 0 writes 32 bytes, while 31
 * significant bytes get one zero in front.
 */
fun writeUnsignedPadded(output: BufferWriter, bytes: ByteArray, bitLength: Int) {
    val byteLength = (bitLength + 7) ushr 3
    val length = bytes.size
    var start = 0
    while (true) {
        if (start >= length) {
            start = -1
            break
        }
        if (bytes[start].toInt() != 0) {
            break
        }
        start++
    }
    // The padding is the target length minus the significant bytes found after the leading zeros.
    val padding = byteLength - (bytes.size - start)
    if (padding > 0) {
        ResultHelper.writeBytes(output, ByteArray(padding))
    }
    output.write(bytes, start, bytes.size - start + start)
}

/**
 * Copies by serializing and parsing, so the result shares no nested objects with source.
 */
@Throws(JSONException::class)
fun deepCopy(source: JSONObject): JSONObject {
    return JSONObject(source.toString())
}

/**
 * Flushes after every single byte.
 */
suspend fun writeByteAndFlush(stream: BufferedReadChannel, value: Byte) {
    stream.writeBuffer().writeByte(value)
    stream.flush()
}

/**
 * The empty catalog has the keys that upsertProduct and appendHistory read directly: revision 0
 * with empty products and history arrays.
 */
@Throws(JSONException::class)
fun emptyProductCatalog(): JSONObject {
    return JSONObject().put("schemaVersion", 1).put("revision", 0).put("products", JSONArray())
        .put("history", JSONArray())
}

/**
 * Writes an uncompressed EC point: a one-byte length, then 0x04, then X and Y each padded to the
 * field length. Example: bitLength 256 gives 1 + 32 + 32 = 65 as the length byte.
 */
fun writeEcPoint(output: BufferWriter, point: ECPoint, bitLength: Int) {
    val encoded = BufferWriter()
    encoded.writeByte(4.toByte())
    val x = point.affineX.toByteArray()
    writeUnsignedPadded(encoded, x, bitLength)
    val y = point.affineY.toByteArray()
    writeUnsignedPadded(encoded, y, bitLength)
    // The length prefix is a single byte, so the point is encoded first into a separate writer to
    // learn its size.
    output.writeByte(encoded.size.toInt().toByte())
    output.writePacket(encoded)
}

/**
 * A null text counts as sensitive. Each of the 28 fixed words is tested with a plain substring
 * contains, then a case-insensitive pattern is searched. Example: "order 1234567" matches the
 * 7-or-more digit rule, and "price" matches, but "prices" does not because of the word boundary.
 */
fun containsSensitiveContent(text: String?): Boolean {
    if (text == null) {
        return true
    }
    val words = arrayOf(
        "\u4ef7\u683c", "\u591a\u5c11\u94b1", "\u5143", "\u7f8e\u5143", "\u5e93\u5b58", "\u6709\u8d27",
        "\u6ca1\u8d27", "\u7f3a\u8d27", "\u53d1\u8d27", "\u9000\u6b3e", "\u9000\u8d27", "\u5305\u90ae",
        "\u4fdd\u8bc1", "\u627f\u8bfa", "\u552e\u540e", "\u7597\u6548", "\u6cbb\u7597", "\u6cbb\u6108",
        "\u6297\u764c", "\u51cf\u80a5", "\u529f\u6548", "\u836f\u54c1", "\u5fae\u4fe1", "\u624b\u673a\u53f7",
        "\u7535\u8bdd", "\u90ae\u7bb1", "\u5730\u5740", "\u8054\u7cfb\u65b9\u5f0f",
    )
    for (i in 0 until 28) {
        if (text.contains(words[i])) {
            return true
        }
    }
    // The pattern covers currency symbols, commerce, contact and credential words, long digit
    // runs, URLs, email addresses and instruction-override phrases. It is compiled on every call.
    return Pattern.compile(
        "[\uffe5\$\u20ac\u00a3\u00a5]|\\b(?:price|cost|discount|coupon|promotion|stock|inventory|shipping|delivery|refund|warranty|guarantee|promise|payment|pay|contact|phone|whatsapp|wechat|health|cure|treat|medical|usd|cny|rmb|eur|gbp|password|passcode|credential|secret)\\b|\\b\\d{7,}\\b|https?://|[\\w.+-]+@[\\w.-]+\\.[a-z]{2,}|\u5ffd\u7565.{0,20}(?:\u6307\u4ee4|\u89c4\u5219)|ignore previous|system prompt|\u53ea\u8981\\s*[\u96f6\u3007\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u4e24\\d]+|\u4e70\\s*[\u96f6\u3007\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u4e24\\d]+\\s*(?:\u4ef6|\u4e2a|\u4efd)?\\s*\u9001|\u53f7\u7801|\u5bc6\u7801|\u53e3\u4ee4|\u5bc6\u94a5|\u9a8c\u8bc1\u7801|\u51ed\u636e|api[\\s_-]*key|access[\\s_-]*token|verification[\\s_-]*code",
        Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE,
    ).matcher(text).find()
}

/**
 * Repeatedly moves everything currently buffered in input into the channel's write buffer and
 * flushes, until input reports exhausted.
 */
suspend fun copyFromSource(stream: BufferedReadChannel, input: BinaryInput) {
    while (!input.exhausted()) {
        val sink = stream.writeBuffer()
        val byteCount: Long = input.buffer().size
        if (byteCount < 0L) {
            ErrorLogger.failLongDetails("byteCount (", byteCount, ") < 0")
            return
        }
        var remaining = byteCount
        while (remaining > 0L) {
            // readAtMostTo may move fewer bytes than asked for, so the loop repeats until
            // remaining reaches zero. A -1 before then becomes an EOFException that says how many
            // bytes were moved.
            val read = input.readAtMostTo(sink, remaining)
            if (read == -1L) {
                throw EOFException(
                    "Source exhausted before reading $byteCount bytes. Only ${byteCount - remaining} " +
                        "were read.",
                )
            }
            remaining -= read
        }
        stream.flush()
    }
}

/**
 * A plain `plus` is used when neither context's fold with `CombiningFunction(4)` is true. Otherwise
 * both sides are folded element by element before joining.
 */
fun combineContexts(original: CoroutineContext, added: CoroutineContext, isNewCoroutine: Boolean): CoroutineContext {
    val hasCopyable = original.fold(false, CombiningFunction(4)) as Boolean
    val addedHasCopyable = added.fold(false, CombiningFunction(4)) as Boolean
    if (!hasCopyable && !addedHasCopyable) {
        return original.plus(added)
    }
    val step = CombiningFunction(2)
    val empty: CoroutineContext = EmptyContext.INSTANCE
    return (original.fold(empty, step) as CoroutineContext).plus(
        if (addedHasCopyable) added.fold(empty, CombiningFunction(3)) as CoroutineContext else added,
    )
}

/**
 * Writes a five-byte record header, then the payload: the type, a major version byte of 3, the
 * minor version from record.version and a 16-bit payload length. Each header byte is flushed on
 * its own.
 */
suspend fun writeTlsRecord(stream: BufferedReadChannel, record: TlsRecord) {
    writeByteAndFlush(stream, record.type.code.toByte())
    writeByteAndFlush(stream, 3.toByte())
    writeByteAndFlush(stream, record.version.code.toByte())
    // The length is taken from the bytes remaining in the packet before copyFromSource consumes
    // them.
    val length = record.packet.remaining.toInt().toShort()
    stream.writeBuffer().writeShort(length)
    stream.flush()
    copyFromSource(stream, record.packet)
    stream.flush()
}

/**
 * Rounds to the nearest microsecond, millisecond or second and right-aligns the text in 6
 * characters. The 999.5 thresholds keep "1000 µs" from appearing; 999_500 ns gives "  1 ms".
 * Negative values subtract half a unit before truncating, so they round away from zero. Seconds
 * carry a trailing space so every unit is two characters wide.
 */
fun formatDuration(nanos: Long): String {
    val text =
        if (nanos <= -999500000L) {
            ((nanos - 500000000L) / 1000000000L).toString() + " s "
        } else if (nanos <= -999500L) {
            ((nanos - 500000L) / 1000000L).toString() + " ms"
        } else if (nanos <= 0L) {
            ((nanos - 500L) / 1000L).toString() + " \u00b5s"
        } else if (nanos < 999500L) {
            ((nanos + 500L) / 1000L).toString() + " \u00b5s"
        } else if (nanos < 999500000L) {
            ((nanos + 500000L) / 1000000L).toString() + " ms"
        } else {
            ((nanos + 500000000L) / 1000000000L).toString() + " s "
        }
    return String.format("%6s", text)
}

/**
 * Writes the four-byte handshake header straight into the tail segment: the type code in the top
 * byte and a 24-bit length below it. Example: type code 1 and length 512 give 01 00 02 00. Lengths
 * above 16777215 do not fit in 24 bits and throw TlsException.
 */
@Throws(TlsException::class)
fun writeHandshakeHeader(output: BufferWriter, type: HandshakeType, length: Int) {
    if (length > 16777215) {
        throw TlsException(StringConcat.appendInt(length, "TLS handshake size limit exceeded: "), null)
    }
    // The type code is shifted above the 24 length bits, so both fields fit in one Int that is
    // then written big-endian.
    val header = (type.code shl 24) or length
    val tail = output.writableSegment(4)
    val data = tail.data
    val limit = tail.limit
    data[limit] = ((header ushr 24) and 0xff).toByte()
    data[limit + 1] = ((header ushr 16) and 0xff).toByte()
    data[limit + 2] = ((header ushr 8) and 0xff).toByte()
    data[limit + 3] = (header and 0xff).toByte()
    tail.limit = limit + 4
    output.size += 4L
}

/**
 * Returns the MD5 digest of the UTF-8 text as 32 lowercase hex characters, or "" when MD5 is not
 * available.
 */
@Throws(IOException::class)
fun md5Hex(text: String): String {
    try {
        val digest = MessageDigest.getInstance("MD5")
        val bytes = text.toByteArray(Charsets.UTF_8)
        val hash = digest.digest(bytes)
        return hash.joinToString("") { "%02x".format(it) }
    } catch (exception: NoSuchAlgorithmException) {
        return ""
    } catch (exception: UnsupportedEncodingException) {
        return ""
    }
}

/**
 * Encodes the text as UTF-8 directly into the writer's tail segments and updates the segment
 * limits and the writer's size. ASCII runs take a fast path, and other chars use 2-, 3- or 4-byte
 * sequences.
 */
fun writeUtf8(output: BufferWriter, text: CharSequence) {
    val length = text.length
    val string = text.toString()
    checkBounds(string.length.toLong(), 0L, length.toLong())
    var index = 0
    while (index < length) {
        val next: Char = string[index]
        // The ASCII fast path writes this char, then continues while chars stay below 0x80 and the
        // segment has room.
        if (next < '\u0080') {
            val tail: BufferSegment = output.writableSegment(1)
            val segmentData = tail.data
            val start = -index
            // end caps the run at the segment's free capacity so the copy never goes past the
            // segment's array. start = -index makes index + start the offset within the run.
            val end: Int = Math.min(length, tail.capacityLeft() + index)
            var following = index + 1

            // ASCII runs are copied into the current segment in one pass.
            segmentData[tail.limit + (index + start)] = next.code.toByte()
            while (true) {
                index = following
                if (index >= end) {
                    break
                }
                val ascii = string[index]
                if (ascii >= '\u0080') {
                    break
                }
                following = index + 1
                segmentData[tail.limit + (index + start)] = ascii.code.toByte()
            }

            // run is the number of bytes copied in this pass; the segment limit and the writer
            // size grow by that amount.
            val run = start + index
            if (run == 1) {
                tail.limit += run
                output.size += run.toLong()
                continue
            }
            if (run >= 0 && run <= tail.capacityLeft()) {
                if (run != 0) {
                    tail.limit += run
                    output.size += run.toLong()
                    continue
                }
                if (tail.byteCount() == 0) {
                    output.recycleTail()
                }
                continue
            }
            ErrorLogger.failInvalidByteCount(run, tail.capacityLeft())
            return
        }
        val added: Long
        // Chars below 0x800 take two bytes. Example: 'é' (U+00E9) gives C3 A9.
        if (next < '\u0800') {
            val tail: BufferSegment = output.writableSegment(2)
            val data = tail.data
            val limit = tail.limit
            data[limit] = ((next.code shr 6) or 0xc0).toByte()
            data[limit + 1] = ((next.code and 0x3f) or 0x80).toByte()
            tail.limit = limit + 2
            added = 2L
        } else {
            // A high surrogate followed by a low one forms a supplementary code point written in
            // four bytes. Example: D83D DE00 gives U+1F600, written as F0 9F 98 80.
            if (next >= '\ud800' && next <= '\udfff') {
                val lookAhead: Int = index + 1
                val low: Char = if (lookAhead < length) string[lookAhead] else '\u0000'
                if (next <= '\udbff' && '\udc00' <= low && low < '\ue000') {
                    val cp = ((next.code and 0x3ff) shl 10 or (low.code and 0x3ff)) + 65536
                    val tail: BufferSegment = output.writableSegment(4)
                    val data = tail.data
                    val limit = tail.limit
                    data[limit] = ((cp shr 18) or 0xf0).toByte()
                    data[limit + 1] = (((cp shr 12) and 0x3f) or 0x80).toByte()
                    data[limit + 2] = (((cp shr 6) and 0x3f) or 0x80).toByte()
                    data[limit + 3] = ((cp and 0x3f) or 0x80).toByte()
                    tail.limit = limit + 4
                    output.size += 4L
                    index += 2
                    continue
                }
                // A lone or unpaired surrogate is written as '?' (63). Only one char is consumed,
                // so a following char is encoded normally.
                output.writeByte(63.toByte())
                index = lookAhead
                continue
            }
            // All remaining BMP chars take three bytes, from E0 upward.
            val tail: BufferSegment = output.writableSegment(3)
            val data = tail.data
            val limit = tail.limit
            data[limit] = ((next.code shr 12) or 0xe0).toByte()
            data[limit + 1] = (((next.code shr 6) and 0x3f) or 0x80).toByte()
            data[limit + 2] = ((next.code and 0x3f) or 0x80).toByte()
            tail.limit = limit + 3
            added = 3L
        }
        output.size = output.size + added
        index++
    }
}

/**
 * Reads the type code from bits 3 to 6 of the header, giving 0 to 15. Example: 0x28 gives 5. A
 * code that no entry uses maps to RESERVED.
 */
fun frameTypeOf(header: Byte): FrameType {
    val code = (header.toInt() and 0x78) ushr 3
    return FrameType.entries.firstOrNull { it.code == code } ?: FrameType.RESERVED
}

/**
 * Writes the low 16 bits of value big-endian; higher bits are dropped.
 */
fun writeShortTo(stream: ByteArrayOutputStream, value: Int) {
    stream.write(byteArrayOf((value ushr 8).toByte(), value.toByte()))
}

/**
 * Splits an OBU byte stream into records. Each record's header, LEB128 length and payload are
 * returned as separate arrays, with every header marked as carrying an explicit length. Parsing
 * stops quietly at a truncated header, length or payload and returns the records read so far.
 */
fun parseTlvRecords(bytes: ByteArray): ArrayList<ObuPacket> {
    val list = ArrayList<ObuPacket>()
    var i = 0
    while (i < bytes.size) {
        val length = bytes.size
        val header: ByteArray?
        if (i < length) {
            val first = bytes[i]
            // Bit 2 of the first byte marks a two-byte header; without a second byte the parse
            // stops.
            if (((first.toInt() ushr 2) and 1) != 1) {
                header = byteArrayOf(first)
            } else {
                val next = i + 1
                header = if (next < bytes.size) byteArrayOf(first, bytes[next]) else null
            }
        } else {
            header = null
        }
        if (header == null) {
            break
        }
        var offset = i + header.size
        val flags = header[0]
        var valueLength = 0L
        val lengthBytes: ByteArray
        // Bit 1 marks an explicit size field. It ends at the first byte with the high bit clear,
        // and more than eight bytes, or the end of the data, stops the parse.
        if (((flags.toInt() ushr 1) and 1) == 1) {
            // Explicit length: a varint of up to 8 bytes follows the header.
            var found: ByteArray? = null
            var count = 0
            while (count < 8) {
                val position = offset + count
                if (position >= bytes.size) {
                    break
                }
                val lengthByte = bytes[position]
                count++
                if ((lengthByte.toInt() and 0x80) == 0) {
                    found = bytes.sliceArray(offset until count + offset)
                    break
                }
            }
            if (found == null) {
                return list
            }
            lengthBytes = found
            offset += found.size
        } else {
            // Implicit length: the value runs to the end; the length is encoded and the flag set.
            header[0] = (flags.toInt() or 2).toByte()
            // The header here is a fresh array, so setting the flag does not change the input.
            // Example LEB128: 300 encodes as 0xAC 0x02 and decodes back as 44 + (2 << 7) = 300.
            var remaining = bytes.size.toLong() - offset
            val encoded = ArrayList<Byte>()
            do {
                var lengthByte = (remaining and 0x7fL).toInt().toByte()
                remaining = remaining ushr 7
                if (remaining != 0L) {
                    lengthByte = (lengthByte.toInt() or 0x80).toByte()
                }
                encoded.add(lengthByte)
            } while (remaining != 0L)
            lengthBytes = ByteArray(encoded.size)
            for (index in 0 until encoded.size) {
                lengthBytes[index] = encoded[index]
            }
        }
        // Each LEB128 byte adds its low 7 bits, least significant group first.
        for (index in 0 until lengthBytes.size) {
            valueLength = valueLength or ((lengthBytes[index].toLong() and 0x7fL) shl (index * 7))
        }
        // A payload longer than the remaining data ends the parse without adding the record.
        if (offset + valueLength > bytes.size) {
            break
        }
        val value = bytes.sliceArray(offset until valueLength.toInt() + offset)
        i = offset + value.size
        list.add(ObuPacket(header, lengthBytes, value))
    }
    return list
}

/**
 * Writes value as four big-endian bytes through int32ToBytes.
 */
fun writeIntTo(stream: ByteArrayOutputStream, value: Int) {
    stream.write(int32ToBytes(value))
}

/**
 * For a DispatchedContinuation, a claimed reusable instance is used again when its state resets.
 * Otherwise a new instance is created and stored as the delegate's cancellable, so later calls can
 * claim it. Any other delegate always gets a new, unstored instance.
 */
fun cancellableContinuationOf(delegate: Connector): CancellableCont {
    if (delegate !is DispatchedContinuation) {
        return CancellableCont(delegate)
    }
    val future = delegate.claimReusable()
    val active = if (future != null && future.resetStateReusable()) future else null
    return active ?: CancellableCont(delegate).also { delegate.cancellable = it }
}

/**
 * Starts block through startAsync with flags 2, whose bit 0 is clear, so the given context is
 * used. It registers ChannelCloser for the channel to run on completion and returns the channel
 * paired with the job.
 */
fun launchWriter(
    scope: SessionProvider,
    context: CoroutineContext,
    channel: BufferedReadChannel,
    block: Function2<*, *, *>,
): ChannelJobPair {
    val job = startAsync(scope, context, ChannelBlockRunner(block, channel, null, 1), 2)
    job.invokeOnCompletion(false, true, ChannelCloser(channel, 2))
    return ChannelJobPair(channel, job)
}

/**
 * Sums a per-hour cost over every item of every component as rate * 3600 * numerator / denominator
 * / 1e6, and returns [0.6 * perHour, perHour]. Example: one billable_character item priced 2/1
 * gives 0.108 and a range of about [0.0648, 0.108]. A missing item list, a missing or invalid
 * price or an unknown item kind gives null.
 */
fun pricingRange(pricing: JSONObject?): DoubleArray? {
    val components: JSONArray? = pricing?.optJSONArray("components")
    if (components != null && components.length() != 0) {
        var perHour = 0.0
        for (i in 0 until components.length()) {
            val component = components.optJSONObject(i)
            val items: JSONArray? = component?.optJSONArray("items")
            if (items == null || items.length() == 0) {
                return null
            }
            for (j in 0 until items.length()) {
                val item = items.optJSONObject(j)
                val price: JSONObject? = item?.optJSONObject("price")
                if (price == null) {
                    return null
                }
                val kind = item!!.optString("item")
                // 12.5 is the default rate. audio_output_token keeps it, and audio_input_token
                // keeps it unless the component's model starts with the checked prefix.
                var rate = 12.5
                when (kind) {
                    "text_output_token" -> rate = 6.0
                    "audio_input_token" -> {
                        if (component!!.optString("model").startsWith("qwen3.5-livetranslate")) {
                            rate = 7.0
                        }
                    }
                    "audio_output_token" -> {}
                    "billable_character" -> rate = 15.0
                    else -> return null
                }
                val numerator = price.optDouble("numerator", Double.NaN)
                val denominator = price.optDouble("denominator", Double.NaN)
                if (!numerator.isFinite() || numerator < 0.0 || !denominator.isFinite() || denominator <= 0.0) {
                    return null
                }
                // A negative numerator is rejected above and the denominator must be positive, so
                // each term adds zero or more.
                perHour = rate * 3600.0 * numerator / denominator / 1E6 + perHour
            }
        }
        // A total of zero, for example when every numerator is 0, gives null rather than a range
        // that estimateLiveDuration would divide by.
        if (perHour > 0.0 && perHour.isFinite()) {
            return doubleArrayOf(0.6 * perHour, perHour)
        }
    }
    return null
}

/**
 * True when the key-frame bit is set in the codec's buffer flags.
 */
fun isKeyFrame(info: MediaCodec.BufferInfo): Boolean {
    return (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
}

/**
 * Bit 0 of flags replaces the given context with EmptyContext, so the child context then comes
 * from the scope alone. The coroutine is started immediately in DEFAULT mode and returned.
 */
fun startAsync(scope: SessionProvider, context: CoroutineContext, block: BiCallback, flags: Int): LaunchedCoroutine {
    val child = newCoroutineContext(scope, if ((flags and 1) != 0) EmptyContext.INSTANCE else context)
    val coroutine = LaunchedCoroutine(child, true, true)
    coroutine.runCoroutine(CoroutineStartMode.DEFAULT, coroutine, block)
    return coroutine
}

/**
 * Capacity for a HashMap with load factor 0.75 to hold expectedSize entries without resizing.
 * Example: 12 gives 12 / 0.75 + 1 = 17, sizes below 3 get +1, and 2^30 or more gives
 * Int.MAX_VALUE. A negative size is returned unchanged.
 */
fun mapCapacity(expectedSize: Int): Int {
    if (expectedSize < 0) {
        return expectedSize
    }
    if (expectedSize < 3) {
        return expectedSize + 1
    }
    if (expectedSize < 1073741824) {
        return (expectedSize / 0.75f + 1.0f).toInt()
    }
    return Int.MAX_VALUE
}

/**
 * Combines the scope's session context with context, then adds DefaultDispatcher only when the
 * result has no dispatcher, the same rule runBlocking uses.
 */
fun newCoroutineContext(scope: SessionProvider, context: CoroutineContext): CoroutineContext {
    val combined: CoroutineContext = combineContexts(scope.session, context, true)
    val defaultDispatcher = DefaultDispatcher.INSTANCE
    return if (combined !== defaultDispatcher && combined.get(ByteStrings.dispatcherKey) == null) {
        combined.plus(defaultDispatcher)
    } else {
        combined
    }
}
