/*
 * Packs many small callbacks into one Transformer: the int kind picks what apply does with the
 * stored payload and the argument. The cases cover printing collection elements, closing handles
 * or capture sessions on completion, writing a cipher IV, hashing a byte stream, regex group
 * lookup, job and scope cancellation, and serializing a hello message from a StateMachine's TLS
 * config. Any throwable from a case, checked ones included, leaves apply unchanged through
 * sneakyThrow.
 */
package unnamed;

import kotlin.Unit;

import android.hardware.camera2.CameraCaptureSession;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CallbackDispatcher implements Transformer {

    /**
     * Selects the branch in apply; values outside 0 to 9 take the default case, which expects a
     * ChannelOwner payload.
     */
    public final int kind;
    public final Object payload;

    /**
     * Always kind 6 with the scope as payload; the continuation argument is not stored.
     */
    public CallbackDispatcher(SessionProvider scope, DelegatingContinuation continuation) {
        this.kind = 6;
        this.payload = scope;
    }

    public CallbackDispatcher(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public Object apply(Object it) {
        try {
            Unit unit = Unit.INSTANCE;
            Object callback = payload;
            switch (kind) {
                case 0 -> {
                    // Prints the collection itself as a fixed marker instead of calling its
                    // toString, which would recurse when a collection contains itself.
                    return it == (kotlin.collections.AbstractCollection<?>) callback ? "(this Collection)" : String.valueOf(it);
                }
                case 1 -> {
                    SelectorHost handle = (SelectorHost) callback;
                    // Closes the handle only when completion came with a throwable; a null
                    // argument leaves it open.
                    if ((Throwable) it != null) {
                        handle.close();
                    }
                    return unit;
                }
                case 2 -> {
                    CipherHolder holder = (CipherHolder) callback;
                    BufferWriter writer = (BufferWriter) it;

                    byte[] iv = holder.cipher.getIV();
                    iv.getClass();

                    ResultHelper.writeBytes(writer, iv);
                    return unit;
                }
                case 3 -> {
                    CameraController cameraController = (CameraController) callback;
                    ((CameraCaptureSession) it).close();
                    DeferredPoster deferredPoster = cameraController.listener;
                    if (deferredPoster != null) {
                        deferredPoster.post();
                    }

                    return unit;
                }
                case 4 -> {
                    String algorithm = (String) callback;
                    BinaryInput input = (BinaryInput) it;

                    input.getClass();
                    MessageDigest instance = MessageDigest.getInstance(algorithm);
                    instance.getClass();
                    // The pooled buffer is returned in finally, so it goes back to the pool even
                    // when reading or hashing throws.
                    ByteBuffer pool = (ByteBuffer) BufferPools.pool.borrow();
                    try {
                        while (!input.exhausted()) {
                            int initPos = pool.remaining();

                            TranslationRouteUtils.readAvailable(input, pool);

                            int finalPos = pool.remaining();

                            int readCount = initPos - finalPos;
                            if (readCount == -1) {
                                break;
                            }

                            ((Buffer) pool).flip();
                            // update reads the bytes that the flip just above exposed; the clear
                            // afterwards makes the whole buffer writable for the next read.
                            instance.update(pool);
                            ((Buffer) pool).clear();
                        }
                        // The loop ends when the input reports exhausted, and the digest covers
                        // every byte read.
                        return instance.digest();
                    } finally {
                        BufferPools.pool.recycle(pool);
                    }
                }
                case 5 -> {
                    MatchGroups groups = (MatchGroups) callback;
                    Integer groupIndex = (Integer) it;
                    return groups.groupAt(groupIndex);
                }
                case 6 -> {
                    SessionProvider scope = (SessionProvider) callback;
                    Throwable cause = (Throwable) it;
                    // Cancels the scope's job whatever the cause, including null.
                    TaskHandle scopeJob = (TaskHandle) scope.getSession().get(ByteStrings.JOB_KEY);
                    if (scopeJob == null) {
                        throw new IllegalStateException("Scope cannot be cancelled because it does not have a job: " + scope);
                    }
                    scopeJob.cancel(null);
                    return unit;
                }
                case 7 -> {
                    BaseJob job = (BaseJob) callback;
                    Throwable exception = (Throwable) it;
                    // The throwable is ignored; the job is cancelled with a null cause on every
                    // completion.
                    job.cancel(null);
                    return unit;
                }
                case 8 -> {
                    StateMachine client = (StateMachine) callback;
                    BufferWriter outputBuffer = (BufferWriter) it;
                    outputBuffer.getClass();

                    TlsConfig config = client.config;
                    List<SignatureScheme> schemes = (List) config.cipherSuites;
                    byte[] random = client.random;
                    byte[] sessionId = new byte[32];
                    String serverNameStr = (String) config.serverName;

                    schemes.getClass();
                    random.getClass();
                    // Writes the hello body in order: version code 771, the client random, a
                    // length byte 32 with a freshly allocated 32-byte session id, the suite list
                    // with a byte length of two per entry, then one compression method of value 0.
                    outputBuffer.writeShort((short) 771);
                    ResultHelper.writeBytes(outputBuffer, random);
                    outputBuffer.writeByte((byte) 32);
                    outputBuffer.write(sessionId, 0, 32);
                    outputBuffer.writeShort((short) (2 * schemes.size()));
                    for (SignatureScheme signatureScheme : schemes) {
                        outputBuffer.writeShort(signatureScheme.code);
                    }
                    outputBuffer.writeByte((byte) 1);
                    outputBuffer.writeByte((byte) 0);

                    // Each extension is built in its own writer and kept here, so the total
                    // extensions length can be summed before any extension is written.
                    ArrayList<Object> registry = new ArrayList<>();

                    List<HashAndSign> signaturePairList = SignatureAlgorithms.supported;
                    BufferWriter signatureWriter = new BufferWriter();
                    signatureWriter.writeShort((short) 13);

                    int collectionSize = signaturePairList.size();
                    int listLength = collectionSize * 2;
                    // Each extension writes its type code, its body length, then the inner list
                    // length. Example: 3 hash and sign pairs give listLength 6, body length 8 and
                    // a 12-byte writer.
                    signatureWriter.writeShort((short) (listLength + 2));
                    signatureWriter.writeShort((short) listLength);

                    for (HashAndSign signaturePair : signaturePairList) {
                        signatureWriter.writeByte(signaturePair.hash.id);
                        signatureWriter.writeByte(signaturePair.sign.id);
                    }
                    registry.add(signatureWriter);

                    List<NamedCurve> curveList = CurveConfig.supported;
                    BufferWriter curveWriter = new BufferWriter();
                    int curveSize = curveList.size();
                    // The cap keeps curveList.size() * 2 + 2 within a signed short; 16382 curves
                    // give 32766.
                    if (curveSize > 16382) {
                        RequestHandler2.failIllegalArgument("Too many named curves provided: at most 16382 could be provided");
                        return null;
                    }

                    curveWriter.writeShort((short) 10);
                    curveWriter.writeShort((short) (curveList.size() * 2 + 2));
                    curveWriter.writeShort((short) (curveList.size() * 2));

                    for (NamedCurve namedCurve : curveList) {
                        curveWriter.writeShort(namedCurve.code);
                    }

                    registry.add(curveWriter);
                    List<PointFormat> pointList = EcPointFormats.supported;
                    BufferWriter pointWriter = new BufferWriter();
                    pointWriter.writeShort((short) 11);
                    int pointSize = pointList.size();

                    // Point formats use a one-byte count: one format gives body length 2 and a
                    // 6-byte writer.
                    pointWriter.writeShort((short) (pointSize + 1));
                    pointWriter.writeByte((byte) pointSize);

                    for (PointFormat pointFormat : pointList) {
                        pointWriter.writeByte(pointFormat.code);
                    }

                    registry.add(pointWriter);

                    if (serverNameStr != null) {
                        BufferWriter serverNamesWriter = new BufferWriter();
                        // Names of 32762 characters or more are refused, which keeps length + 5
                        // below the short range.
                        if (serverNameStr.length() >= 32762) {
                            RequestHandler2.failIllegalArgument("Server name length limit exceeded: at most 32762 characters allowed");
                            return null;
                        }
                        // Writes type 0, then the lengths name + 5 and name + 3, entry type byte 0
                        // and the name length; for "a.com" that is 0, 10, 8, 0, 5.
                        serverNamesWriter.writeShort((short) 0);

                        serverNamesWriter.writeShort((short) (serverNameStr.length() + 5));

                        serverNamesWriter.writeShort((short) (serverNameStr.length() + 3));

                        serverNamesWriter.writeByte((byte) 0);

                        serverNamesWriter.writeShort((short) serverNameStr.length());

                        ContinuationHelpers.writeText(serverNamesWriter, serverNameStr);

                        registry.add(serverNamesWriter);
                    }

                    int complexSize = registry.size();
                    int extensionsLength = 0;
                    int i = 0;

                    while (i < complexSize) {
                        Object complexSlot = registry.get(i);
                        i++;
                        // Writer sizes are summed as ints, and the total is written as a short
                        // before the extensions themselves.
                        long value = ((BufferWriter) complexSlot).size;
                        extensionsLength += (int) value;
                    }

                    outputBuffer.writeShort((short) extensionsLength);
                    Iterator<Object> iterator3 = registry.iterator();
                    iterator3.getClass();

                    while (iterator3.hasNext()) {
                        Object complexSlot = iterator3.next();
                        complexSlot.getClass();

                        outputBuffer.writePacket((BinaryInput) complexSlot);
                    }

                    return unit;
                }
                case 9 -> {
                    ResourceOwner resourceOwner = (ResourceOwner) callback;
                    Throwable cause = (Throwable) it;
                    resourceOwner.resource.close();
                    return unit;
                }
                default -> {
                    ChannelOwner thisObj = (ChannelOwner) callback;
                    Throwable obj = (Throwable) it;
                    // A null throwable fails here with NullPointerException before the blocking
                    // action runs.
                    obj.getClass();
                    Action action = new Action(thisObj, null, 3);
                    ContinuationHelpers.runBlocking(action);
                    return unit;
                }
            }
        } catch (Throwable thrown) {
            // Every throwable, checked or not, leaves apply as it was thrown; sneakyThrow always
            // throws, so its return value is never used.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as NoSuchAlgorithmException) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
