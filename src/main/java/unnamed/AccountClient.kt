/*
 * Keeps per-install encrypted records on disk and routes streaming callbacks, with one class
 * playing several roles chosen by the kind field. In the vault role, a save runs checkDepth,
 * derives an SHA-256 record key from the stored session, encrypts with an AndroidKeyStore AES key,
 * and writes through AtomicFile before reading the file back; loads reverse this through
 * readVaultFile and decryptPayload. The session file gates everything else, because configKey and
 * knowledgeKey refuse to run without a session whose account matches. The load, save and clear
 * methods, readSession and installId all synchronize on the companion lock, and nested calls such
 * as saveAccount into loadConnection re-enter it. Other kinds forward listener and stream calls to
 * delegate and owner, and onUpgradeResponse finishes a WebSocket handshake, negotiates
 * permessage-deflate and runs the reader loop.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import com.dorneto.livetranslator.SessionService
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Arrays
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import unnamed.QwenStreamProvider as SessionProvider

/**
 * Private encrypted persistence for the membership session, connection config and knowledge
 * documents, plus the delegating callbacks selected by [kind]. Session, config, and knowledge each
 * use crash-atomic files under no-backup storage, independent AES-256 GCM AEAD domains, and an
 * AndroidKeyStore key that is only created while the vault directory is still empty. No config or
 * knowledge value is retrievable without a stored session for the same Account ID; both are keyed
 * by the session's base URL and lowercase Account ID. Config is limited to 8 KiB of JSON, knowledge
 * to 512 KiB, and depth-limited checks reject fields named password/passwd/pwd. Every write is read
 * back and compared before it is reported as successful.
 */
/** Every vault failure surfaces as a retryable storage error. */
private fun failRetryable(): Nothing = throw SecureStorageException()

class AccountClient : Stream, TranslationListener, SpeechStreamListener, SocketListener {
    // Role selector set by the constructors: 0 for the vault built from a SessionService, 3 for
    // the map-backed registry, and otherwise whatever the caller passes. The listener overrides
    // below branch on 4, 5 and 7 and send other values down their else branch.
    @JvmField
    val kind: Int

    // Meaning depends on kind: the vault directory File for kind 0, an Int-to-String HashMap for
    // kind 3, and for the other roles the listener, stream or StreamState that callbacks are
    // forwarded to.
    @JvmField
    val delegate: Any?

    @JvmField
    val owner: Any?

    constructor(service: SessionService) {
        // Vault role. The application context is used when the service has one, falling back to
        // the service itself as the Context.
        kind = 0
        try {
            var context: Context = service
            val applicationContext = service.applicationContext
            if (applicationContext != null) {
                context = applicationContext
            }
            // Lives in noBackupFilesDir, so Android backup excludes the encrypted files; vaultKey
            // lists this same directory to decide whether a key may be created.
            val vault = File(context.noBackupFilesDir, "secure-vault-v1")
            delegate = vault
            synchronized(lock) {
                // Throws when mkdirs fails for a missing directory, and also when the path still
                // is not a directory afterwards, for example a plain file of that name.
                if (!vault.isDirectory && !vault.mkdirs() || !vault.isDirectory) throw SecureStorageException()
            }
            // The install id is kept in private SharedPreferences rather than in the encrypted
            // vault, so installId does not depend on the vault key.
            owner = context.getSharedPreferences("installation-identity", Context.MODE_PRIVATE)
        } catch (e: RuntimeException) {
            // Any runtime failure during setup becomes the retryable storage error.
            failRetryable()
        }
    }

    // Generic role constructor taking owner first; marker only distinguishes this signature from
    // the kind-first constructor.
    constructor(owner: Any?, delegate: Any?, kind: Int, marker: Boolean) {
        this.kind = kind
        this.owner = owner
        this.delegate = delegate
    }

    // Registry role (kind 3): register fills delegate, and owner starts as an empty map.
    constructor() {
        kind = 3
        delegate = HashMap<Int, String>()
        owner = HashMap<Any?, Any?>()
    }

    constructor(kind: Int, delegate: Any?, owner: Any?) {
        this.kind = kind
        this.delegate = delegate
        this.owner = owner
    }

    // Reverses encrypt. It checks the version byte and size, takes the 32-byte hash at offsets
    // 1..32 and the 12-byte IV at 33..44, and authenticates the rest with an AAD built from domain
    // and that hash. A non-null storedHash pins the header to the expected record key; the session
    // passes null and leaves that check to readSession. Example: a 161-byte config blob yields 100
    // bytes of JSON.
    fun decryptPayload(
        bytes: ByteArray,
        domain: String,
        storedHash: ByteArray?,
        maxStored: Int,
    ): JSONObject {
        // Called with create false, so a read never makes a key, and an absent key surfaces as a
        // storage error.
        val key = vaultKey(false)
        // MIN_BLOB equals OVERHEAD, 1 + 32 + 12 + 16 = 61 bytes, which is the size of a blob with
        // empty plaintext. maxStored already includes that overhead, e.g. 8192 + 61 = 8253 for
        // config.
        if (bytes.size < MIN_BLOB || bytes.size > maxStored || bytes[0].toInt() != 1)
            failRetryable()
        val hash = bytes.copyOfRange(1, 33)
        // Constant-time comparison. A config or knowledge blob copied under another record's file
        // name carries a different header hash and fails here, before any decryption.
        if (storedHash != null && !MessageDigest.isEqual(hash, storedHash)) failRetryable()
        val json = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag length and the IV are read in place from offset 33, so the
            // ciphertext starts at 45 and ends with the 16-byte tag that doFinal verifies.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 33, 12))
            // The domain is part of the AAD, so a config blob cannot be opened as knowledge or
            // session even with the same header hash. A mismatch surfaces from doFinal as a
            // GeneralSecurityException.
            cipher.updateAAD(aad(domain, hash))
            cipher.doFinal(bytes, 45, bytes.size - 45)
        } catch (e: GeneralSecurityException) {
            failRetryable()
        } catch (e: IllegalArgumentException) {
            failRetryable()
        }
        // The plaintext buffer is zeroed whether or not parsing succeeds, and a body that is not a
        // JSON object becomes a storage error.
        try {
            return MembershipApiClient.parseJsonObject(json)
        } catch (e: MembershipException) {
            throw SecureStorageException()
        } finally {
            Arrays.fill(json, 0.toByte())
        }
    }

    // The name is used as given under the vault directory. Callers build it from fixed prefixes
    // and hex digests, or from a documentId that knowledgeKey has already limited to lowercase
    // letters.
    fun fileFor(name: String): AtomicFile = AtomicFile(File(delegate as File, name))

    // Only meaningful for a role whose delegate is a StreamState. A null or empty boundary gives
    // an empty string; otherwise id 7 and boundary "b" give "qwen:7:b".
    fun qualifyPrefix(boundary: String?): String =
        boundary?.takeIf { it.isNotEmpty() }?.let {
            "qwen:${(delegate as StreamState).id}:$boundary"
        } ?: ""

    // Returns the persisted id, or creates and stores a random UUID on first use. The shared lock
    // keeps two first calls from storing different ids.
    fun installId(): String = synchronized(lock) {
        try {
            (owner as SharedPreferences).getString("install_id", null)?.let {
                // A stored value that is not a UUID is rejected rather than replaced, so the id
                // never silently changes.
                if (!MembershipApiClient.isUuid(it)) throw SecureStorageException()
                return@synchronized it
            }
            val value = UUID.randomUUID().toString()
            // commit is synchronous, so a false result means the new id did not reach disk, and it
            // is not handed out.
            if (!(owner as SharedPreferences).edit().putString("install_id", value).commit()) throw SecureStorageException()
            return@synchronized value
        } catch (e: SecureStorageException) {
            throw e
        } catch (e: RuntimeException) {
            throw SecureStorageException()
        }
    }

    // Loads the AndroidKeyStore AES key by its fixed alias or, when create is true, generates it.
    // With create false a missing key is always an error, so only writeVault can bring a key into
    // existence. An alias entry that is not a SecretKey is also a storage error.
    fun vaultKey(create: Boolean): SecretKey = try {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        if (keyStore.containsAlias(KEY_ALIAS)) {
            keyStore.getKey(KEY_ALIAS, null) as? SecretKey
                ?: throw SecureStorageException()
        } else {
            // A new key is only generated while the vault directory is still empty.
            ((delegate as File).listFiles()
                ?: throw SecureStorageException()).takeIf { !create || it.isNotEmpty() }
                ?.let { throw SecureStorageException() }
            // The key is generated inside the keystore as AES-256 for GCM with no padding. Because
            // randomized encryption is required, the cipher must pick the IV itself, which is why
            // encrypt calls init without parameters.
            val generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore",
            )
            generator.init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build()
            )
            generator.generateKey()
        }
    } catch (e: SecureStorageException) {
        throw e
    } catch (e: GeneralSecurityException) {
        failRetryable()
    } catch (e: IOException) {
        failRetryable()
    } catch (e: RuntimeException) {
        failRetryable()
    }

    // For documentId "notes" and a key starting with byte 0x0a, the name begins
    // knowledge-notes-0a. The 64 hex characters of the key keep files for different accounts or
    // bases apart.
    fun knowledgeFile(documentId: String, key: ByteArray): AtomicFile =
        fileFor("knowledge-$documentId-${toHex(key)}.v2.enc")

    // Returns the decrypted config for account, or an empty object when no file exists yet. The
    // session is read first because configKey needs it, so without a matching session this throws
    // instead of returning empty.
    fun loadConnection(account: String): JSONObject = synchronized(lock) {
        val key = configKey(account, readSession())
        val stored = readVaultFile(fileFor("config-${toHex(key)}.v2.enc"), MAX_CONFIG_PLAIN + OVERHEAD)
        if (stored != null) {
            val root = decryptPayload(stored, "config", key, MAX_CONFIG_PLAIN + OVERHEAD)
            // The loaded tree is checked again, so a stored document that breaks the depth, size
            // or password-key rules is also refused on load.
            checkDepth(0, root)
            root
        } else {
            JSONObject()
        }
    }

    // Same flow as loadConnection, keyed additionally by documentId and with the 512 KiB limit; a
    // missing file gives an empty object.
    fun loadKnowledge(account: String, documentId: String): JSONObject = synchronized(lock) {
        val key = knowledgeKey(account, documentId, readSession())
        val stored = readVaultFile(knowledgeFile(documentId, key), MAX_KNOWLEDGE_PLAIN + OVERHEAD)
        if (stored != null) {
            val root = decryptPayload(stored, "knowledge", key, MAX_KNOWLEDGE_PLAIN + OVERHEAD)
            checkDepth(0, root)
            root
        } else {
            JSONObject()
        }
    }

    // Returns the stored session with base normalized, or null when no session file exists. The
    // header hash is not pinned during decryption. Instead it must equal the SHA-256 of the
    // decrypted lowercase account_id, which ties the blob to the account it names.
    fun readSession(): JSONObject? = synchronized(lock) {
        val stored = readVaultFile(fileFor("session.v1.enc"), SESSION_PLAIN + OVERHEAD)
            ?: return@synchronized null
        val root = decryptPayload(stored, "session", null, SESSION_PLAIN + OVERHEAD)
        try {
            val session = MembershipApiClient.toSessionCredentials(root)
            // A missing or non-string base is a storage error; configKey and knowledgeKey rely on
            // this field being present.
            session.put("base", MembershipApiClient.normalizeServiceUrl(root.opt("base") as? String ?: throw SecureStorageException()))
            if (!MessageDigest.isEqual(stored.copyOfRange(1, 33), sha256Lower(session.optString("account_id")))) throw SecureStorageException()
            session
        } catch (e: MembershipException) { throw SecureStorageException() } catch (e: JSONException) { throw SecureStorageException() } catch (e: IllegalArgumentException) { throw SecureStorageException() }
    }

    // Completes a WebSocket handshake for the connection in delegate and uses the request in owner
    // to name it. A failed upgrade check fails the connection and closes the response and both
    // exchange streams. Otherwise the Sec-WebSocket-Extensions headers are parsed and the writer,
    // ping task and reader are set up. The calling thread then stays in the frame-reading loop
    // until a close code arrives or reading fails.
    fun onUpgradeResponse(call: ActiveCall, response: HttpResponse) {
        val exchange: Exchange
        try {
            exchange = (delegate as WebSocketConnection).checkUpgrade(response)
        } catch (e: IOException) {
            (delegate as WebSocketConnection).fail(e, response)
            HttpUtil.closeQuietly(response)
            response.exchange?.sink()?.let { HttpUtil.closeQuietly(it) }
            response.exchange?.source()?.let { HttpUtil.closeQuietly(it) }
            return
        }
        val headers = response.headers
        val size = headers.size()
        var perMessageDeflate = false
        var clientNoContextTakeover = false
        var serverNoContextTakeover = false
        var unexpectedValues = false
        var clientMaxWindowBits: Int? = null
        var serverMaxWindowBits: Int? = null
        // Every header named Sec-WebSocket-Extensions is parsed, ignoring case, so values split
        // across several headers accumulate in the same flags.
        for (i in 0 until size) {
            if (headers.name(i).equals("Sec-WebSocket-Extensions", ignoreCase = true)) {
                val header = headers.value(i)
                var pos = 0
                // Each pass handles one comma-separated extension. The token runs to the first
                // semicolon or comma, and pos then steps past it to the parameters or to the next
                // extension.
                while (pos < header.length) {
                    val extensionEnd = HttpUtil.delimiterOffset(header, ',', pos)
                    val tokenEnd = HttpUtil.delimiterOffset(header, ';', pos, extensionEnd)
                    val tokenStart = HttpUtil.skipLeadingWhitespace(header, pos, tokenEnd)
                    val token = header.substring(tokenStart, HttpUtil.skipTrailingWhitespace(header, tokenStart, tokenEnd))
                    pos = tokenEnd + 1
                    // Example: "permessage-deflate; server_max_window_bits=10, x" gives the token
                    // permessage-deflate with one parameter, then the extension x, which is
                    // unexpected.
                    if (token.equals("permessage-deflate", ignoreCase = true)) {
                        // A second permessage-deflate offer is marked unexpected; its parameters
                        // still overwrite the earlier values.
                        if (perMessageDeflate) unexpectedValues = true
                        // Parameters are read up to the end of this extension. Each is a name or
                        // name=value, and a value wrapped in double quotes is unquoted, so
                        // server_max_window_bits="10" reads as 10.
                        while (pos < extensionEnd) {
                            val parameterEnd = HttpUtil.delimiterOffset(header, ';', pos, extensionEnd)
                            val equalsIndex = HttpUtil.delimiterOffset(header, '=', pos, parameterEnd)
                            val nameStart = HttpUtil.skipLeadingWhitespace(header, pos, equalsIndex)
                            val parameterName = header.substring(nameStart, HttpUtil.skipTrailingWhitespace(header, nameStart, equalsIndex))
                            val value = if (equalsIndex < parameterEnd) {
                                val valueStart = HttpUtil.skipLeadingWhitespace(header, equalsIndex + 1, parameterEnd)
                                header.substring(valueStart, HttpUtil.skipTrailingWhitespace(header, valueStart, parameterEnd))
                                    .removeSurrounding("\"", "\"")
                            } else {
                                null
                            }
                            pos = parameterEnd + 1
                            // Each known parameter may appear once. A repeat, a missing or
                            // non-numeric window size, a value on a no_context_takeover flag, or
                            // any unknown parameter marks the response unexpected.
                            when {
                                parameterName.equals("client_max_window_bits", ignoreCase = true) -> {
                                    if (clientMaxWindowBits != null) unexpectedValues = true
                                    clientMaxWindowBits = value?.toIntOrNull()
                                    if (clientMaxWindowBits == null) unexpectedValues = true
                                }

                                parameterName.equals("client_no_context_takeover", ignoreCase = true) -> {
                                    if (clientNoContextTakeover) unexpectedValues = true
                                    if (value != null) unexpectedValues = true
                                    clientNoContextTakeover = true
                                }

                                parameterName.equals("server_max_window_bits", ignoreCase = true) -> {
                                    if (serverMaxWindowBits != null) unexpectedValues = true
                                    serverMaxWindowBits = value?.toIntOrNull()
                                    if (serverMaxWindowBits == null) unexpectedValues = true
                                }

                                parameterName.equals("server_no_context_takeover", ignoreCase = true) -> {
                                    if (serverNoContextTakeover) unexpectedValues = true
                                    if (value != null) unexpectedValues = true
                                    serverNoContextTakeover = true
                                }

                                else -> unexpectedValues = true
                            }
                        }
                        perMessageDeflate = true
                    } else {
                        // Any extension other than permessage-deflate is unexpected.
                        unexpectedValues = true
                    }
                }
            }
        }
        (delegate as WebSocketConnection).extensions = DeflateExtensions(
            perMessageDeflate,
            clientMaxWindowBits,
            clientNoContextTakeover,
            serverMaxWindowBits,
            serverNoContextTakeover,
            unexpectedValues,
        )
        val serverBits = serverMaxWindowBits
        // The connection is closed with code 1010 when anything was unexpected, when the server
        // sent client_max_window_bits at all, or when server_max_window_bits falls outside 8..15.
        // Example: server_max_window_bits=16 closes the connection, and 15 is kept.
        if (unexpectedValues || clientMaxWindowBits != null || (serverBits != null && serverBits !in 8..15)) {
            val webSocket = delegate as WebSocketConnection
            synchronized(webSocket) {
                // Queued outgoing messages are dropped before the close is requested.
                webSocket.messageQueue.clear()
                webSocket.close(1010, "unexpected Sec-WebSocket-Extensions in response header")
            }
        }
        // The URL is redacted before it goes into the connection and ping task names.
        val webSocketName = AppConfig.clientName + " WebSocket " + (owner as HttpRequest).url.redact()
        val webSocket = delegate as WebSocketConnection
        val streams = WebSocketStreams(exchange)
        // extensions was assigned above on every path that reaches here, so the non-null assertion
        // holds.
        val extensions = webSocket.extensions!!
        // Writer, writer task and ping schedule are installed under the connection's monitor, the
        // same one the close branch above used.
        synchronized(webSocket) {
            webSocket.name = webSocketName
            webSocket.streams = streams
            // Outgoing frames get the masking random source, the client-side deflate settings just
            // negotiated and the connection's minimum deflate size.
            webSocket.writer = FrameWriter(
                streams.sink as ByteSink,
                webSocket.maskRandom,
                extensions.perMessageDeflate,
                extensions.clientNoContextTakeover,
                webSocket.minimumDeflateSize,
            )
            webSocket.writerTask = WriterTask(webSocket)
            val pingIntervalMillis = webSocket.pingIntervalMillis
            // A zero interval disables pings. Otherwise the task is scheduled with a first delay
            // of one interval and returns the same interval in nanoseconds, e.g. 30000 ms becomes
            // 30000000000 ns.
            if (pingIntervalMillis != 0L) {
                val intervalNanos = TimeUnit.MILLISECONDS.toNanos(pingIntervalMillis)
                val queue = webSocket.taskQueue
                val pingName = "$webSocketName ping"
                queue.schedule(LongSupplierTask(pingName) {
                    webSocket.sendPing()
                    intervalNanos
                }, intervalNanos)
            }
            // Messages already queued are handed to the writer right away instead of waiting for
            // the next send.
            if (!webSocket.messageQueue.isEmpty()) {
                webSocket.runWriter()
            }
        }
        // The reader is created outside the lock and gets the server-side deflate settings and the
        // connection as its frame callback.
        webSocket.reader = FrameReader(
            streams.source as ByteSource,
            webSocket,
            extensions.perMessageDeflate,
            extensions.serverNoContextTakeover,
        )
        val connection = delegate as WebSocketConnection
        try {
            connection.listener.onOpen(connection)
            // Blocks this thread reading frames until a close records a code other than -1. Any
            // exception fails the connection, and finishReader runs on every exit, including that
            // early return.
            while (connection.receivedCloseCode == -1) {
                connection.reader!!.processNextFrame()
            }
        } catch (e: Exception) {
            connection.fail(e)
            return
        } finally {
            connection.finishReader()
        }
    }

    // Validates the new config, then loads the current one, so an existing file that cannot be
    // decrypted or checked makes the save fail instead of being overwritten. The write goes
    // through writeVault with the 8 KiB plaintext limit.
    fun saveAccount(account: String, root: JSONObject) = synchronized(lock) {
        val key = configKey(account, readSession())
        checkDepth(0, root)
        loadConnection(account)
        writeVault(
            fileFor("config-${toHex(key)}.v2.enc"),
            "config",
            key,
            root,
            MAX_CONFIG_PLAIN,
        )
    }

    // Same order as saveAccount for one knowledge document, with the 512 KiB limit.
    fun saveKnowledge(account: String, documentId: String, root: JSONObject) =
        synchronized(lock) {
            val key = knowledgeKey(account, documentId, readSession())
            checkDepth(0, root)
            loadKnowledge(account, documentId)
            writeVault(
                knowledgeFile(documentId, key),
                "knowledge",
                key,
                root,
                MAX_KNOWLEDGE_PLAIN,
            )
        }

    // Builds the session from provider with the normalized service URL and writes it, using the
    // SHA-256 of its account_id as the header hash and AAD input. readSession runs first, so an
    // existing session file that fails to decrypt or verify blocks the overwrite until
    // clearSession deletes it.
    fun saveSession(service: String, provider: JSONObject) = synchronized(lock) {
        try {
            val session = MembershipApiClient.toSessionCredentials(provider)
            session.put("base", MembershipApiClient.normalizeServiceUrl(service))
            readSession()
            writeVault(fileFor("session.v1.enc"), "session", sha256Lower(session.optString("account_id")), session, SESSION_PLAIN)
        } catch (e: MembershipException) {
            throw SecureStorageException()
        } catch (e: JSONException) {
            throw SecureStorageException()
        } catch (e: IllegalArgumentException) {
            throw SecureStorageException()
        }
    }

    // Registry role: a duplicate id replaces the earlier value, as HashMap.put does.
    fun register(id: Int, value: String) {
        (delegate as HashMap<Int, String>).put(id, value)
    }

    // Serializes, size-checks and encrypts root, then writes it through AtomicFile with an fsync
    // before finishWrite and reads the file back to compare byte for byte. Every failure,
    // including a read-back mismatch, ends in the storage error, and the plaintext copy is zeroed
    // even when encryption throws.
    fun writeVault(file: AtomicFile, domain: String, hash: ByteArray?, root: JSONObject, max: Int) {
        checkDepth(0, root)
        val json = root.toString()?.toByteArray(StandardCharsets.UTF_8) ?: failRetryable()
        // max counts plaintext bytes: a config JSON of 8193 UTF-8 bytes is refused, and one of
        // 8192 is accepted.
        if (json.size > max) failRetryable()
        val bytes = try {
            // create is true here, so the first write into an empty vault makes the key, and a
            // vault that holds files but has no key cannot be written.
            encrypt(vaultKey(true), domain, hash, json, max)
        } finally {
            Arrays.fill(json, 0.toByte())
        }
        // Only a stream whose write did not finish is handed back to failWrite.
        var stream: FileOutputStream? = null
        try {
            val opened = file.startWrite()
            try {
                opened.write(bytes)
                // The data is synced to disk before finishWrite commits the new file.
                opened.fd.sync()
                file.finishWrite(opened)
            } catch (e: IOException) {
                stream = opened
                throw e
            } catch (e: RuntimeException) {
                stream = opened
                throw e
            }
            // The read-back uses the same size bound as loads, max plus the 61-byte overhead.
            if (!MessageDigest.isEqual(bytes, readVaultFile(file, max + OVERHEAD))) throw SecureStorageException()
            return
        } catch (e: IOException) {
            // Reported as a generic failure below.
        } catch (e: RuntimeException) {
            // Reported as a generic failure below.
        }
        // After a failed write, failWrite discards the partial new file so the previous content
        // stays in place.
        if (stream != null) {
            try {
                file.failWrite(stream)
            } catch (e: RuntimeException) {
                // The write already failed; nothing more to undo.
            }
        }
        failRetryable()
    }

    // Deletes the session file and then confirms that no base, .bak or .new copy is left. Config
    // and knowledge files stay on disk but cannot be read until a session for the same account and
    // base is saved again, because their keys need it.
    fun clearSession() = synchronized(lock) {
        val file = fileFor("session.v1.enc")
        try { file.delete(); if (hasVaultFile(file)) throw SecureStorageException() } catch (e: RuntimeException) { throw SecureStorageException() }
    }

    companion object {
        /**
         * One lock for all instances, shared by every synchronized vault method and installId.
         */
        @JvmField
        val lock = Any()

        /**
         * Derives the config record key as the SHA-256 of config:v2, the normalized base URL and
         * the lowercase account, separated by NUL bytes. The account must be a UUID equal,
         * ignoring case, to the session's account_id, and a null session fails. The digest serves
         * in the file name, as the blob header hash and inside the AAD.
         */
        @JvmStatic
        fun configKey(account: String, session: JSONObject?): ByteArray {
            if (!MembershipApiClient.isUuid(account) || session == null ||
                !account.equals(session.optString("account_id"), ignoreCase = true)
            ) failRetryable()
            val service = session.opt("base") as? String
                ?: failRetryable()
            return try {
                val value = "config:v2\u0000${
                    MembershipApiClient.normalizeServiceUrl(service)
                }\u0000${account.lowercase(Locale.ROOT)}"
                MessageDigest.getInstance("SHA-256")
                    .digest(value.toByteArray(StandardCharsets.UTF_8))
            } catch (e: GeneralSecurityException) {
                failRetryable()
            } catch (e: IllegalArgumentException) {
                failRetryable()
            }
        }

        /**
         * The cipher picks a fresh IV on each call, so stored size is plaintext + 61 bytes; for
         * example, 100 bytes of JSON become 161 stored bytes.
         */
        @JvmStatic
        fun encrypt(key: SecretKey, domain: String, hash: ByteArray?, plain: ByteArray, max: Int): ByteArray {
            // hash must be exactly 32 bytes, a SHA-256 digest. Null is rejected here, even though
            // decryptPayload accepts a null expected hash.
            if (plain.size > max || hash == null || hash.size != 32) failRetryable()
            return try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, key)
                val iv = cipher.iv
                // The blob format has room for exactly 12 IV bytes, so any other IV length from
                // the provider is refused.
                if (iv.size != 12) throw SecureStorageException()
                cipher.updateAAD(aad(domain, hash))
                val cipherText = cipher.doFinal(plain)
                // Version byte, 32-byte hash and 12-byte IV precede the ciphertext.
                ByteBuffer.allocate(cipherText.size + 45)
                    .put(1.toByte())
                    .put(hash)
                    .put(iv)
                    .put(cipherText)
                    .array()
            } catch (e: GeneralSecurityException) {
                failRetryable()
            } catch (e: IllegalArgumentException) {
                failRetryable()
            }
        }

        /**
         * Counts the base file and the .bak and .new names beside it, so a record left mid-write
         * is not reported as absent.
         */
        @JvmStatic
        fun hasVaultFile(file: AtomicFile): Boolean {
            val base = file.baseFile
            return base.exists() || File("${base.path}.bak").exists() ||
                File("${base.path}.new").exists()
        }

        /**
         * Lowercase hex, two characters per byte. Masking with 15 after the unsigned shift drops
         * the sign extension, so byte 0xAB (-85) gives "ab".
         */
        @JvmStatic
        fun toHex(bytes: ByteArray): String = StringBuilder(bytes.size * 2).also {
            for (byte in bytes) {
                it.append(Character.forDigit((byte.toInt() ushr 4) and 15, 16))
                it.append(Character.forDigit(byte.toInt() and 15, 16))
            }
        }.toString()

        /**
         * Like configKey, with its own knowledge:v3 label and documentId as a fourth NUL-separated
         * part. documentId must be 1 to 24 lowercase ASCII letters, which also keeps the file name
         * built from it plain.
         */
        @JvmStatic
        fun knowledgeKey(account: String, documentId: String, session: JSONObject?): ByteArray {
            if (!MembershipApiClient.isUuid(account) || session == null ||
                !account.equals(session.optString("account_id"), ignoreCase = true) ||
                !documentId.matches(Regex("[a-z]{1,24}"))
            ) failRetryable()
            val base = session.opt("base") as? String
                ?: failRetryable()
            return try {
                val value = "knowledge:v3\u0000${
                    MembershipApiClient.normalizeServiceUrl(base)
                }\u0000${account.lowercase(Locale.ROOT)}\u0000$documentId"
                MessageDigest.getInstance("SHA-256").digest(value.toByteArray(StandardCharsets.UTF_8))
            } catch (e: GeneralSecurityException) { failRetryable() } catch (e: IllegalArgumentException) {
                failRetryable()
            }
        }

        /**
         * Returns null only when no variant of the file exists. Otherwise it passes maxStored as
         * the limit to readLimited, and any I/O or runtime failure becomes the storage error.
         */
        @JvmStatic
        fun readVaultFile(file: AtomicFile, maxStored: Int): ByteArray? {
            return try {
                if (!hasVaultFile(file)) null else file.openRead().use { MembershipApiClient.readLimited(it, maxStored) }
            } catch (e: IOException) {
                failRetryable()
            } catch (e: RuntimeException) {
                failRetryable()
            }
        }

        /**
         * Accepts only session, config and knowledge. The AAD is the ASCII label ending in domain
         * and a NUL byte, followed by hash, so blobs from different domains or record keys cannot
         * be swapped.
         */
        @JvmStatic
        fun aad(domain: String, hash: ByteArray): ByteArray {
            if (!"session".equals(domain) && !"config".equals(domain) && !"knowledge".equals(domain))
                failRetryable()
            val prefix = "livetranslator:vault:v1:$domain\u0000".toByteArray(StandardCharsets.US_ASCII)
            return ByteBuffer.allocate(prefix.size + hash.size).put(prefix).put(hash).array()
        }

        /**
         * Rejects non-UUID input, then hashes the lowercase form, so upper- and lowercase
         * spellings of one account id give the same 32 bytes.
         */
        @JvmStatic
        fun sha256Lower(value: String): ByteArray = try {
            if (!MembershipApiClient.isUuid(value)) failRetryable()
            MessageDigest.getInstance("SHA-256").digest(value.lowercase(Locale.ROOT).toByteArray(StandardCharsets.US_ASCII))
        } catch (e: GeneralSecurityException) { failRetryable() }

        /**
         * Walks a JSON tree and fails on depth over MAX_DEPTH, null values, more than 128 entries
         * in any object or array, keys longer than 128 characters, and value types other than
         * String, Number, Boolean and JSONObject.NULL. Example: a root's fields are checked at
         * depth 1, so values down to twelve levels below the root pass and one at the thirteenth
         * fails.
         */
        @JvmStatic
        fun checkDepth(depth: Int, value: Any?) {
            if (depth > MAX_DEPTH || value == null) failRetryable()
            when (value) {
                is JSONObject -> {
                    if (value.length() > 128) failRetryable()
                    val keys = value.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val normalized = key.lowercase(Locale.ROOT)
                            .replace("_", "").replace("-", "")
                        // Keys are compared after lowercasing and removing _ and -. User_Password
                        // and pass-word are refused because they contain password, while pwd and
                        // passwd match only as the whole key, so api_pwd (apipwd) is kept.
                        if ((normalized.contains("password") || normalized == "passwd" || normalized == "pwd") ||
                            key.length > 128
                        ) failRetryable()
                        checkDepth(depth + 1, value.opt(key))
                    }
                }

                is JSONArray -> {
                    if (value.length() > 128) failRetryable()
                    for (i in 0 until value.length()) checkDepth(depth + 1, value.opt(i))
                }

                is String, is Number, is Boolean, JSONObject.NULL -> Unit
                else -> failRetryable()
            }
        }

        private const val KEY_ALIAS = "com.dorneto.livetranslator.vault.v1"
        /**
         * 1 version byte + 32 hash bytes + 12 IV bytes + 16 GCM tag bytes.
         */
        private const val OVERHEAD = 61
        private const val MIN_BLOB = OVERHEAD
        /**
         * Plaintext limits; the matching stored-size limits add OVERHEAD.
         */
        private const val SESSION_PLAIN = 8 * 1024
        private const val MAX_CONFIG_PLAIN = 8 * 1024
        private const val MAX_KNOWLEDGE_PLAIN = 512 * 1024
        private const val MAX_DEPTH = 12
    }

    // Kind 4 forwards to the TranslationListener, kind 5 marks the StreamState open on the
    // provider, and any other kind treats delegate as a SocketListener.
    override fun onOpen() {
        when (kind) {
            4 -> (delegate as TranslationListener).onOpen()
            5 -> (owner as SessionProvider).markOpen(delegate as StreamState)
            else -> (delegate as SocketListener).onOpen()
        }
    }

    // For the socket roles, the socket's resources are released before the listener hears onClose.
    override fun onClosed() {
        when (kind) {
            4 -> (delegate as TranslationListener).onClose()
            5 -> (owner as SessionProvider).finish(delegate as StreamState, null, false)
            else -> {
                BytedanceTtsSocket.releaseResources(owner as BytedanceTtsSocket)
                (delegate as SocketListener).onClose()
            }
        }
    }

    // Same split as onClosed; kind 5 ends the stream through finish with the message and false as
    // the last argument.
    override fun onFailure(message: String?) {
        when (kind) {
            4 -> (delegate as TranslationListener).onError(message)
            5 -> (owner as SessionProvider).finish(delegate as StreamState, message, false)
            else -> {
                BytedanceTtsSocket.releaseResources(owner as BytedanceTtsSocket)
                (delegate as SocketListener).onFailure(message)
            }
        }
    }

    // Kind 7 goes straight to the SocketListener. Every kind other than 4 and 7 is treated as the
    // provider pairing and is passed to the StreamState's job through runIfCurrent.
    override fun onAudio(name: String, data: ByteArray) {
        when (kind) {
            4 -> (delegate as TranslationListener).onBinary2(name, data)
            7 -> (delegate as SocketListener).onBinary(name, data)
            else -> SessionProvider.runIfCurrent(owner as SessionProvider, delegate as StreamState) {
                (delegate as StreamState).job.onAudio(name, data)
            }
        }
    }

    override fun onText(
        source: String,
        text: String,
    ) {
        // Kinds other than 4 are routed through runIfCurrent to the StreamState's job, as in
        // onAudio.
        when (kind) {
            4 -> (delegate as TranslationListener).onNamedMessage(source, text)
            else -> SessionProvider.runIfCurrent(owner as SessionProvider, delegate as StreamState) {
                (delegate as StreamState).job.onText(source, text)
            }
        }
    }

    override fun onTranscript(
        source: String,
        text: String,
        isFinal: Boolean,
    ) {
        when (kind) {
            4 -> (delegate as TranslationListener).onFlaggedMessage(source, text, isFinal)
            else -> SessionProvider.runIfCurrent(
                owner as SessionProvider,
                delegate as StreamState
            ) { (delegate as StreamState).job.onTranscript(source, text, isFinal) }
        }
    }

    override fun onStatus(status: String, active: Boolean) {
        when (kind) {
            4 -> (delegate as TranslationListener).onStatus(status, active)
            else -> SessionProvider.runIfCurrent(
                owner as SessionProvider,
                delegate as StreamState
            ) { (delegate as StreamState).job.onStatus(status, active) }
        }
    }

    override fun onNotice(message: String?) {
        when (kind) {
            // Kind 4 reports a notice as an active status, the same way onWarning does.
            4 -> (delegate as TranslationListener).onStatus(message, true)
            else -> SessionProvider.runIfCurrent(owner as SessionProvider, delegate as StreamState) {
                (delegate as StreamState).job.onNotice(message)
            }
        }
    }

    override fun onError(message: String?, fatal: Boolean) {
        when (kind) {
            // Unlike onFailure, this passes the fatal flag on to finish.
            4 -> (delegate as TranslationListener).onError(message)
            else -> (owner as SessionProvider).finish(delegate as StreamState, message, fatal)
        }
    }

    override fun onEvent(event: JSONObject?) {
        // Delivered under the provider's own lock, and only while the provider is not closed and
        // this StreamState is still its current one, so an event for a replaced stream is dropped.
        synchronized((owner as SessionProvider).lock) {
            val provider = owner as SessionProvider
            if (!provider.closed) {
                val state = delegate as StreamState
                if (state === provider.current) {
                    state.job.deliver(event)
                }
            }
        }
    }

    override fun connection(): ConnectionHandle = (delegate as Stream).connection()

    // Runs owner's SuspendAction only after the delegate stream is ready; if awaitReady throws,
    // the action is skipped.
    override suspend fun awaitReady() {
        (delegate as Stream).awaitReady()
        (owner as SuspendAction).execute()
    }

    override fun onBinary(
        name: String?,
        data: ByteArray?,
    ) {
        (delegate as SocketListener).onBinary(name, data)
    }

    override fun failure(): Throwable? = (delegate as Stream).failure()

    override fun onRemove(name: String) {
        SessionProvider.runIfCurrent(owner as SessionProvider, delegate as StreamState) {
            (delegate as StreamState).job.onRemove(name)
        }
    }

    override fun cancel(cause: Throwable?) {
        (delegate as Stream).cancel(cause)
    }

    override fun onWarning(message: String?) {
        (delegate as TranslationListener).onStatus(message, true)
    }

    override fun element(key: ContextKey?): Any? = (delegate as Stream).element(key)

    override fun onState(
        primary: Boolean,
        secondary: Boolean,
        label: String?,
        value: String?,
    ) {
        // Not used by this listener.
    }

    // Clears the pending-sentence flag, cancels the pending timeout on the main handler and
    // schedules keepAliveTask 15 seconds later, then notifies the listener.
    override fun onActivity(message: String?) {
        val socket = owner as BytedanceTtsSocket
        socket.sentencePending.set(false)
        val handler: Handler = socket.mainHandler
        handler.removeCallbacks(socket.timeoutTask)
        handler.postDelayed(socket.keepAliveTask, 15000L)
        (delegate as SocketListener).onActivity(message)
    }

    // False for every role.
    override fun isTerminal(): Boolean = false

    // The dubbing host (kind 4) passes the session events on to the session's listener; the TTS
    // socket wrapper (kind 7) passes close and error to its socket listener.
    override fun onClose() {
        when (kind) {
            4 -> (delegate as TranslationListener).onClose()
            else -> (delegate as SocketListener).onClose()
        }
    }

    override fun onError(message: String?) {
        when (kind) {
            4 -> (delegate as TranslationListener).onError(message)
            else -> (delegate as SocketListener).onError(message)
        }
    }

    override fun onBinary2(requestId: String?, audio: ByteArray?) {
        (delegate as TranslationListener).onBinary2(requestId, audio)
    }

    // The dubbing host (kind 4) reports to the session's listener: a boundary event goes out as
    // retry (the listener routes it as an audio boundary reason), the end as close or status.
    fun notifyEvent(event: String?) {
        (delegate as TranslationListener).retry(event)
    }

    fun onFinished() {
        (delegate as TranslationListener).onClose()
    }

    fun onFailed(message: String?, completed: Boolean) {
        (delegate as TranslationListener).onStatus(message, completed)
    }

    override fun onNamedMessage(eventName: String?, raw: String?) {
        (delegate as TranslationListener).onNamedMessage(eventName, raw)
    }

    override fun onFlaggedMessage(eventName: String?, raw: String?, flag: Boolean) {
        (delegate as TranslationListener).onFlaggedMessage(eventName, raw, flag)
    }

    override fun onFlag(eventName: String?, flag: Boolean) {
        (delegate as TranslationListener).onFlag(eventName, flag)
    }

    override fun retry(parameter: String?) {
        (delegate as TranslationListener).retry(parameter)
    }

    override fun report(success: Boolean, clear: Boolean, parameter: String?, event: String?) {
        (delegate as TranslationListener).report(success, clear, parameter, event)
    }

    // BidirectionalTtsSession's callbacks (kind 7). The server confirmed the sentence session: the socket
    // listener hears it as onOpen.
    fun onSessionStarted() = onOpen()

    // A sentence's audio is complete: the socket is idle again (onActivity), and the listener
    // finishes that sentence (SocketListener.onFailure takes the finished id, see LimitedSource).
    fun onSentenceDone(sentenceId: String) {
        onActivity(sentenceId)
        (delegate as SocketListener).onFailure(sentenceId)
    }

    // The session was cancelled (BytedanceTtsSocket.cancel): full teardown, then the listener
    // hears the close.
    fun notifyStateChanged() = onClosed()

    // The keyed-store side (DeferredAction 11/12, DispatchTask 16, DispatchTask2 and StreamListenerNotifyTask's
    // other kind): the store's ClientChannel, and a caller's key under the store's scope.
    @JvmField
    var channel: Any? = null

    // Prefixes key with the channel's scope, so channel must hold a ClientChannel before the first
    // call. Example: scope "acct:" and key "lang" give "acct:lang".
    fun buildKey(key: String): String = (channel as ClientChannel).scope + key
}
