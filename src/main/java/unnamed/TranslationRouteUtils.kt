/*
 * Static helpers for choosing and pricing a hosted translation route from JSON catalogs, parsing
 * binary audio-response frames, reading bytes from buffered channels, resuming coroutines,
 * encoding durations, checking glossary and correction entries, and ordering media encoders. The
 * route path starts at buildQuote, which calls isRouteEligible and findMatchingRoute; those call
 * pickVoice, capability, findComponent and arrayContains, all reading the same catalog and route
 * objects. parseAudioResponse reads its header fields through readInt and readIdentifier. Each
 * suspend reader has a matching non-suspend entry point that starts it through runOnFrame and
 * returns the stored outcome when its frame re-enters. Everything except the abstract filterItems
 * lives in the companion and is called statically.
 */
package unnamed

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Handler
import java.io.EOFException
import java.io.IOException
import java.lang.reflect.Method
import java.math.BigInteger
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.ReadableByteChannel
import java.nio.charset.CharacterCodingException
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.Arrays
import java.util.Locale
import java.util.function.BooleanSupplier
import java.util.concurrent.Callable
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses supply only filterItems; every other member is a companion static, so callers never
 * need an instance to use them.
 */
abstract class TranslationRouteUtils {

    abstract fun filterItems(items: List<Any?>, name: String): List<Any?>

    companion object {
        @JvmField
        var startTime: Long = 0L

        @JvmField
        var cachedMethod: Method? = null

        // The index of each character equals its nibble value, so HEX_DIGITS[12] is 'c'; hexValue
        // maps these characters back and also accepts uppercase.
        @JvmField
        val HEX_DIGITS = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

        // Each marker is built once per class load with tag 2 and its own name, so the four are
        // distinct objects.
        @JvmField
        val RESUME_TOKEN = TaggedText(2, "RESUME_TOKEN")

        @JvmField
        val UNDEFINED = TaggedText(2, "UNDEFINED")

        @JvmField
        val REUSABLE_CLAIMED = TaggedText(2, "REUSABLE_CLAIMED")

        @JvmField
        val NO_OWNER = TaggedText(2, "NO_OWNER")

        // validateEntry accepts only these categories and loops over exactly five indices, so
        // adding a category means changing that loop bound as well.
        @JvmField
        val CATEGORIES = arrayOf("term", "product", "name", "place", "correction")

        // validateEntry limits each of these keys to 80 characters, and addCorrection sets each to
        // an empty string; both loop over exactly four indices.
        @JvmField
        val SCENE_KEYS = arrayOf("shop", "product", "presenter", "activity")

        // Reads four bytes in the buffer's own byte order and advances the position by four;
        // parseAudioResponse sets big-endian before calling it. With fewer than four bytes left it
        // reports through Failures.invalid, and 0 comes back only if that call returns.
        @JvmStatic
        fun readInt(buffer: ByteBuffer): Int {
            if (buffer.remaining() >= 4) {
                return buffer.getInt()
            }
            Failures.invalid("\u914d\u97f3\u54cd\u5e94\u88ab\u622a\u65ad")
            return 0
        }

        // Any continuation that is not an AbstractChildJob is returned unchanged.
        @JvmStatic
        fun interceptFrame(continuation: Connector): Connector {
            // A frame is bound to the dispatcher of its context once, and keeps the binding.
            return if (continuation is AbstractChildJob) continuation.intercepted() else continuation
        }

        @JvmStatic
        fun supportsCbr(info: MediaCodecInfo, mimeType: String): Boolean {
            // getCapabilitiesForType can throw for a type the codec does not handle; that case is
            // caught and counts as no support.
            val capabilities: MediaCodecInfo.CodecCapabilities? = try {
                info.getCapabilitiesForType(mimeType)
            } catch (e: Exception) {
                info.name
                null
            }
            // Only an encoder has non-null encoder capabilities, so a decoder always gives false;
            // an encoder gives true only when it reports bitrate mode 2 as supported.
            if (capabilities != null) {
                val encoderCapabilities = capabilities.encoderCapabilities
                if (encoderCapabilities != null) {
                    return encoderCapabilities.isBitrateModeSupported(2)
                }
            }
            return false
        }

        @JvmStatic
        fun supportsPassThroughAudio(route: JSONObject?, catalog: JSONObject?, language: String): Boolean {
            val translation = capability("translation", catalog)
            return translation != null && arrayContains("audio", translation.optJSONArray("upstream_output_modes")) &&
                arrayContains(language, translation.optJSONArray("audio_target_languages")) && isPassThroughAudio(route)
        }

        // The label is a fixed prefix plus one of three kinds, tested in order: pass-through
        // audio, then any route with a "tts" component, then the rest. Index 0 gets no suffix,
        // while index 2 gets " 3", so the number shown counts from one.
        @JvmStatic
        fun buildRouteLabel(route: JSONObject?, index: Int): String {
            val kind = if (isPassThroughAudio(route)) {
                "\u540c\u4f20\u539f\u58f0"
            } else if (findComponent("tts", route) != null) {
                "\u53ef\u9009\u97f3\u8272"
            } else {
                "\u4ec5\u5b57\u5e55"
            }
            return StringBuilder("\u6807\u51c6\u7ebf\u8def \u00b7 ").append(kind)
                .append(if (index > 0) " " + (index + 1) else "").toString()
        }

        @JvmStatic
        fun isHighRisk(source: String?, target: String?): Boolean {
            // A null side counts as empty text. Because the two texts are joined with nothing
            // between them, a word split across the end of source and the start of target also
            // matches.
            val text = (source ?: "") + (target ?: "")
            val words = arrayOf(
                "\u4ef7\u683c", "\u591a\u5c11\u94b1", "\u5143", "\u7f8e\u5143", "\u5e93\u5b58", "\u6709\u8d27",
                "\u6ca1\u8d27", "\u7f3a\u8d27", "\u53d1\u8d27", "\u9000\u6b3e", "\u9000\u8d27", "\u5305\u90ae",
                "\u4fdd\u8bc1", "\u627f\u8bfa", "\u552e\u540e", "\u7597\u6548", "\u6cbb\u7597", "\u6cbb\u6108",
                "\u6297\u764c", "\u51cf\u80a5", "\u529f\u6548", "\u836f\u54c1", "\u8054\u7cfb\u65b9\u5f0f",
                "\u5fae\u4fe1", "\u624b\u673a\u53f7"
            )
            // The bound 25 must equal the length of words; the first word found inside the joined
            // text returns true.
            for (i in 0 until 25) {
                if (text.contains(words[i])) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun isPassThroughAudio(price: JSONObject?): Boolean {
            val components = price?.optJSONArray("components")
            val translation = findComponent("translation", price)
            if (components != null && components.length() == 1 && translation != null &&
                "qwen" == translation.optString("provider") &&
                FrameBuffers.isSupportedModel(translation.optString("model"))
            ) {
                val items = translation.optJSONArray("items")
                if (items != null) {
                    for (i in 0 until items.length()) {
                        val item = items.optJSONObject(i)
                        if (item != null && "audio_output_token" == item.optString("item")) {
                            return true
                        }
                    }
                }
            }
            return false
        }

        @JvmStatic
        fun newMemoryId(): String {
            return "mem_" + java.lang.Long.toHexString(System.nanoTime()) +
                Integer.toHexString((Math.random() * 1.6777215E07).toInt())
        }

        @JvmStatic
        fun combineAll(first: Part, second: Part): ChainPattern {
            return ChainPattern(listOf(first, second))
        }

        @JvmStatic
        fun findMatchingRoute(routes: JSONArray?, catalog: JSONObject?, language: String, needsAudio: Boolean): JSONObject? {
            var firstAudio: JSONObject? = null
            var firstEligible: JSONObject? = null
            if (routes != null) {
                for (i in 0 until routes.length()) {
                    val route = routes.optJSONObject(i)
                    if (needsAudio && isRouteEligible(route, catalog, language, true)) {
                        if (supportsPassThroughAudio(route, catalog, language)) {
                            return route
                        }
                        if (firstAudio == null) {
                            firstAudio = route
                        }
                    }
                    if (firstEligible == null && isRouteEligible(route, catalog, language, false)) {
                        firstEligible = route
                    }
                }
            }
            if (firstAudio != null) {
                return firstAudio
            }
            return firstEligible
        }

        @JvmStatic
        fun buildQuote(hosted: JSONObject?, request: JSONObject, balance: String?): RouteSelection? {
            // A null hosted object yields an empty admission, which fails the OPEN check below and
            // is reported as HOSTED_UNAVAILABLE rather than BUSY.
            val admission = if (hosted == null) "" else hosted.optString("admission")
            if ("BUSY" == admission) {
                Failures.failCode("ADMISSION_BUSY")
                return null
            }
            if (!("OPEN" == admission && hosted?.optBoolean("available") == true)) {
                Failures.failCode("HOSTED_UNAVAILABLE")
                return null
            }
            // Language defaults to "en" and mode to "trial". String.matches needs the whole string
            // to match, so the mode must be exactly trial, external or stream.
            val language = request.optString("language", "en")
            val mode = request.optString("mode", "trial")
            if (!(ProviderCatalog.supportsTargetLanguage("qwen", language) && mode.matches(Regex("trial|external|stream")))) {
                Failures.failCode("INVALID_REQUEST")
                return null
            }
            // An explicit JSON null and a missing key both leave budget null. A present value must
            // be a positive integer with no leading zero and at most 30 digits, so "0" and "05"
            // are rejected while "5000" passes.
            var budget: String? = if (request.isNull("budget_micro")) {
                null
            } else {
                request.optString("budget_micro", null)
            }
            if (budget != null && !budget.matches(Regex("[1-9][0-9]{0,29}"))) {
                Failures.failCode("INVALID_REQUEST")
                return null
            }
            // The balance is checked only in trial mode and only when given; it must be digits
            // only, for example "2000000".
            if ("trial" == mode && balance != null && !balance.matches(Regex("[0-9]+"))) {
                Failures.failCode("MEMBERSHIP_RESPONSE_INVALID")
                return null
            }
            // Trial mode never needs audio, and neither does a request that sets subtitle_only.
            val needsAudio = "trial" != mode && !request.optBoolean("subtitle_only")
            // hosted cannot be null at this point, because the availability check above required
            // hosted to report available as true.
            val routes = hosted.optJSONArray("routes")
            val routeId = request.optString("route_id")
            var route: JSONObject? = null
            // A requested route_id is honoured only if that route is also eligible for the
            // language and audio need. Otherwise selection falls back to findMatchingRoute.
            if (routes != null && routeId.isNotEmpty()) {
                for (i in 0 until routes.length()) {
                    val candidate = routes.optJSONObject(i)
                    if (candidate != null && routeId == candidate.optString("route_id") &&
                        isRouteEligible(candidate, hosted, language, needsAudio)
                    ) {
                        route = candidate
                        break
                    }
                }
            }
            if (route == null) {
                route = findMatchingRoute(routes, hosted, language, needsAudio)
            }
            if (route == null) {
                Failures.failCode("MODEL_CAPABILITY_UNSUPPORTED")
                return null
            }
            // pickVoice returns "provider-default" for a pass-through route, the requested voice
            // if the catalog offers it for the route's tts model, or else the first such voice; ""
            // means none.
            val voice = if (needsAudio) {
                pickVoice(route, hosted, language, request.optString("voice"))
            } else {
                ""
            }
            // Only external mode requires a voice. A stream request that finds no voice goes on
            // with text output, since outputMode below follows from whether voice is empty.
            if ("external" == mode && voice.isEmpty()) {
                Failures.failCode("MODEL_CAPABILITY_UNSUPPORTED")
                return null
            }
            val components = route.optJSONArray("components")
            // Opening cost: per component, the sum of ceil(units * numerator / denominator) over its items
            val openingCost: String? = run {
                // Any malformed part makes the cost null instead of failing the request. That
                // includes no components, a component without items, an item without a name, a
                // numerator or denominator that is not 1–30 digits, a zero denominator, or a
                // component totalling zero. A null cost then skips both budget steps below.
                if (components == null || components.length() == 0) {
                    return@run null
                }
                var total = BigInteger.ZERO
                for (i in 0 until components.length()) {
                    val component = components.optJSONObject(i)
                    val items = component?.optJSONArray("items")
                    if (items == null || items.length() == 0) {
                        return@run null
                    }
                    var componentTotal = BigInteger.ZERO
                    for (j in 0 until items.length()) {
                        val item = items.optJSONObject(j)
                        val price = item?.optJSONObject("price")
                        val itemName = if (item != null) item.optString("item") else ""
                        val numerator = if (price == null) "" else price.optString("numerator")
                        val denominator = if (price == null) "" else price.optString("denominator")
                        if (itemName.isEmpty() || !numerator.matches(Regex("[0-9]{1,30}")) ||
                            !denominator.matches(Regex("[0-9]{1,30}"))
                        ) {
                            return@run null
                        }
                        val units = BigInteger.valueOf(
                            if ("billable_character" == itemName) 2000L
                            else if ("audio_input_token" == itemName) 140L
                            else 4096L
                        )
                        val divisor = BigInteger(denominator)
                        if (divisor.signum() <= 0) {
                            return@run null
                        }
                        componentTotal = componentTotal.add(
                            units.multiply(BigInteger(numerator)).add(divisor)
                                .subtract(BigInteger.ONE).divide(divisor)
                        )
                    }
                    if (componentTotal.signum() <= 0) {
                        return@run null
                    }
                    total = total.add(componentTotal)
                }
                total.toString()
            }
            // For example, a budget of "10" against an opening cost of 16 is rejected, since the
            // session could not even start within it.
            if (budget != null && openingCost != null && BigInteger(budget).compareTo(BigInteger(openingCost)) < 0) {
                Failures.failCode("BUDGET_BELOW_OPENING")
                return null
            }
            // The trial cap is the larger of 1,000,000 and the opening cost. With opening cost 16
            // and balance 2,000,000, no requested budget gives "1000000", and a requested "500"
            // gives "500". A balance of 500,000 is below the cap, so the budget becomes null.
            if ("trial" == mode && balance != null && openingCost != null) {
                val cap = BigInteger("1000000").max(BigInteger(openingCost))
                budget = if (BigInteger(balance).compareTo(cap) < 0) {
                    null
                } else {
                    (if (budget != null) BigInteger(budget).min(cap) else cap).toString()
                }
            }
            val selection = RouteSelection(0)
            selection.routeId = route.optString("route_id")
            selection.language = language
            selection.voice = voice
            selection.outputMode = if (voice.isEmpty()) "text" else "audio"
            selection.budgetMicro = budget
            return selection
        }

        @JvmStatic
        @Throws(MembershipException::class)
        fun fetchValidQuote(request: Callable<ApiResult>, isCurrent: BooleanSupplier, context: Reviewer): ApiResult? {
            var attempt = 0
            while (attempt < 2) {
                if (!isCurrent.getAsBoolean()) {
                    Failures.failCode("MEMBERSHIP_REQUEST_STALE")
                    return null
                }
                val response = request.call()
                val body = response.body as JSONObject
                if (!isCurrent.getAsBoolean()) {
                    Failures.failCode("MEMBERSHIP_REQUEST_STALE")
                    return null
                }
                // Validation runs before expiry is read, and it may throw MembershipException,
                // which is declared on this method.
                MembershipApiClient.validateHostedQuote(body)
                // A quote counts only if it expires after the later of the local clock and the
                // response's serverTime, so a device clock running behind cannot make an expired
                // quote pass. For example, a quote expiring at T+30s with server time T+40s is
                // retried, and a second such result fails as QUOTE_EXPIRED.
                if (Instant.parse(body.optString("expires_at")).toEpochMilli() >
                    Math.max(System.currentTimeMillis(), response.serverTime)
                ) {
                    return response
                }
                attempt++
            }
            Failures.failCode("QUOTE_EXPIRED")
            return null
        }

        @JvmStatic
        fun readAvailable(source: BinaryInput, buffer: ByteBuffer): Int {
            if (source.buffer().size == 0L) {
                source.request(8192L)
                if (source.buffer().size == 0L) {
                    return -1
                }
            }
            val segments = source.buffer()
            if (!segments.exhausted()) {
                if (!segments.exhausted()) {
                    val head = segments.head!!
                    val data = head.data
                    val pos = head.pos
                    val limit = head.limit
                    val count = Math.min(buffer.remaining(), limit - pos)
                    buffer.put(data, pos, count)
                    // When the target has no room the count is 0; nothing is skipped and 0 is
                    // returned.
                    if (count != 0) {
                        if (count >= 0) {
                            if (count <= head.byteCount()) {
                                segments.skip(count.toLong())
                                return count
                            }
                            Failures.illegalState("Returned too many bytes")
                            return 0
                        }
                        Failures.illegalState("Returned negative read bytes count")
                        return 0
                    }
                    return count
                }
                Failures.invalid("Buffer is empty")
                return 0
            }
            return -1
        }

        @JvmStatic
        @Throws(EOFException::class)
        suspend fun readByteFrom(source: ReadChannel): Byte {
            // The cast throws ClassCastException for any other ReadChannel type.
            val channel = source as BufferedReadChannel
            val buffer = channel.readBuffer() as BufferWriter
            // Takes a byte already buffered without suspending; otherwise it waits for at least
            // one byte, and a false result from awaitContent counts as end of data.
            if (!buffer.exhausted()) {
                return buffer.readByte()
            }
            if (!channel.awaitContent(1)) {
                throw EOFException("Not enough data available")
            }
            return buffer.readByte()
        }

        @JvmStatic
        @Throws(EOFException::class)
        suspend fun readFully(channel: BufferedReadChannel, bytes: ByteArray, length: Int) {
            // A zero length returns at once, even on a closed channel.
            if (length > 0 && channel.isClosedForRead()) {
                throw EOFException("Channel is already closed")
            }
            var offset = 0
            while (offset < length) {
                if ((channel.readBuffer() as BufferWriter).exhausted()) {
                    channel.awaitContent(1)
                }
                if (channel.isClosedForRead()) {
                    throw EOFException("Channel is already closed")
                }
                // Each round copies the smaller of what is still needed and what is buffered. The
                // inner loop advances by what read reports until that round's end is reached.
                val count = Math.min(length - offset, (channel.readBuffer() as BufferWriter).size.toInt())
                val end = count + offset
                var position = offset
                while (position < end) {
                    position += (channel.readBuffer() as BufferWriter).read(bytes, position, end - position)
                }
                offset = end
            }
        }

        @JvmStatic
        @Throws(EOFException::class)
        suspend fun readPacket(source: ReadChannel, count: Int): BufferWriter? {
            // Collects exactly count bytes into a new BufferWriter. Reading stops when the channel
            // closes, and the check after the loop then throws EOFException with both counts.
            val packet = BufferWriter()
            val channel = source as BufferedReadChannel
            while (packet.size < count) {
                if ((channel.readBuffer() as BufferWriter).exhausted()) {
                    channel.awaitContent(1)
                }
                if (channel.isClosedForRead()) {
                    break
                }
                val available = (channel.readBuffer() as BufferWriter).size
                val limit = count.toLong()
                // Takes only the missing part when more is buffered than needed. For example, with
                // count 10 and 4 already taken, 20 buffered bytes exceed the 6 still needed, so
                // only 6 are written and the rest stay in the channel.
                if (available > limit - packet.size) {
                    val remaining = limit - packet.size
                    val buffer = channel.readBuffer() as BufferWriter
                    if (remaining < 0L) {
                        Failures.negativeCount("byteCount (", remaining, ") < 0")
                        return null
                    }
                    val size = buffer.size
                    if (size < remaining) {
                        packet.write(buffer, size)
                        throw EOFException(
                            "Buffer exhausted before writing " + remaining + " bytes. Only " + buffer.size +
                                " bytes were written."
                        )
                    }
                    packet.write(buffer, remaining)
                } else {
                    val buffer = channel.readBuffer() as BufferWriter
                    val size = buffer.size
                    if (size > 0L) {
                        packet.write(buffer, size)
                    }
                }
            }
            if (packet.size < count) {
                throw EOFException(
                    "Not enough data available, required " + count + " bytes but only " + packet.size + " available"
                )
            }
            return packet
        }

        /**
         * Runs block as a coroutine for a caller on the app's own frames. When it suspends, its
         * outcome later resumes frame, which re-enters its entry point with the sign bit set.
         */
        @JvmStatic
        fun runOnFrame(frame: BaseContinuation, block: suspend () -> Any?): Any? =
            block.startCoroutineUninterceptedOrReturn(Continuation(EmptyCoroutineContext) { outcome ->
                frame.accept(outcome.getOrElse { Failure(it) })
            })

        // The outcome a resumed frame carries: a Failure is thrown, anything else returned.
        private fun resumedWith(result: Any?): Any? {
            if (result is Failure) throw result.exception
            return result
        }

        /** readByteFrom for a caller on the app's frames; ReceiveContinuation re-enters here. */
        @JvmStatic
        fun readByteSuspend(source: ReadChannel?, continuation: Connector): Any? {
            // Clearing the sign bit before returning the stored outcome means a later call with
            // the same frame is not seen as a re-entry. Such a call starts a fresh read wrapped in
            // a new ReceiveContinuation.
            if (continuation is ReceiveContinuation && continuation.label < 0) {
                continuation.label = continuation.label and Int.MAX_VALUE
                return resumedWith(continuation.result)
            }
            return runOnFrame(ReceiveContinuation(continuation)) { readByteFrom(source!!) }
        }

        /** readFully for a caller on the app's frames; ReadContinuation re-enters here. */
        @JvmStatic
        fun readBytesSuspend(channel: BufferedReadChannel?, bytes: ByteArray?, length: Int, continuation: Connector): Any? {
            // Same re-entry test as readByteSuspend, but on labelState.
            if (continuation is ReadContinuation && continuation.labelState < 0) {
                continuation.labelState = continuation.labelState and Int.MAX_VALUE
                return resumedWith(continuation.result)
            }
            // The target array and length are also kept on the frame before the read starts.
            val frame = ReadContinuation(continuation)
            frame.buffer = bytes
            frame.limit = length
            return runOnFrame(frame) { readFully(channel!!, bytes!!, length) }
        }

        /** readPacket for a caller on the app's frames; SuspendFrameC re-enters here. */
        @JvmStatic
        fun readBufferSuspend(source: ReadChannel?, count: Int, continuation: Connector): Any? {
            // Same re-entry test, but on the frame's bits field.
            if (continuation is SuspendFrameC && continuation.bits < 0) {
                continuation.bits = continuation.bits and Int.MAX_VALUE
                return resumedWith(continuation.result)
            }
            return runOnFrame(SuspendFrameC(continuation)) { readPacket(source!!, count) }
        }

        /** readFromChannel for a caller on the app's frames; ResumeState re-enters here. */
        @JvmStatic
        fun readFromChannel(writer: BufferedReadChannel?, channel: ReadableByteChannel?, continuation: AbstractChildJob): Any? {
            // Same re-entry test, but on state.
            if (continuation is ResumeState && continuation.state < 0) {
                continuation.state = continuation.state and Int.MAX_VALUE
                return resumedWith(continuation.result)
            }
            // Inside the block, the two-argument call resolves to the suspend readFromChannel, so
            // this is not a call back into this three-argument entry point.
            return runOnFrame(ResumeState(continuation)) { readFromChannel(writer!!, channel!!) }
        }

        @JvmStatic
        fun launchChannelJob(
            scope: SessionProvider,
            context: CoroutineContext,
            channel: BufferedReadChannel,
            block: BiCallback
        ): ChannelJobPair {
            // ChannelCloser is registered on the job's completion straight after the job starts.
            // The returned pair holds the job together with a binding built from the channel and
            // an awaiter on that job.
            val job = startAsync(scope, context, ChannelBlockRunner(block, channel, null, 0), 2)
            job.invokeOnCompletion(false, true, ChannelCloser(channel, 1))
            val awaiter = JobAwaiter(job, null)
            val binding = ChannelBinding(2, channel, awaiter)
            return ChannelJobPair(binding, job)
        }

        @JvmStatic
        fun resumeCancellable(continuation: Connector, result: Any?) {
            if (continuation is DispatchedContinuation) {
                val dispatcher = continuation.dispatcher
                val frame = continuation.continuation
                val context = frame.context
                // When dispatch is needed, the result is parked on the continuation with resume
                // mode 1 and handed to the dispatcher instead of being resumed on this thread.
                if (isDispatchNeeded(dispatcher, context)) {
                    continuation.state = result
                    continuation.resumeMode = 1
                    dispatchSafely(dispatcher, context, continuation)
                    return
                }
                // When the loop's count is at or above 4294967296 (1 shl 32), the continuation is
                // queued on the loop with resume mode 1. It then runs later from the loop rather
                // than inside this call.
                val loop = CurrentTaskHolder.current()
                if (loop.useCount >= 4294967296L) {
                    continuation.state = result
                    continuation.resumeMode = 1
                    loop.queueTask(continuation)
                } else {
                    // Every way out of this branch except a rethrow from handleCoroutineException
                    // reaches the matching decrement below. That rethrow path decrements before
                    // throwing, so the count stays balanced.
                    loop.incrementUseCount(true)
                    try {
                        val job = context.get(ByteStrings.JOB_KEY) as TaskHandle?
                        if (job != null && !job.isActive()) {
                            val cancellation = job.getCancellationException()
                            frame.accept(Failure(cancellation))
                        } else {
                            val countOrElement = continuation.countOrElement
                            // Thread context elements are switched in for the resume. They are
                            // restored in the finally block unless a tracker exists whose thread
                            // local is not cleared.
                            val oldValue = LiveTranslatorUtils.resumeWithCount(context, countOrElement)
                            val tracker: ThreadLocalContext? = if (oldValue !== LiveTranslatorUtils.NO_THREAD_ELEMENTS) {
                                updateUndispatchedCompletion(frame, context, oldValue)
                            } else {
                                null
                            }
                            try {
                                frame.accept(result)
                            } finally {
                                if (tracker == null || tracker.isThreadLocalCleared()) {
                                    LiveTranslatorUtils.checkResult(context, oldValue)
                                }
                            }
                        }
                        // Runs tasks queued on the loop during the resume, including any queued by
                        // the branch above.
                        while (loop.runNextUnconfined()) {
                        }
                    } catch (e: Throwable) {
                        try {
                            ResultHelper.handleCoroutineException(context, e)
                        } catch (fatal: Throwable) {
                            loop.decrementUseCount(true)
                            throw fatal
                        }
                    }
                    loop.decrementUseCount(true)
                }
                return
            }
            continuation.accept(result)
        }

        @JvmStatic
        fun dispatchSafely(dispatcher: CoroutineDispatcher, context: CoroutineContext, task: Runnable) {
            try {
                dispatcher.dispatch(context, task)
            } catch (e: Throwable) {
                throw CoroutineDispatcherException(e, dispatcher, context)
            }
        }

        @JvmStatic
        fun isDispatchNeeded(dispatcher: CoroutineDispatcher, context: CoroutineContext): Boolean {
            try {
                return dispatcher.isDispatchNeeded(context)
            } catch (e: Throwable) {
                throw CoroutineDispatcherException(e, dispatcher, context)
            }
        }

        @JvmStatic
        fun isRouteEligible(route: JSONObject?, catalog: JSONObject?, language: String, needsAudio: Boolean): Boolean {
            val translation = findComponent("translation", route)
            val translationCapability = capability("translation", catalog)
            if (route != null && route.optBoolean("available") && translation != null && translationCapability != null &&
                "qwen" == translation.optString("provider") &&
                FrameBuffers.isSupportedModel(translation.optString("model")) &&
                arrayContains(language, translationCapability.optJSONArray("target_languages"))
            ) {
                if (needsAudio) {
                    return pickVoice(route, catalog, language, "").isNotEmpty()
                }
                if (findComponent("tts", route) == null) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun systemPropLong(name: String, defaultValue: Long, minValue: Long, maxValue: Long): Long {
            var value: String? = null
            try {
                value = System.getProperty(name)
            } catch (e: SecurityException) {
            }
            if (value == null) {
                return defaultValue
            }
            val parsed = value.toLongOrNull()
                ?: throw IllegalStateException("System property '$name' has unrecognized value '$value'")
            if (minValue > parsed || parsed > maxValue) {
                throw IllegalStateException(
                    "System property '$name' should be in range $minValue..$maxValue, but is '$parsed'"
                )
            }
            return parsed
        }

        @JvmStatic
        fun getIntProperty(name: String, defaultValue: Int, defaultsMask: Int): Int {
            return systemPropLong(
                name,
                defaultValue.toLong(),
                1L,
                if ((defaultsMask and 8) != 0) Int.MAX_VALUE.toLong() else 2097150L
            ).toInt()
        }

        @JvmStatic
        fun readIdentifier(buffer: ByteBuffer): String? {
            val length = readInt(buffer)
            if (length >= 0 && length <= 160 && length <= buffer.remaining()) {
                val bytes = ByteArray(length)
                buffer.get(bytes)
                try {
                    val decoder: CharsetDecoder = StandardCharsets.UTF_8.newDecoder()
                    val action = CodingErrorAction.REPORT
                    return decoder.onMalformedInput(action).onUnmappableCharacter(action)
                        .decode(ByteBuffer.wrap(bytes)).toString()
                } catch (e: CharacterCodingException) {
                    Failures.invalid("\u914d\u97f3\u54cd\u5e94\u6807\u8bc6\u7f16\u7801\u65e0\u6548")
                    return null
                }
            }
            Failures.invalid("\u914d\u97f3\u54cd\u5e94\u6807\u8bc6\u65e0\u6548")
            return null
        }

        @JvmStatic
        fun combineAny(first: Part, second: Part): ChoicePattern {
            return ChoicePattern(listOf(first, second))
        }

        // Raw duration values keep the amount shifted left by one; bit 0 set marks milliseconds
        @JvmStatic
        fun durationOfInt(value: Int, unit: DurationUnit): Long {
            // Units up to seconds convert straight to nanoseconds with bit 0 clear. Even
            // Int.MAX_VALUE seconds is about 2.15e18 ns, which is below 2^62, so the shift cannot
            // overflow. For example, 3 ms becomes 3,000,000 ns and raw 6,000,000.
            if (unit.compareTo(DurationUnit.SECONDS) <= 0) {
                val nanos = TimeUnit.NANOSECONDS.convert(value.toLong(), unit.javaUnit)
                return nanos shl 1
            }
            return durationOfLong(value.toLong(), unit)
        }

        @JvmStatic
        fun addDurations(first: Long, second: Long): Long {
            if (first != 4611686018427387903L && first != -4611686018427387903L) {
                if (second != 4611686018427387903L && second != -4611686018427387903L) {
                    return (first + second).coerceIn(-4611686018427387903L, 4611686018427387903L)
                }
                return second
            }
            if (-4611686018427387903L < second && second < 4611686018427387903L || (second xor first) >= 0L) {
                return first
            }
            return 9223372036854759646L
        }

        @JvmStatic
        fun durationOfLong(value: Long, unit: DurationUnit): Long {
            val sourceUnit = unit.javaUnit
            val nanosUnit = TimeUnit.NANOSECONDS
            val maxInUnit = sourceUnit.convert(4611686018426999999L, nanosUnit)
            if (-maxInUnit <= value && value <= maxInUnit) {
                val nanos = nanosUnit.convert(value, sourceUnit)
                return nanos shl 1
            }
            if (unit.compareTo(DurationUnit.MILLISECONDS) >= 0) {
                val sign = java.lang.Long.signum(value).toLong()
                // Long.MIN_VALUE is first mapped to −Long.MAX_VALUE, because Math.abs of MIN_VALUE
                // stays negative.
                var magnitude = Math.abs(if (value < -9223372036854775807L) -9223372036854775807L else value)
                // The multiplier is chosen by ordinal (2 = 1 ms through 6 = 1 day), so this
                // mapping depends on the enum order of DurationUnit.
                val multiplier: Long = when (unit.ordinal) {
                    2 -> 1L
                    3 -> 1000L
                    4 -> 60000L
                    5 -> 3600000L
                    6 -> 86400000L
                    else -> {
                        Failures.unexpected(unit, "Wrong unit for millisMultiplier: ")
                        return 0L
                    }
                }
                if (magnitude != 0L) {
                    if (magnitude == 1L) {
                        magnitude = if (multiplier <= 4611686018427387903L) multiplier else 4611686018427387903L
                    } else if (multiplier == 1L) {
                        if (magnitude > 4611686018427387903L) {
                            magnitude = 4611686018427387903L
                        }
                    } else {
                        // The product of two numbers is below 2 raised to the sum of their bit
                        // lengths. So a sum up to 62 always fits under 2^62, and a sum of 63 still
                        // fits in a Long and is clamped afterwards. Example: 10^7 days has 24
                        // bits, and 86400000 has 27, so the sum is 51. The result is
                        // 864,000,000,000,000 ms, encoded as raw 1,728,000,000,000,001.
                        val bits = 128 - java.lang.Long.numberOfLeadingZeros(magnitude) -
                            java.lang.Long.numberOfLeadingZeros(multiplier)
                        if (bits < 63) {
                            magnitude *= multiplier
                        } else if (bits <= 63) {
                            magnitude *= multiplier
                            if (magnitude > 4611686018427387903L) {
                                magnitude = 4611686018427387903L
                            }
                        } else {
                            magnitude = 4611686018427387903L
                        }
                    }
                }
                return toDurationRaw(sign * magnitude)
            }
            return toDurationRaw(TimeUnit.MILLISECONDS.convert(value, sourceUnit).coerceIn(-4611686018427387903L, 4611686018427387903L))
        }

        @JvmStatic
        fun hexValue(c: Char): Int {
            if ('0' <= c && c < ':') {
                return c.code - 48
            }
            if ('a' <= c && c < 'g') {
                return c.code - 87
            }
            if ('A' > c || c >= 'G') {
                throw IllegalArgumentException("Unexpected hex digit: $c")
            }
            return c.code - 55
        }

        @JvmStatic
        fun resolveOutputMode(response: JSONObject): String? {
            val configuration = response.optJSONObject("configuration")
            val price = response.optJSONObject("price")
            val components = price?.optJSONArray("components")
            if (configuration != null && components != null) {
                val outputMode = configuration.optString("translation_output_mode", "text")
                if ("text" != outputMode && "audio" != outputMode) {
                    Failures.failCode("MEMBERSHIP_RESPONSE_INVALID")
                    return null
                }
                val live = "LIVE" == configuration.optString("purpose")
                val passThrough = live && "audio" == configuration.optString("output_mode") &&
                    "provider-default" == configuration.optString("voice") && isPassThroughAudio(price)
                val separateVoice = components.length() == 2 && findComponent("translation", price) != null &&
                    findComponent("tts", price) != null
                val valid = if ("audio" == outputMode) {
                    passThrough
                } else {
                    !passThrough && "provider-default" != configuration.optString("voice") &&
                        ("LIVE" != configuration.optString("purpose") ||
                            "audio" != configuration.optString("output_mode") || separateVoice)
                }
                if (valid) {
                    return outputMode
                }
                Failures.failCode("MEMBERSHIP_RESPONSE_INVALID")
                return null
            }
            Failures.failCode("MEMBERSHIP_RESPONSE_INVALID")
            return null
        }

        @JvmStatic
        @Throws(IOException::class)
        suspend fun readFromChannel(writer: BufferedReadChannel, channel: ReadableByteChannel): Int? {
            val buffer = writer.writeBuffer()
            val segment = buffer.writableSegment(1)
            val data = segment.data
            val limit = segment.limit
            val byteBuffer = ByteBuffer.wrap(data, limit, data.size - limit)
            val readCount = channel.read(byteBuffer)
            val written = byteBuffer.position() - limit
            // A single written byte needs no range check, because writableSegment(1) already
            // guaranteed room for one.
            if (written == 1) {
                segment.limit += written
                buffer.size += written.toLong()
            } else {
                if (written < 0 || written > segment.capacityLeft()) {
                    Failures.outOfRange(written, segment.capacityLeft())
                    return null
                }
                if (written != 0) {
                    segment.limit += written
                    buffer.size += written.toLong()
                } else if (segment.byteCount() == 0) {
                    buffer.recycleTail()
                }
            }
            // Returns the channel's own count, which is −1 at end of stream, rather than the bytes
            // just added.
            writer.flush()
            return readCount
        }

        @JvmStatic
        fun errorMessageFor(code: String?): String {
            return when (code ?: "") {
                "ACCOUNT_CANCELLED", "ACCOUNT_FROZEN" ->
                    "\u8d26\u53f7\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d"
                "START_REQUEST_CONFLICT" ->
                    "\u4e0a\u4e00\u573a\u72b6\u6001\u5c1a\u672a\u786e\u8ba4\uff0c\u8bf7\u5148\u67e5\u770b\u672c\u573a\u8bb0\u5f55"
                "SESSION_REPLACED", "MEMBERSHIP_REQUEST_STALE", "SESSION_REVOKED", "SESSION_INVALID",
                "SESSION_EXPIRED", "MEMBERSHIP_SESSION_REQUIRED" ->
                    "\u8bf7\u91cd\u65b0\u767b\u5f55\u540e\u5f00\u59cb"
                "BUDGET_BELOW_OPENING" ->
                    "\u5355\u573a\u6700\u591a\u82b1\u8d39\u4f4e\u4e8e\u5f00\u64ad\u6240\u9700\uff0c\u8bf7\u5728\u5f00\u64ad\u8bbe\u7f6e\u4e2d\u8c03\u9ad8"
                "PRICE_UNAVAILABLE", "AGREEMENT_NOT_CONFIGURED", "RECOVERY", "HOSTED_UNAVAILABLE", "CLOSED" ->
                    "\u670d\u52a1\u7ef4\u62a4\u4e2d\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"
                "WALLET_INSUFFICIENT", "MEMBERSHIP_REQUIRED" ->
                    "\u4f59\u989d\u4e0d\u591f\u4e86"
                "RESOURCE_BUSY", "BUSY", "ACTIVE_TASK_CONFLICT", "ADMISSION_BUSY" ->
                    "\u4e0a\u4e00\u573a\u8fd8\u5728\u6536\u5c3e\uff0c\u6216\u7ebf\u8def\u5fd9\uff0c\u7ea6 3 \u5206\u949f\u540e\u518d\u8bd5"
                "RATE_LIMITED" ->
                    "\u64cd\u4f5c\u8f83\u5feb\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"
                "MICROPHONE_PERMISSION_REQUIRED" ->
                    "\u9700\u8981\u9ea6\u514b\u98ce\u624d\u80fd\u7ffb\u8bd1"
                "AUDIO_ROUTE_UNAVAILABLE" ->
                    "\u58f0\u97f3\u8bbe\u5907\u672a\u51c6\u5907\u597d\uff0c\u8bf7\u68c0\u67e5\u63a5\u7ebf\u4e0e\u5f00\u64ad\u8bbe\u7f6e"
                "MODEL_CAPABILITY_UNSUPPORTED" ->
                    "\u5f53\u524d\u8bed\u8a00\u6216\u58f0\u97f3\u65b9\u5f0f\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u8c03\u6574\u5f00\u64ad\u8bbe\u7f6e"
                "QUOTE_EXPIRED" ->
                    "\u7f51\u7edc\u4e0d\u7a33\uff0c\u8bf7\u518d\u70b9\u4e00\u6b21"
                else ->
                    "\u51fa\u4e86\u70b9\u95ee\u9898\uff0c\u5df2\u5b89\u5168\u505c\u6b62"
            }
        }

        @JvmStatic
        fun rangeToString(items: Array<Any?>, offset: Int, length: Int, owner: Any?): String {
            val builder = StringBuilder(length * 3 + 2)
            builder.append("[")
            for (i in 0 until length) {
                if (i > 0) {
                    builder.append(", ")
                }
                val item = items[offset + i]
                if (item === owner) {
                    builder.append("(this Collection)")
                } else {
                    builder.append(item)
                }
            }
            return builder.append("]").toString()
        }

        @JvmStatic
        fun validateEntry(entry: JSONObject?) {
            if (entry != null) {
                val category = entry.optString("category", "term")
                var known = false
                for (i in 0 until 5) {
                    if (CATEGORIES[i] == category) {
                        known = true
                    }
                }
                if (known) {
                    val sourceText = entry.optString("sourceText", "")
                    val targetText = entry.optString("targetText", "")
                    if (sourceText.isNotEmpty() && sourceText.length <= 120) {
                        if (targetText.isNotEmpty() && targetText.length <= 300) {
                            val targetLanguage = entry.optString("targetLanguage", "")
                            if (targetLanguage.length >= 2 && targetLanguage.length <= 20) {
                                val priority = entry.optInt("priority", if ("correction" == category) 90 else 70)
                                if (priority >= 0 && priority <= 100) {
                                    // Only the first over-long scene key is reported, and the
                                    // method returns either way.
                                    for (i in 0 until 4) {
                                        if (entry.optString(SCENE_KEYS[i], "").length > 80) {
                                            Failures.invalid("\u8bcd\u6761\u8303\u56f4\u8fc7\u957f")
                                            break
                                        }
                                    }
                                    return
                                }
                                Failures.invalid("\u4f18\u5148\u7ea7\u9700\u5728 0\u2013100")
                                return
                            }
                            Failures.invalid("\u76ee\u6807\u8bed\u8a00\u65e0\u6548")
                            return
                        }
                        Failures.invalid("\u76ee\u6807\u8bd1\u6cd5\u9700\u4e3a 1\u2013300 \u5b57")
                        return
                    }
                    Failures.invalid("\u6e90\u8bcd\u9700\u4e3a 1\u2013120 \u5b57")
                    return
                }
                Failures.invalid("\u8bcd\u6761\u7c7b\u522b\u65e0\u6548")
                return
            }
            Failures.invalid("\u8bcd\u6761\u65e0\u6548")
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun addCorrection(entries: JSONArray, source: String?, target: String?, language: String): JSONArray? {
            if (entries.length() < 40) {
                if (source != null && source.isNotEmpty() && source.length <= 120 &&
                    target != null && target.isNotEmpty() && target.length <= 300
                ) {
                    for (i in 0 until entries.length()) {
                        val existing = entries.optJSONObject(i)
                        // Items that are not JSON objects are skipped by this language check.
                        if (existing != null && language != existing.optString("targetLanguage")) {
                            Failures.invalid("\u672c\u573a\u7ea0\u9519\u8bed\u8a00\u5fc5\u987b\u4e00\u81f4")
                            return null
                        }
                    }
                    val id = newMemoryId()
                    // The priority expression always gives 90. highRisk comes from isHighRisk on
                    // the same texts, and current_version starts at 1.
                    val entry = JSONObject().put("id", id).put("category", "correction").put("sourceText", source)
                        .put("targetText", target).put("targetLanguage", language).put("enabled", true)
                        .put("approved", true).put("priority", if ("correction" == "correction") 90 else 70)
                        .put("highRisk", isHighRisk(source, target)).put("current_version", 1)
                    for (i in 0 until 4) {
                        entry.put(SCENE_KEYS[i], "")
                    }
                    // The new entry is marked persisted false before being appended.
                    entries.put(entry.put("persisted", false))
                    return entries
                }
                Failures.invalid("\u7ea0\u9519\u8bcd\u6761\u683c\u5f0f\u65e0\u6548")
                return null
            }
            Failures.invalid("\u672c\u573a\u7ea0\u9519\u6700\u591a 40 \u6761")
            return null
        }

        @JvmStatic
        fun pickVoice(route: JSONObject?, catalog: JSONObject?, language: String, preferred: String): String {
            if (supportsPassThroughAudio(route, catalog, language)) {
                return "provider-default"
            }
            val tts = findComponent("tts", route)
            val ttsCapability = capability("tts", catalog)
            var fallback = ""
            if (tts != null && ttsCapability != null &&
                arrayContains(language, ttsCapability.optJSONArray("target_languages"))
            ) {
                val voices = ttsCapability.optJSONArray("voices")
                if (voices != null) {
                    for (i in 0 until voices.length()) {
                        val voice = voices.optJSONObject(i)
                        if (voice != null) {
                            val models = voice.optJSONArray("models")
                            if (arrayContains(tts.optString("model"), models)) {
                                val name = voice.optString("voice")
                                if (name.isNotEmpty()) {
                                    if (name == preferred) {
                                        return name
                                    }
                                    if (fallback.isEmpty()) {
                                        fallback = name
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return fallback
        }

        @JvmStatic
        fun capability(name: String, catalog: JSONObject?): JSONObject? {
            val capabilities = catalog?.optJSONObject("capabilities")
            val provider = capabilities?.optJSONObject("qwen")
            if (provider == null) {
                return null
            }
            return provider.optJSONObject(name)
        }

        @JvmStatic
        fun startCoroutineUndispatched(block: BiCallback, receiver: Connector, completion: Connector): Any? {
            val context = completion.context
            val wrapper: BaseContinuation = if (context === EmptyContext.INSTANCE) {
                NonNullFunction(completion)
            } else {
                NonNullTransform(completion, context)
            }
            return block.apply(receiver, wrapper)
        }

        @JvmStatic
        fun findComponent(purpose: String, price: JSONObject?): JSONObject? {
            val components = price?.optJSONArray("components")
            if (components != null) {
                for (i in 0 until components.length()) {
                    val component = components.optJSONObject(i)
                    if (component != null && purpose == component.optString("purpose")) {
                        return component
                    }
                }
            }
            return null
        }

        @JvmStatic
        fun arrayContains(value: String, array: JSONArray?): Boolean {
            if (array != null) {
                for (i in 0 until array.length()) {
                    if (value == array.optString(i)) {
                        return true
                    }
                }
            }
            return false
        }

        @JvmStatic
        fun checkToIndex(toIndex: Int, size: Int) {
            if (toIndex > size) {
                throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
            }
        }

        @JvmStatic
        fun createFrame(receiver: Resumable, completion: Resumable, block: BiCallback): Resumable {
            if (block is BaseContinuation) {
                return block.create(completion, receiver) as Resumable
            }
            val context = completion.context
            if (context === EmptyContext.INSTANCE) {
                return RestrictedBlockContinuation(completion, receiver, block)
            }
            return SuspendBlockContinuation(completion, context, block, receiver)
        }

        @JvmStatic
        fun createBody(source: BufferedSource, name: String, length: Long, hooks: BodyHooks): SizedBody {
            val options = BodyOptions(4)
            return SizedBody(name, length, options, source, hooks)
        }

        @JvmStatic
        fun parseAudioResponse(bytes: ByteArray?): ResponseFrame? {
            // Accepts 4 bytes to 1,048,576 bytes. The high nibble of the first byte must be 1, and
            // its low nibble times four gives the header length. For example, 0x11 means a 4-byte
            // header.
            if (bytes != null && bytes.size >= 4 && bytes.size <= 1048576) {
                var event = 0
                val first = bytes[0]
                val headerSize = (first.toInt() and 0xf) * 4
                if (((first.toInt() and 0xff) shr 4) == 1 && headerSize >= 4 && headerSize <= bytes.size) {
                    val second = bytes[1]
                    val messageType = (second.toInt() and 0xff) shr 4
                    val flags = second.toInt() and 0xf
                    val third = bytes[2]
                    val serialization = (third.toInt() and 0xff) shr 4
                    // Accepted message types are 1, 2, 9, 11, 12 and 15. Flags may be at most 4
                    // and serialization 0 or 1, and the low nibble of the third byte must be 0.
                    if (messageType != 1 && messageType != 2 && messageType != 9 && messageType != 11 &&
                        messageType != 12 && messageType != 15 || flags > 4 || serialization > 1 ||
                        (third.toInt() and 0xf) != 0
                    ) {
                        Failures.invalid("\u4e0d\u652f\u6301\u7684\u914d\u97f3\u54cd\u5e94\u683c\u5f0f")
                        return null
                    }
                    val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
                    (buffer as Buffer).position(headerSize)
                    var sessionId: String? = ""
                    // With flags 4 an event number follows. Events outside 1, 2, 50, 51 and 52
                    // carry a session id; for those five events type 9 still reads an id and
                    // discards it. The session id stays "" when none is read and is null if the id
                    // fails.
                    if (flags == 4) {
                        event = readInt(buffer)
                        if (event != 1 && event != 2 && event != 50 && event != 51 && event != 52) {
                            sessionId = readIdentifier(buffer)
                        } else if (messageType == 9) {
                            readIdentifier(buffer)
                        }
                    }
                    val code: Long
                    // Type 15 carries a four-byte code read as unsigned, so 0xFFFFFFFF becomes
                    // 4294967295 rather than −1. Flags 1 or 3 add a four-byte field that is
                    // skipped.
                    if (messageType == 15) {
                        code = readInt(buffer).toLong() and 0xffffffffL
                    } else {
                        if (flags == 1 || flags == 3) {
                            readInt(buffer)
                        }
                        code = 0L
                    }
                    // The payload size must equal exactly what is left. For example, a 4-byte
                    // header followed by size 3 and three payload bytes, eleven bytes in all,
                    // succeeds with a 3-byte payload.
                    val payloadSize = readInt(buffer)
                    if (payloadSize >= 0 && payloadSize == buffer.remaining()) {
                        val payload = ByteArray(payloadSize)
                        buffer.get(payload)
                        return ResponseFrame(messageType, serialization, event, code, sessionId, payload)
                    }
                    Failures.invalid("\u914d\u97f3\u54cd\u5e94\u6b63\u6587\u957f\u5ea6\u4e0d\u4e00\u81f4")
                    return null
                }
                Failures.invalid("\u914d\u97f3\u54cd\u5e94\u5934\u65e0\u6548")
                return null
            }
            Failures.invalid("\u914d\u97f3\u54cd\u5e94\u957f\u5ea6\u65e0\u6548")
            return null
        }

        @JvmStatic
        fun toDurationRaw(millis: Long): Long {
            return (millis shl 1) + 1L
        }

        @JvmStatic
        fun isActiveEntry(entry: JSONObject, now: Long): Boolean {
            if (entry.optBoolean("enabled", true) && entry.optBoolean("approved", false)) {
                val validFrom = entry.optLong("validFrom", 0L)
                val validUntil = entry.optLong("validUntil", 0L)
                if ((validFrom == 0L || now >= validFrom) && (validUntil == 0L || now < validUntil)) {
                    return true
                }
            }
            return false
        }

        /** Appends length bytes of source, starting at index start, to dest. */
        @JvmStatic
        fun copyRange(dest: ByteBuffer, source: ByteBuffer, start: Int, length: Int) {
            // duplicate shares the bytes but has its own position and limit, so the source
            // buffer's position and limit are left as they were. dest's position advances by
            // length.
            val part = source.duplicate()
            part.limit(start + length)
            part.position(start)
            dest.put(part)
        }

        // Drops the 0x03 of every 00 00 03 sequence after the first `start` bytes
        @JvmStatic
        fun removeEmulationPrevention(source: ByteBuffer, start: Int): ByteBuffer {
            // The scan finds every 00 00 03 whose start lies from start up to limit − 3. It then
            // copies the bytes before start, each run up to and including its two zeros, and the
            // tail, leaving out each 03. For example, [AA 00 00 03 01] from 0 becomes [AA 00 00
            // 01].
            val result = ByteBuffer.allocateDirect(source.remaining())
            val pattern = byteArrayOf(0, 0, 3)
            val positions = ArrayList<Int>()
            val end = source.limit() - 2
            var offset = start
            var index = start
            while (index < end) {
                var matched = 0
                while (matched < 3 && source.get(index + matched) == pattern[matched]) {
                    matched++
                }
                if (matched == 3) {
                    positions.add(index)
                }
                index++
            }
            copyRange(result, source, 0, offset)
            for (position in positions) {
                copyRange(result, source, offset, position + 2 - offset)
                offset = position + 3
            }
            copyRange(result, source, offset, source.limit() - offset)
            (result as Buffer).limit(result.position())
            (result as Buffer).rewind()
            return result
        }

        @JvmStatic
        fun failureJson(code: String?): JSONObject {
            val result = JSONObject()
            try {
                result.put("failureCode", code ?: "")
                return result
            } catch (e: JSONException) {
                throw IllegalStateException(e)
            }
        }

        @JvmStatic
        fun shutdownOnce(
            client: HttpClient,
            finished: AtomicBoolean,
            handler: Handler,
            listener: SessionRequest,
            completed: Boolean,
            reason: String
        ) {
            // compareAndSet lets only the first caller go on, so the teardown and the result run
            // once however many callers race.
            if (!finished.compareAndSet(false, true)) {
                return
            }
            // A null token removes every pending callback and message on the handler. The
            // executor's shutdown then refuses new tasks, after which the result is posted.
            handler.removeCallbacksAndMessages(null)
            (client.dispatcher.executor() as ThreadPoolExecutor).shutdown()
            listener.postResult(reason, completed)
        }

        @JvmStatic
        fun handshakeOf(session: SSLSession): HandshakeInfo? {
            val cipherSuite: String? = session.cipherSuite
            if (cipherSuite != null) {
                if (cipherSuite != "TLS_NULL_WITH_NULL_NULL" && cipherSuite != "SSL_NULL_WITH_NULL_NULL") {
                    val suite = CipherSuiteValue.LOOKUP.byName(cipherSuite)
                    val protocol: String? = session.protocol
                    if (protocol != null) {
                        if ("NONE" != protocol) {
                            val version = TlsLookup.byName(protocol)
                            val peerCertificates = try {
                                session.peerCertificates.toList()
                            } catch (e: SSLPeerUnverifiedException) {
                                emptyList()
                            }
                            return HandshakeInfo(
                                version,
                                suite,
                                (session.localCertificates ?: emptyArray()).toList(),
                                TaggedCallable(3, peerCertificates)
                            )
                        }
                        Failures.ioFailure("tlsVersion == NONE")
                        return null
                    }
                    Failures.illegalState("tlsVersion == null")
                    return null
                }
                Failures.ioFailure("cipherSuite == $cipherSuite")
                return null
            }
            Failures.illegalState("cipherSuite == null")
            return null
        }

        @JvmStatic
        fun parseMediaType(value: String): MediaType {
            // Type and subtype are lowercased with Locale.ROOT; parameter names and values keep
            // their case. Each parameter match starts right after the previous one.
            val match = MediaType.TYPE_SUBTYPE.matchAt(value, 0)
                ?: throw IllegalArgumentException("No subtype found for: \"$value\"")
            val type = match.groupValues[1].lowercase(Locale.ROOT)
            val subtype = match.groupValues[2].lowercase(Locale.ROOT)
            val parameters = ArrayList<String>()
            var last = match.range.last
            var index: Int
            while (true) {
                index = last + 1
                if (index >= value.length) {
                    return MediaType(value, type, subtype, parameters.toTypedArray())
                }
                val parameter = MediaType.PARAMETER.matchAt(value, index) ?: break
                val name = parameter.groups[1]?.value
                // A match without a name group only moves the scan forward.
                if (name == null) {
                    last = parameter.range.last
                    continue
                }
                // Group 3 is used when group 2 is absent. A group-2 token wrapped in single quotes
                // and longer than two characters loses the quotes. Names and values go alternately
                // into one flat array.
                var token = parameter.groups[2]?.value
                if (token == null) {
                    token = parameter.groups[3]!!.value
                } else if (token.startsWith('\'') && token.endsWith('\'') && token.length > 2) {
                    token = token.substring(1, token.length - 1)
                }
                parameters.add(name)
                parameters.add(token)
                last = parameter.range.last
            }
            throw IllegalArgumentException(
                "Parameter is not formatted correctly: \"" + value.substring(index) + "\" for: \"" + value + "\""
            )
        }

        @JvmStatic
        fun listEncoders(mimeType: String): ArrayList<MediaCodecInfo> {
            val result = ArrayList<MediaCodecInfo>()
            val all = ArrayList<MediaCodecInfo>()
            all.addAll(Arrays.asList(*MediaCodecList(0).codecInfos))
            val preferred = ArrayList<MediaCodecInfo>()
            val regular = ArrayList<MediaCodecInfo>()
            val fallback = ArrayList<MediaCodecInfo>()
            for (info in all) {
                val name = info.name
                if (name.equals("aacencoder", ignoreCase = true) ||
                    name.lowercase(Locale.getDefault()).contains(".secure")
                ) {
                    continue
                }
                val codecName = info.name
                // The rank comes from RankMapping.map applied to 3 for one named codec, 2 for
                // another and 1 for all others.
                val rank = RankMapping.map(
                    if (codecName.equals("c2.sec.aac.encoder", ignoreCase = true)) 3
                    else if (codecName.equals("omx.google.aac.encoder", ignoreCase = true)) 2
                    else 1
                )
                if (rank != 1) {
                    if (rank != 2) {
                        preferred.add(info)
                        continue
                    }
                    fallback.add(info)
                    continue
                }
                regular.add(info)
            }
            preferred.addAll(regular)
            preferred.addAll(fallback)
            for (info in preferred) {
                if (!info.isEncoder) {
                    continue
                }
                for (type in info.supportedTypes) {
                    if (type.equals(mimeType, ignoreCase = true)) {
                        result.add(info)
                    }
                }
            }
            return result
        }

        @JvmStatic
        fun sortEncodersByPreference(mimeType: String): ArrayList<MediaCodecInfo> {
            val result = ArrayList<MediaCodecInfo>()
            val hardware = hardwareEncoders(mimeType, false)
            val software = softwareEncoders(mimeType, false)
            val cbrHardware = ArrayList<MediaCodecInfo>()
            val otherHardware = ArrayList<MediaCodecInfo>()
            val cbrSoftware = ArrayList<MediaCodecInfo>()
            val otherSoftware = ArrayList<MediaCodecInfo>()
            for (info in hardware) {
                if (supportsCbr(info, mimeType)) {
                    cbrHardware.add(info)
                    continue
                }
                otherHardware.add(info)
            }
            for (info in software) {
                if (supportsCbr(info, mimeType)) {
                    cbrSoftware.add(info)
                    continue
                }
                otherSoftware.add(info)
            }
            result.addAll(cbrHardware)
            result.addAll(cbrSoftware)
            result.addAll(otherHardware)
            result.addAll(otherSoftware)
            return result
        }

        @JvmStatic
        fun hardwareEncoders(mimeType: String, preferCbr: Boolean): ArrayList<MediaCodecInfo> {
            val infos = listEncoders(mimeType)
            val hardware = ArrayList<MediaCodecInfo>()
            val cbr = ArrayList<MediaCodecInfo>()
            for (info in infos) {
                if (info.isHardwareAccelerated) {
                    hardware.add(info)
                    if (preferCbr && supportsCbr(info, mimeType)) {
                        cbr.add(info)
                    }
                }
            }
            hardware.removeAll(cbr)
            hardware.addAll(0, cbr)
            return hardware
        }

        @JvmStatic
        fun softwareEncoders(mimeType: String, preferCbr: Boolean): ArrayList<MediaCodecInfo> {
            val infos = listEncoders(mimeType)
            val software = ArrayList<MediaCodecInfo>()
            val cbr = ArrayList<MediaCodecInfo>()
            for (info in infos) {
                if (!info.isHardwareAccelerated) {
                    software.add(info)
                    if (preferCbr && supportsCbr(info, mimeType)) {
                        cbr.add(info)
                    }
                }
            }
            software.removeAll(cbr)
            software.addAll(0, cbr)
            return software
        }

        @JvmStatic
        fun reportException(context: CoroutineContext, exception: Throwable) {
            var error = exception
            // A CoroutineDispatcherException is reported as its original error.
            if (error is CoroutineDispatcherException) {
                error = error.cause
            }
            try {
                val handler = context.get(ExceptionHandlerElement.KEY) as ExceptionHandlerElement?
                if (handler != null) {
                    handler.handleException(error)
                    return
                }
            } catch (handlerError: Throwable) {
                if (error !== handlerError) {
                    val wrapped = RuntimeException("Exception while trying to handle coroutine exception", handlerError)
                    wrapped.addSuppressed(error)
                    error = wrapped
                }
                UncaughtHandling.handle(context, error)
                return
            }
            UncaughtHandling.handle(context, error)
        }
    }
}
