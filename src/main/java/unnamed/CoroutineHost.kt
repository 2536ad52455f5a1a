package unnamed

/**
 * A byte channel read from on the app's own frames (BufferedReadChannel implements it).
 * CoroutineContinuation is the frame of [resume]: read exactly count bytes into a new array.
 */
interface CoroutineHost {
    companion object {
        /**
         * Reads count bytes from host into a new array and returns it, or COROUTINE_SUSPENDED while
         * waiting for them; the suspended frame re-enters here with its sign bit set and count 0 (the
         * array is kept in the frame). A channel that ends first raises EOFException.
         */
        @JvmStatic
        fun resume(host: CoroutineHost, count: Int, frame: AbstractChildJob): Any? {
            if (frame is CoroutineContinuation && frame.state < 0) {
                frame.state = frame.state and Int.MAX_VALUE
                val outcome = frame.value
                if (outcome is Failure) throw outcome.exception
                return outcome
            }
            val readFrame = CoroutineContinuation(host, frame)
            val buffer = ByteArray(count)
            readFrame.buffer = buffer
            return TranslationRouteUtils.runOnFrame(readFrame) {
                TranslationRouteUtils.readFully(host as BufferedReadChannel, buffer, count)
                buffer
            }
        }
    }
}
