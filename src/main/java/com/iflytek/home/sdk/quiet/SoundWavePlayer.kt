/*
 * Encodes a string into a sound wave with QuietEncoder and plays it in a loop through a streaming
 * AudioTrack. prepare() encodes on a worker thread into an okio Pipe, then calls the listener.
 * play() takes audio focus and starts the track; on another thread it drains the pipe into
 * cacheByteArray and writes it repeatedly with pauses until stop() clears isPlaying or focus is
 * lost for good. Because the samples are cached, play() can be called again after the pipe is used
 * up, and destroy() releases the track.
 */
package com.iflytek.home.sdk.quiet

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.util.Log
import cn.iflyos.open.library.EncoderConfig
import cn.iflyos.open.library.QuietEncoder
import okio.Okio
import okio.Pipe
import kotlin.experimental.and

class SoundWavePlayer(private val context: Context) {

    interface PrepareListener {
        fun onPrepared(player: SoundWavePlayer)
    }

    companion object {
        private const val TAG = "SoundWavePlayer"
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL = AudioFormat.CHANNEL_OUT_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        /**
         * The track is built with this smallest size for 16 kHz mono 16-bit, so write() in play()
         * waits while the track drains, which paces the loop.
         */
        private val MIN_BUFFER_SIZE =
            AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        /**
         * This is 262144 bytes, the pipe's cap: writes on the prepare thread wait while that much
         * is unread. The emit buffer is an eighth of it, 32768 bytes.
         */
        private const val MAX_BUFFER_SIZE = 1024L * 256L
    }

    /**
     * Set true by play() and false by stop() or destroy(); the playback loop checks it before
     * every write.
     */
    var isPlaying: Boolean = false
        private set

    private var pipe: Pipe? = null
    /**
     * Holds the whole encoded wave once play() has drained the pipe; while it is empty, play()
     * needs a pipe.
     */
    private var cacheByteArray: ByteArray = byteArrayOf()
    private val track: AudioTrack

    /**
     * Only a permanent loss stops playback; transient losses and ducking leave the loop running.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener {
        when (it) {
            AudioManager.AUDIOFOCUS_GAIN -> {}
            AudioManager.AUDIOFOCUS_LOSS -> {
                stop()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {}
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {}
        }
    }
    /**
     * Built only on API 26 and later, where the same request object is passed both to request and
     * to abandon focus.
     */
    private val audioFocusRequest: AudioFocusRequest? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes = AudioAttributes.Builder().apply {
                setLegacyStreamType(AudioManager.STREAM_MUSIC)
            }.build()
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).apply {
                setAudioAttributes(audioAttributes)
                setOnAudioFocusChangeListener(focusListener)
            }.build()
    } else null

    init {
        // Below API 23 the deprecated stream-type constructor is used; otherwise the Builder sets
        // the same rate, encoding, mask and buffer.
        track = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            @Suppress("DEPRECATION")
            AudioTrack(
                AudioManager.STREAM_MUSIC,
                SAMPLE_RATE,
                CHANNEL,
                ENCODING,
                MIN_BUFFER_SIZE,
                AudioTrack.MODE_STREAM
            )
        } else {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().apply {
                    setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                }.build())
                .setAudioFormat(AudioFormat.Builder().apply {
                    setSampleRate(SAMPLE_RATE)
                    setEncoding(ENCODING)
                    setChannelMask(CHANNEL)
                }.build())
                .setBufferSizeInBytes(MIN_BUFFER_SIZE)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        }
    }

    fun prepare(data: String, listener: PrepareListener) {
        val config = EncoderConfig(context, "audible")
        val encoder =
            QuietEncoder(config, SAMPLE_RATE)
        Thread {
            try {
                // The pipe is assigned on this worker thread, so a play() that runs before this
                // line finds it null and, with an empty cache, throws.
                val blockingSink = Pipe(MAX_BUFFER_SIZE)
                pipe = blockingSink
                encoder.send(data.toByteArray())
                val sink = Okio.buffer(blockingSink.sink())
                val buffer = ByteArray(MAX_BUFFER_SIZE.toInt() / 8)
                // emit() fills the buffer and returns a byte count; the loop stops at the first
                // count of zero or less, and closing the sink then ends the stream that play()
                // reads.
                var len = encoder.emit(buffer)
                while (len > 0) {
                    sink.write(buffer, 0, len)
                    len = encoder.emit(buffer)
                }
                sink.close()
                encoder.destroy()
            } catch (e: Exception) {
                e.printStackTrace()
                // Ends the pipe, so play() reads what was written instead of waiting for more.
                pipe?.sink()?.close()
                encoder.destroy()
            }
            // Runs on the worker thread after success and after failure alike.
            listener.onPrepared(this)
        }.start()
    }

    fun play() {
        // Play needs either an unread pipe or cached samples from an earlier play.
        if (pipe == null && cacheByteArray.isEmpty()) {
            throw IllegalStateException("Player not prepared!")
        }
        val result = requestFocus()
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.w(TAG, "Request audio focus failed")
            return
        }
        Log.d(TAG, "SoundWavePlayer start playing")
        track.play()
        isPlaying = true
        Thread {
            try {
                if (track.state != AudioTrack.STATE_INITIALIZED) {
                    Log.e(TAG, "AudioTrack has not initialized!")
                    return@Thread
                }
                // readByteArray() waits until prepare closes the sink. The pipe is then cleared so
                // later calls replay the cache, and an empty result keeps the older cache.
                pipe?.let { Okio.buffer(it.source()).readByteArray() }?.apply {
                    pipe = null
                    if (this.isNotEmpty()) {
                        cacheByteArray = this
                    }
                }
                if (cacheByteArray.isNotEmpty()) {
                    // The rounds sleep 300, 150, 150 and 500 ms, then repeat: for i = 5, 5 % 4 = 1
                    // gives 150 ms.
                    val pauses = arrayOf(300L, 150L, 150L, 500L)
                    var i = 0
                    // Ends once stop() clears isPlaying or stops the track.
                    while (isPlaying && track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                        track.write(cacheByteArray, 0, cacheByteArray.size)
                        Thread.sleep(pauses[i % pauses.size])
                        i++
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    private fun mix(lhs: ByteArray, rhs: ByteArray): ByteArray {
        val max = if (lhs.size > rhs.size) lhs else rhs
        val min = if (lhs.size < rhs.size) lhs else rhs
        val result = ByteArray(max.size)
        for (i in result.indices) {
            result[i] = if (i < min.size) {
                (max[i] and min[i])
            } else {
                max[i]
            }
        }
        return result
    }

    fun stop() {
        val result = abandonFocus()
        // A failed abandon is only logged; playback still stops.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.w(TAG, "Abandon audio focus failed")
        }
        Log.d(TAG, "SoundWavePlayer stop playing")
        isPlaying = false
        track.stop()
        // Drops samples still queued, so the next play() starts from the wave's beginning.
        track.flush()
    }

    fun destroy() {
        abandonFocus()
        isPlaying = false
        track.release()
    }

    private fun requestFocus(): Int {
        // With no manager the result is FAILED, so play() returns without playing and stop() only
        // logs.
        val manager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (null == manager) {
            return AudioManager.AUDIOFOCUS_REQUEST_FAILED
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let { manager.requestAudioFocus(it) }
                ?: AudioManager.AUDIOFOCUS_REQUEST_FAILED
        } else {
            manager.requestAudioFocus(
                focusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }
    }

    private fun abandonFocus(): Int {
        val manager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (null == manager) {
            return AudioManager.AUDIOFOCUS_REQUEST_FAILED
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let { manager.abandonAudioFocusRequest(it) }
                ?: AudioManager.AUDIOFOCUS_REQUEST_FAILED
        } else {
            manager.abandonAudioFocus(focusListener)
        }
    }
}
