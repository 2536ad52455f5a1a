/*
 * Drives the TLS 1.2 client handshake as four suspend steps that negotiate runs in a fixed order:
 * send ClientHello, check ServerHello, process the server's certificate and key messages and
 * answer with the client key, ChangeCipherSpec and Finished, then verify the server's Finished.
 * The steps pass state forward through serverRandom, suite and masterSecret. Every handshake
 * message sent here is appended to session.digest, whose hash feeds both Finished values. Three
 * channels built in init carry the traffic: input yields plain records that are not alerts,
 * handshakes yields parsed messages, and output accepts records for the writer. Each Java entry
 * point either hands a returning frame its stored outcome or starts its step on a new frame.
 */
package unnamed

import java.io.EOFException
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.channels.produce

/**
 * The client side of a TLS 1.2 handshake over a raw byte channel pair: ECDHE key exchange on
 * secp256r1/secp384r1 with an ECDSA or RSA signed server key, AES-GCM records. Incoming records
 * are read and (after the server's ChangeCipherSpec) decrypted here; ConnectionLoop splits them
 * into handshake messages (mode 1) and writes the outgoing records (mode 2); TlsAlertSender sends
 * close_notify when the output ends. The Java frames (ResultContinuation, ResumeWrapper,
 * ResumableSuspend, CertificatesAndKeysContinuation, HandshakeSendContinuation, SuspendedCall) re-enter the entry
 * points below, which run the suspend steps for callers on the app's own frames.
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class, kotlinx.coroutines.ObsoleteCoroutinesApi::class)
class StateMachine(
    private val rawInput: BufferedReadChannel,
    private val rawOutput: BufferedReadChannel,
    @JvmField val config: TlsConfig,
    override val coroutineContext: kotlin.coroutines.CoroutineContext,
) : CoroutineScope {
    /**
     * Shared with the ConnectionLoop instances: init sets its digest and input, and
     * finishKeyExchange sets its cipher, before the loops need them.
     */
    private val session = TlsSession()

    /** The client random: 4 bytes of time in seconds, then 28 random bytes. */
    @JvmField
    val random: ByteArray = ByteArray(32).also {
        // All 32 bytes are filled at random first, then bytes 0 to 3 are overwritten with the
        // big-endian Unix seconds; for example 1,700,000,000 seconds is 0x6553F100, giving 65 53
        // F1 00.
        config.random.nextBytes(it)
        val seconds = (System.currentTimeMillis() / 1000L).toInt()
        it[0] = (seconds ushr 24).toByte()
        it[1] = (seconds ushr 16).toByte()
        it[2] = (seconds ushr 8).toByte()
        it[3] = seconds.toByte()
    }

    /** Completed once the output side has ended and close_notify went out. */
    @JvmField
    val job: CompletableDeferred<Unit> = CompletableDeferred()

    /** Whether outgoing records are encrypted, i.e. ChangeCipherSpec has been sent. */
    val encrypted: Boolean
        get() = session.useCipher

    /**
     * receiveServerHello sets these two fields and finishKeyExchange sets the third. Reading one
     * earlier throws UninitializedPropertyAccessException, so the steps must run in negotiate's
     * order.
     */
    private lateinit var serverRandom: ByteArray
    /**
     * Read by checkServerCertificate for the trust check's auth type, and by prf and handshakeHash
     * for the MAC and hash names.
     */
    private lateinit var suite: SuiteParams
    private lateinit var masterSecret: ByteArray

    /** The record cipher of the negotiated suite and keys, made when first needed. */
    val cipher: Lazy<GcmRecordCipher> = lazy {
        // Key expansion seeds with the server random first and then the client random, the reverse
        // of the master secret seed. The block is split into client key, server key, client IV and
        // server IV. For a 16-byte suite it asks for 2*16+8 = 40 bytes: 0-15, 16-31, 32-35 and
        // 36-39.
        val keyLength = suite.keyLength
        val block = prf(masterSecret, "key expansion", serverRandom + random, 2 * keyLength + 8)
        GcmRecordCipher(
            block.copyOfRange(0, keyLength),
            block.copyOfRange(keyLength, 2 * keyLength),
            block.copyOfRange(2 * keyLength, 2 * keyLength + 4),
            block.copyOfRange(2 * keyLength + 4, 2 * keyLength + 8),
        )
    }

    /**
     * Records other than alerts and ChangeCipherSpec, decrypted once the server has switched
     * ciphers.
     */
    private val input: ReceiveChannel<TlsRecord>
    private val handshakes: ReceiveChannel<Handshake>
    private val output: SendChannel<TlsRecord>

    /**
     * session.digest and session.input are set before the handshake producer is created, so that
     * producer, which is given only the session, finds them in place.
     */
    init {
        session.digest = BufferWriter()
        // The producer runs in this scope. A TlsException thrown inside it closes the channel with
        // that cause, so a later receive on input rethrows it.
        input = produce {
            // This flag is local to the reader: only the server's ChangeCipherSpec flips it, and
            // session.useCipher tracks the write side separately.
            var decrypting = false
            while (true) {
                val raw = readTlsRecord(rawInput)
                // Decryption advances the cipher's read sequence, so records must pass through
                // here strictly in arrival order.
                val record = if (decrypting) cipher.value.decrypt(raw) else raw
                when (record.type) {
                    RecordType.Alert -> {
                        // An alert body is a level byte followed by a description byte;
                        // description 0 is close_notify.
                        val level = record.packet.readByte().toInt()
                        val code = record.packet.readByte().toInt()
                        // close_notify ends the input; any other alert fails it.
                        if (code == 0) return@produce
                        throw TlsException("Received TLS alert: level $level, code $code", null)
                    }
                    RecordType.ChangeCipherSpec -> {
                        // A second ChangeCipherSpec fails the input with IllegalStateException
                        // from check.
                        check(!decrypting)
                        val flag = record.packet.readByte()
                        if (flag != 1.toByte()) throw TlsException("Expected flag 1 in ChangeCipherSpec, got $flag", null)
                        // Only records after this one are decrypted; the ChangeCipherSpec record
                        // itself arrived in plaintext.
                        decrypting = true
                    }
                    else -> send(record)
                }
            }
        }
        session.input = input
        // The ConnectionLoop in mode 1 is invoked with the producer scope, so whatever it sends
        // becomes the handshakes stream.
        handshakes = produce { ConnectionLoop(session, 1)(this) }
        // actor returns the channel that output.send writes to. Its body drains records onto
        // rawOutput through the mode 2 loop.
        output = actor {
            try {
                ConnectionLoop(session, rawOutput)(this)
            } finally {
                // Because this sits in finally, the alert sender also runs when the writer loop
                // fails or is cancelled, not only when it ends normally.
                TlsAlertSender(this@StateMachine, rawOutput)(this)
            }
        }
    }

    /**
     * Each step relies on fields the previous one stored, so the order here cannot change.
     */
    suspend fun negotiate() {
        sendClientHello()
        receiveServerHello()
        handleCertificatesAndKeys()
        receiveServerFinished()
    }

    // Entry points for the Java frames. A frame resumed with its sign bit set hands back its
    // outcome; any other call starts the step with a new frame around the caller.

    fun resume(frame: AbstractChildJob): Any? {
        // A ResultContinuation owned by this machine with a negative result is a frame coming back
        // after suspension. Clearing the sign bit (0x80000001 becomes 1) means the same frame
        // entering again starts a new step. The stored outcome is returned, or rethrown if it is a
        // Failure.
        if (frame is ResultContinuation && frame.owner === this && frame.result < 0) {
            frame.result = frame.result and Int.MAX_VALUE
            return resumed(frame.deferred)
        }
        // Otherwise the caller's frame is wrapped in a new ResultContinuation and negotiate runs
        // on it.
        return TranslationRouteUtils.runOnFrame(ResultContinuation(this, frame)) { negotiate() }
    }

    fun execute(frame: ResumeWrapper): Any? {
        // This uses the same re-entry test as resume, keyed on label. The parameter type already
        // guarantees a ResumeWrapper, so only ownership and the sign bit are checked.
        if (frame.owner === this && frame.label < 0) {
            frame.label = frame.label and Int.MAX_VALUE
            return resumed(frame.result)
        }
        return TranslationRouteUtils.runOnFrame(ResumeWrapper(this, frame)) { sendClientHello() }
    }

    fun execute(frame: ResumableSuspend): Any? {
        // For this frame type, state carries the sign bit that marks a return.
        if (frame.owner === this && frame.state < 0) {
            frame.state = frame.state and Int.MAX_VALUE
            return resumed(frame.value)
        }
        return TranslationRouteUtils.runOnFrame(ResumableSuspend(this, frame)) { receiveServerHello() }
    }

    fun process(frame: AbstractChildJob): Any? {
        // The frame is checked for the right type first, because process accepts any
        // AbstractChildJob.
        if (frame is CertificatesAndKeysContinuation && frame.owner === this && frame.label < 0) {
            frame.label = frame.label and Int.MAX_VALUE
            return resumed(frame.result)
        }
        return TranslationRouteUtils.runOnFrame(CertificatesAndKeysContinuation(this, frame)) { handleCertificatesAndKeys() }
    }

    fun execute(type: Any?, body: Any?, frame: AbstractChildJob): Any? {
        // owner2 holds the owning machine for this frame type, and label holds the sign bit.
        if (frame is HandshakeSendContinuation && frame.owner2 === this && frame.label < 0) {
            frame.label = frame.label and Int.MAX_VALUE
            return resumed(frame.result)
        }
        // type and body arrive untyped from Java and are cast only when the step runs, so a wrong
        // argument fails with ClassCastException inside the step.
        return TranslationRouteUtils.runOnFrame(HandshakeSendContinuation(this, frame)) {
            sendHandshakeRecord(type as HandshakeType, body as BufferWriter)
        }
    }

    fun step(frame: BaseContinuation): Any? {
        // Like process, this checks the frame type before the owner and label, because any
        // BaseContinuation may arrive.
        if (frame is SuspendedCall && frame.owner === this && frame.label < 0) {
            frame.label = frame.label and Int.MAX_VALUE
            return resumed(frame.result)
        }
        return TranslationRouteUtils.runOnFrame(SuspendedCall(this, frame)) { receiveServerFinished() }
    }

    /**
     * A Failure holds an exception delivered to a resumed frame. It is rethrown so the Java caller
     * sees the original exception rather than a wrapper value.
     */
    private fun resumed(outcome: Any?): Any? {
        if (outcome is Failure) throw outcome.exception
        return outcome
    }

    private suspend fun sendClientHello() {
        val body = BufferWriter()
        // CallbackDispatcher(8, this) is applied to body. The body is then framed, added to the
        // digest and sent.
        CallbackDispatcher(8, this).apply(body)
        sendHandshakeRecord(HandshakeType.ClientHello, body)
    }

    private suspend fun receiveServerHello() {
        val handshake = handshakes.receive()
        if (handshake.type != HandshakeType.ServerHello) {
            throw TlsException("Expected TLS handshake ServerHello, got ${handshake.type}", null)
        }
        // The layout is version (2), random (32), session id length (1), id, suite (2),
        // compression (1). With an empty id that makes 38 bytes, the minimum checked here.
        val body = bytesOf(handshake.packet)
        if (body.size < 38) throw TlsException("ServerHello too short", null)
        // The version bytes are read as unsigned; TLS 1.2 appears on the wire as 3,3.
        val version = ((body[0].toInt() and 0xff) shl 8) or (body[1].toInt() and 0xff)
        if (version != TlsVersion.TLS12.code) throw TlsException("Unsupported TLS version $version", null)
        serverRandom = body.copyOfRange(2, 34)
        // With a 32-byte session id, at is 67, and the body must hold at least 70 bytes for the
        // suite and compression.
        val sessionIdLength = body[34].toInt() and 0xff
        val at = 35 + sessionIdLength
        if (body.size < at + 3) throw TlsException("ServerHello too short", null)
        // The code is cast to Short to compare with the offered codes; for example 0xC02F reads as
        // the negative short -16337.
        val code = (((body[at].toInt() and 0xff) shl 8) or (body[at + 1].toInt() and 0xff)).toShort()
        // The server must pick one of the offered suites, and this client implements only these.
        if (config.cipherSuites.none { it.code == code }) {
            throw TlsException("Server chose a cipher suite that was not offered: $code", null)
        }
        // The code is masked back to 0..65535 for the map lookup, whose keys are positive ints. An
        // offered suite that is missing from SUITES still fails here.
        suite = SUITES[code.toInt() and 0xffff]
            ?: throw TlsException("Unsupported cipher suite $code", null)
        // Only null compression, value 0, is accepted.
        if (body[at + 2].toInt() != 0) throw TlsException("Unsupported TLS compression", null)
    }

    /**
     * Loops until ServerHelloDone. Messages are taken in any order the when allows, but
     * ServerKeyExchange needs a chain that has already been read.
     */
    private suspend fun handleCertificatesAndKeys() {
        var chain: List<X509Certificate>? = null
        var keys: EncryptionInfo? = null
        var certificateRequested = false
        while (true) {
            val handshake = handshakes.receive()
            val body = bytesOf(handshake.packet)
            when (handshake.type) {
                HandshakeType.Certificate -> chain = checkServerCertificate(body)
                HandshakeType.CertificateRequest -> certificateRequested = true
                // The key signature is checked against the leaf certificate, so Certificate must
                // come before ServerKeyExchange.
                HandshakeType.ServerKeyExchange -> keys = readServerKey(body, chain ?: throw TlsException("Server certificate missing", null))
                HandshakeType.ServerDone -> {
                    val info = keys ?: throw TlsException("Server key exchange missing", null)
                    // A requested client certificate is answered with an empty list.
                    if (certificateRequested) {
                        // Three zero bytes form a 24-bit certificate list length of 0.
                        sendHandshakeRecord(HandshakeType.Certificate, BufferWriter().apply { write(byteArrayOf(0, 0, 0), 0, 3) })
                    }
                    // Once finishKeyExchange returns, the client key exchange, ChangeCipherSpec
                    // and Finished have all been handed to output.
                    finishKeyExchange(info)
                    return
                }
                else -> throw TlsException("Unexpected TLS handshake ${handshake.type}", null)
            }
        }
    }

    private fun checkServerCertificate(body: ByteArray): List<X509Certificate> {
        val factory = CertificateFactory.getInstance("X.509")
        val chain = ArrayList<X509Certificate>()
        // The body starts with a 24-bit total length; each certificate follows as a 24-bit length
        // plus DER bytes. at starts past the outer length.
        var at = 3
        val end = 3 + read24(body, 0)
        while (at < end) {
            val length = read24(body, at)
            at += 3
            chain.add(factory.generateCertificate(body.inputStream(at, length)) as X509Certificate)
            at += length
        }
        if (chain.isEmpty()) throw TlsException("Server sent no certificate", null)
        // The auth type follows the negotiated suite, which is why ServerHello must be processed
        // before the certificate.
        trustManager().checkServerTrusted(chain.toTypedArray(), if (suite.ecdsa) "ECDHE_ECDSA" else "ECDHE_RSA")
        val host = config.serverName
        // Only the leaf is matched against the configured server name. With no name set, the host
        // check is skipped and only chain trust is enforced.
        if (host != null && !CertHostnameVerifier.matchesCertificate(host, chain[0])) {
            throw TlsException("Server certificate does not match $host", null)
        }
        return chain
    }

    private fun trustManager(): X509TrustManager {
        // A trust manager in config takes precedence. Otherwise the platform default is used;
        // initialising it with a null KeyStore selects the system trust store.
        config.trustManager?.let { return it }
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        // first() throws NoSuchElementException if the factory offers no X509TrustManager.
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /** Reads the server's ECDHE parameters, checks their signature and makes the client key pair. */
    private fun readServerKey(body: ByteArray, chain: List<X509Certificate>): EncryptionInfo {
        // curve type 3 (named curve), curve id, then the point with a one-byte length.
        if (body.size < 4 || body[0].toInt() != 3) throw TlsException("Unsupported ECDHE curve type", null)
        val curveCode = (((body[1].toInt() and 0xff) shl 8) or (body[2].toInt() and 0xff)).toShort()
        // The wire code is looked up in NamedCurve; curve.name is later passed to
        // ECGenParameterSpec, so each enum name must be a JCA curve name.
        val curve = NamedCurve.values().firstOrNull { it.code == curveCode }
            ?: throw TlsException("Unsupported named curve $curveCode", null)
        val pointLength = body[3].toInt() and 0xff
        // For an uncompressed secp256r1 point, pointLength is 65 and paramsEnd is 69. The hash and
        // signature ids are then at 69 and 70, the signature length at 71-72, and the signature
        // starts at 73.
        val paramsEnd = 4 + pointLength
        val hash = body[paramsEnd]
        val sign = body[paramsEnd + 1]
        val signatureLength = ((body[paramsEnd + 2].toInt() and 0xff) shl 8) or (body[paramsEnd + 3].toInt() and 0xff)
        val algorithm = SignatureAlgorithms.findAlgorithm(hash, sign)
            ?: throw TlsException("Unsupported signature algorithm $hash/$sign", null)
        val verifier = Signature.getInstance(algorithm.name)
        verifier.initVerify(chain[0].publicKey)
        // The signed data is the client random, the server random, then params bytes 0 up to
        // paramsEnd (curve type, curve id and point).
        verifier.update(random)
        verifier.update(serverRandom)
        verifier.update(body, 0, paramsEnd)
        if (!verifier.verify(body.copyOfRange(paramsEnd + 4, paramsEnd + 4 + signatureLength))) {
            throw TlsException("Server key exchange signature is invalid", null)
        }
        // Curve parameters are taken from the provider by name, so the server point and the client
        // key pair share one spec.
        val spec = AlgorithmParameters.getInstance("EC").run {
            init(ECGenParameterSpec(curve.name))
            getParameterSpec(ECParameterSpec::class.java)
        }
        // This gives the bytes per coordinate: (256+7)/8 = 32 for secp256r1 and (384+7)/8 = 48 for
        // secp384r1.
        val size = (spec.curve.field.fieldSize + 7) / 8
        // Only the uncompressed form is accepted: a leading 4, then X and Y, for example 1 + 2*32
        // = 65 bytes.
        if (pointLength != 1 + 2 * size || body[4].toInt() != 4) throw TlsException("Invalid server EC point", null)
        // BigInteger(1, ...) reads each coordinate as an unsigned big-endian number.
        val point = ECPoint(BigInteger(1, body.copyOfRange(5, 5 + size)), BigInteger(1, body.copyOfRange(5 + size, 5 + 2 * size)))
        val serverPublic = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, spec))
        val generator = KeyPairGenerator.getInstance("EC")
        // A fresh client key pair is generated on the server's curve with config.random for every
        // handshake.
        generator.initialize(spec, config.random)
        val pair = generator.generateKeyPair()
        return EncryptionInfo(serverPublic, pair.public, pair.private)
    }

    private suspend fun finishKeyExchange(info: EncryptionInfo) {
        val clientPoint = (info.clientPublic as ECPublicKey).w
        val size = ((info.clientPublic as ECPublicKey).params.curve.field.fieldSize + 7) / 8
        // The client point is encoded uncompressed like the server's; unsigned pads or trims each
        // coordinate to exactly size bytes.
        val encoded = byteArrayOf(4) + unsigned(clientPoint.affineX, size) + unsigned(clientPoint.affineY, size)
        sendHandshakeRecord(HandshakeType.ClientKeyExchange, BufferWriter().apply {
            // The point goes behind a one-byte length, for example 65 for secp256r1.
            writeByte(encoded.size.toByte())
            write(encoded, 0, encoded.size)
        })
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(info.clientPrivate)
        agreement.doPhase(info.serverPublic, true)
        val preMaster = agreement.generateSecret()
        // The master secret seed is the client random then the server random, the opposite order
        // from key expansion, and the result is 48 bytes.
        masterSecret = prf(preMaster, "master secret", random + serverRandom, 48)
        // The premaster secret is zeroed once the master secret exists, since nothing else needs
        // it.
        preMaster.fill(0)
        // ConnectionLoop encrypts every record after ChangeCipherSpec with session.cipher.
        session.cipher = cipher.value
        // This is sent straight on output rather than through sendHandshakeRecord, so it never
        // enters the handshake digest.
        output.send(TlsRecord(RecordType.ChangeCipherSpec, TlsVersion.TLS12, BufferWriter().apply { writeByte(1) }))
        // verify_data is 12 PRF bytes over the hash of every handshake message so far, client and
        // server.
        val verifyData = prf(masterSecret, "client finished", handshakeHash(), 12)
        // sendHandshakeRecord adds the client Finished to the digest, so the server Finished
        // expected next covers it.
        sendHandshakeRecord(HandshakeType.Finished, BufferWriter().apply { write(verifyData, 0, verifyData.size) })
    }

    private suspend fun receiveServerFinished() {
        // The expected value covers every handshake message up to and including the client's
        // Finished; ConnectionLoop leaves the server's Finished out of the digest.
        val expected = prf(masterSecret, "server finished", handshakeHash(), 12)
        val handshake = handshakes.receive()
        if (handshake.type != HandshakeType.Finished) {
            throw TlsException("Expected TLS handshake Finished, got ${handshake.type}", null)
        }
        // isEqual takes the same time wherever the bytes differ, and a length other than 12 also
        // fails.
        if (!MessageDigest.isEqual(expected, bytesOf(handshake.packet))) {
            throw TlsException("Server Finished verification failed", null)
        }
    }

    private suspend fun sendHandshakeRecord(type: HandshakeType, body: BufferWriter) {
        val message = BufferWriter()
        writeHandshakeHeader(message, type, body.size.toInt())
        message.write(body)
        // A copy goes to the digest so the original message can still be consumed as the record
        // body. The lock serialises this with handshakeHash and any digest update made by
        // ConnectionLoop.
        synchronized(session.digest) { session.digest.write(message.copy()) }
        val record = TlsRecord(RecordType.Handshake, TlsVersion.TLS12, message)
        try {
            output.send(record)
        } catch (cause: Throwable) {
            // If the send fails, the record never reaches the writer, so its buffer is closed here
            // before the exception propagates.
            record.packet.close()
            throw cause
        }
    }

    private fun handshakeHash(): ByteArray {
        // Hashing a copy leaves the running digest intact, so later messages can still be appended
        // for the server Finished check.
        val messages = synchronized(session.digest) { bytesOf(session.digest.copy()) }
        // suite.hash is SHA-256 or SHA-384, the same family as the suite's PRF HMAC.
        return MessageDigest.getInstance(suite.hash).digest(messages)
    }

    /** TLS 1.2 PRF: P_hash with the suite's HMAC over label + seed. */
    private fun prf(secret: ByteArray, label: String, seed: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance(suite.mac)
        mac.init(SecretKeySpec(secret, suite.mac))
        val labelSeed = label.toByteArray(Charsets.US_ASCII) + seed
        val out = ByteArray(length)
        // a starts as A(0) = label + seed. Each round computes A(i) = HMAC(A(i-1)) and outputs
        // HMAC(A(i) + label + seed).
        var a = labelSeed
        var at = 0
        while (at < length) {
            a = mac.doFinal(a)
            // update(a) followed by doFinal(labelSeed) hashes A(i) and then label + seed as one
            // HMAC input; each doFinal resets the Mac for the next use.
            mac.update(a)
            val chunk = mac.doFinal(labelSeed)
            // The last chunk is cut to fit: 40 bytes with SHA-256, at 32 bytes per round, takes 32
            // and then 8.
            val count = minOf(chunk.size, length - at)
            System.arraycopy(chunk, 0, out, at, count)
            at += count
        }
        return out
    }

    /** AES-GCM records: 8-byte explicit nonce after the 4-byte implicit IV, 16-byte tag. */
    class GcmRecordCipher(
        private val clientKey: ByteArray,
        private val serverKey: ByteArray,
        private val clientIv: ByteArray,
        private val serverIv: ByteArray,
    ) : CipherTransform {
        private var writeSequence = 0L
        private var readSequence = 0L

        /**
         * Both transform entry points encrypt; decrypt is reached only from the input reader in
         * StateMachine.
         */
        override fun process(cipherBuffer: TlsRecord): TlsRecord = encrypt(cipherBuffer)

        override fun processUnchecked(cipherBuffer: TlsRecord): TlsRecord = encrypt(cipherBuffer)

        @Synchronized
        fun encrypt(record: TlsRecord): TlsRecord {
            val plain = bytesOf(record.packet)
            // The explicit nonce is the 8-byte big-endian write sequence, so the 12-byte GCM nonce
            // is the 4-byte client IV followed by it.
            val explicit = longBytes(writeSequence)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(clientKey, "AES"), GCMParameterSpec(128, clientIv + explicit))
            // The additional data carries the plaintext length, not the sealed length.
            cipher.updateAAD(additionalData(writeSequence, record.type, plain.size))
            writeSequence++
            val sealed = explicit + cipher.doFinal(plain)
            // The record body is the explicit nonce, then the ciphertext with its 16-byte tag: the
            // plaintext length plus 24.
            return TlsRecord(record.type, record.version, BufferWriter().apply { write(sealed, 0, sealed.size) })
        }

        @Synchronized
        fun decrypt(record: TlsRecord): TlsRecord {
            val sealed = bytesOf(record.packet)
            // 24 bytes is the 8-byte explicit nonce plus the 16-byte tag, so a record with an
            // empty plaintext is the shortest accepted.
            if (sealed.size < 24) throw TlsException("Encrypted TLS record too short", null)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(serverKey, "AES"), GCMParameterSpec(128, serverIv + sealed.copyOfRange(0, 8)))
            // The plaintext length for the additional data is the body length minus 24; for
            // example, a 40-byte body carries 16 bytes.
            cipher.updateAAD(additionalData(readSequence, record.type, sealed.size - 24))
            // The read sequence advances before doFinal, so a record that fails authentication
            // still uses up its number. Its AEADBadTagException then propagates to the caller.
            readSequence++
            val plain = cipher.doFinal(sealed, 8, sealed.size - 8)
            return TlsRecord(record.type, record.version, BufferWriter().apply { write(plain, 0, plain.size) })
        }

        /**
         * This builds 13 bytes: sequence (8), type (1), version 3,3 (2) and length (2). The
         * version's low byte is 3 for TLS 1.2.
         */
        private fun additionalData(sequence: Long, type: RecordType, length: Int): ByteArray =
            longBytes(sequence) + byteArrayOf(
                type.code.toByte(), 3, TlsVersion.TLS12.code.toByte(), (length ushr 8).toByte(), length.toByte(),
            )
    }

    /**
     * keyLength is the AES key size in bytes (16 or 32). mac and hash are the JCA names of the PRF
     * HMAC and the handshake hash, and ecdsa tells whether the server signs with ECDSA rather than
     * RSA.
     */
    class SuiteParams(@JvmField val keyLength: Int, @JvmField val mac: String, @JvmField val hash: String, @JvmField val ecdsa: Boolean)

    /**
     * SUITES is keyed by unsigned suite code; for example, 0xC02F is
     * ECDHE_RSA_WITH_AES_128_GCM_SHA256, with 16-byte keys and SHA-256.
     */
    companion object {
        /** The suites this client can run, by code: ECDHE with AES-GCM. */
        private val SUITES = mapOf(
            0xC02B to SuiteParams(16, "HmacSHA256", "SHA-256", true),
            0xC02C to SuiteParams(32, "HmacSHA384", "SHA-384", true),
            0xC02F to SuiteParams(16, "HmacSHA256", "SHA-256", false),
            0xC030 to SuiteParams(32, "HmacSHA384", "SHA-384", false),
        )

        /**
         * Reads a big-endian unsigned 24-bit value, the width of the handshake and certificate
         * lengths.
         */
        private fun read24(bytes: ByteArray, at: Int): Int =
            ((bytes[at].toInt() and 0xff) shl 16) or ((bytes[at + 1].toInt() and 0xff) shl 8) or (bytes[at + 2].toInt() and 0xff)

        /**
         * Writes a big-endian 8-byte value; for example, 1 becomes 00 00 00 00 00 00 00 01.
         */
        private fun longBytes(value: Long): ByteArray = ByteArray(8) { (value ushr (56 - 8 * it)).toByte() }

        /**
         * BigInteger.toByteArray may add a leading sign byte or be shorter than the field. This
         * keeps the low size bytes or left-pads with zeros, so a 33-byte array for a 32-byte field
         * loses its first byte.
         */
        private fun unsigned(value: BigInteger, size: Int): ByteArray {
            val bytes = value.toByteArray()
            return if (bytes.size >= size) bytes.copyOfRange(bytes.size - size, bytes.size)
            else ByteArray(size - bytes.size) + bytes
        }

        /** Takes all bytes of the packet out of it. */
        private fun bytesOf(packet: BufferWriter): ByteArray {
            val bytes = ByteArray(packet.size.toInt())
            var at = 0
            while (at < bytes.size) {
                val count = packet.read(bytes, at, bytes.size - at)
                // A read that returns 0 or less before the array is full means the packet held
                // fewer bytes than its size claimed.
                if (count <= 0) throw EOFException("Packet ended early")
                at += count
            }
            return bytes
        }
    }
}

/** Reads one TLS record: type, version 3.3, two-byte length, then the body. */
suspend fun readTlsRecord(channel: BufferedReadChannel): TlsRecord {
    // The 5-byte header is type, version and length, each read as unsigned.
    val type = TranslationRouteUtils.readByteFrom(channel).toInt() and 0xff
    val version = readShortValue(channel).toInt() and 0xffff
    val length = readShortValue(channel).toInt() and 0xffff
    // An unknown type byte fails before the body is read.
    val recordType = RecordType.values().firstOrNull { it.code == type }
        ?: throw TlsException("Unsupported TLS record type $type", null)
    if (version != TlsVersion.TLS12.code) throw TlsException("Unsupported TLS version $version", null)
    val body = TranslationRouteUtils.readPacket(channel, length)
    // A null or short packet means the channel ended inside the record.
    if (body == null || body.size != length.toLong()) throw EOFException("Truncated TLS record")
    return TlsRecord(recordType, TlsVersion.TLS12, body)
}

/** Reads a big-endian two-byte value. */
suspend fun readShortValue(channel: BufferedReadChannel): Short {
    val high = TranslationRouteUtils.readByteFrom(channel).toInt() and 0xff
    val low = TranslationRouteUtils.readByteFrom(channel).toInt() and 0xff
    // For example, bytes 0x03 0x03 give 0x0303 = 771. Values above 0x7FFF come back negative as a
    // Short, which is why callers mask with 0xffff.
    return ((high shl 8) or low).toShort()
}

/** readTlsRecord for a caller on the app's frames; TlsRecordReadContinuation re-enters it. */
fun readTlsRecordOnFrame(channel: Any?, continuation: Connector): Any? {
    // This follows the class entry points' re-entry rule but has no owner to compare: any
    // TlsRecordReadContinuation with the sign bit set is treated as returning.
    if (continuation is TlsRecordReadContinuation && continuation.label < 0) {
        continuation.label = continuation.label and Int.MAX_VALUE
        val outcome = continuation.result
        if (outcome is Failure) throw outcome.exception
        return outcome
    }
    // channel arrives untyped from Java and is cast only when the read runs.
    return TranslationRouteUtils.runOnFrame(TlsRecordReadContinuation(continuation)) { readTlsRecord(channel as BufferedReadChannel) }
}

/** readShortValue for a caller on the app's frames; ReadShortContinuation re-enters it. */
fun readShortOnFrame(channel: Any?, continuation: Connector): Any? {
    // For this frame type, resultFlags carries the sign bit that marks a return.
    if (continuation is ReadShortContinuation && continuation.resultFlags < 0) {
        continuation.resultFlags = continuation.resultFlags and Int.MAX_VALUE
        val outcome = continuation.result
        if (outcome is Failure) throw outcome.exception
        return outcome
    }
    return TranslationRouteUtils.runOnFrame(ReadShortContinuation(continuation)) { readShortValue(channel as BufferedReadChannel) }
}
