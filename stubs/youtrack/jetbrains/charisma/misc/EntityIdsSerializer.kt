// Stand-in for the YouTrack tracker: compact streams of entity local ids (manual orders).
package jetbrains.charisma.misc

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** Each id is written as its byte count (1..8) followed by that many bytes, most significant first. */
object EntityIdsSerializer {
    /** Writes [id] to [out], using [buf] (9 bytes) as scratch. */
    @JvmStatic
    @Throws(IOException::class)
    fun serializeId(id: Long, out: OutputStream, buf: ByteArray) {
        var n = 1
        while (n < 8 && id ushr (8 * n) != 0L) n++
        buf[0] = n.toByte()
        for (i in 0 until n) buf[n - i] = (id ushr (8 * i)).toByte()
        out.write(buf, 0, n + 1)
    }

    /** The next id of the stream, -1 at its end. */
    @JvmStatic
    @Throws(IOException::class)
    fun deserializeId(input: InputStream): Long {
        val n = input.read()
        if (n < 0) return -1
        var id = 0L
        repeat(n) {
            val b = input.read()
            if (b < 0) throw IOException("Truncated id")
            id = (id shl 8) or b.toLong()
        }
        return id
    }
}
