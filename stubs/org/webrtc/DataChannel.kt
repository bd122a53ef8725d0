/*
 * Stand-in for org.webrtc.DataChannel (see PeerConnectionFactory). Two ends with the same label are
 * joined; what one sends, text or binary, the other receives in order on its own thread;
 * bufferedAmount() is what was sent and not yet delivered; closing one end closes the other.
 */
package org.webrtc

import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class DataChannel internal constructor(private val label: String, private val connection: PeerConnection) {
    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    class Init {
        @JvmField
        var negotiated = false
        @JvmField
        var id = -1
    }

    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)

        fun onStateChange()

        fun onMessage(buffer: Buffer)
    }

    @Volatile
    private var state = State.CONNECTING
    @Volatile
    private var observer: Observer? = null
    @Volatile
    private var remote: DataChannel? = null
    private val buffered = AtomicLong()
    private val thread: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "webrtc-dc-$label").apply { isDaemon = true }
    }

    internal fun deliver(task: () -> Unit) {
        if (!thread.isShutdown) thread.execute(task)
    }

    fun label() = label

    /**
     * The end is joined once it can hear that it opened.
     */
    fun registerObserver(observer: Observer) {
        this.observer = observer
        // Here registering an observer pairs this end with a waiting one of the same label and
        // opens both; the real library only attaches the observer.
        if (state == State.CONNECTING) join(this)
    }

    fun state() = state

    fun bufferedAmount() = buffered.get()

    fun send(buffer: Buffer): Boolean {
        val other = remote
        if (state != State.OPEN || other == null) return false
        val data = ByteArray(buffer.data.remaining())
        buffer.data.duplicate().get(data)
        buffered.addAndGet(data.size.toLong())
        other.deliver {
            other.observer?.onMessage(Buffer(ByteBuffer.wrap(data), buffer.binary))
            val previous = buffered.getAndAdd(-data.size.toLong())
            deliver { observer?.onBufferedAmountChange(previous) }
        }
        return true
    }

    fun close() {
        val other = remote
        synchronized(waiting) { waiting.remove(label, this) }
        closeEnd()
        other?.closeEnd()
    }

    private fun closeEnd() {
        if (state == State.CLOSED) return
        state = State.CLOSED
        deliver {
            observer?.onStateChange()
            // Open and close here also report ICE CONNECTED and CLOSED to the connection's
            // observer; in the real library, data channel state does not drive ICE state.
            connection.observer.onIceConnectionChange(PeerConnection.IceConnectionState.CLOSED)
            thread.shutdown()
        }
    }

    private fun open(other: DataChannel) {
        remote = other
        state = State.OPEN
        deliver {
            connection.observer.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED)
            observer?.onStateChange()
        }
    }

    internal companion object {
        private val waiting = HashMap<String, DataChannel>()

        fun join(channel: DataChannel) {
            val other = synchronized(waiting) {
                val end = waiting[channel.label]
                if (end == null || end.connection === channel.connection) {
                    waiting[channel.label] = channel
                    return
                }
                waiting.remove(channel.label)!!
            }
            other.open(channel)
            channel.open(other)
        }
    }
}
