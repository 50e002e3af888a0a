// Stand-in: media made by the stand-in server (stubs/). Replaces the backend's audio files and
// cover images: a short WAV tone per song and a small solid PNG per cover, both made in memory.
package ir.velravan.stub

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.PI
import kotlin.math.sin

object StubMedia {
    private const val SAMPLE_RATE = 8000

    /** 16-bit mono PCM WAV: a tone whose pitch follows the id, [seconds] long. */
    fun wav(id: String, seconds: Int): ByteArray {
        val samples = SAMPLE_RATE * seconds.coerceAtLeast(1)
        val frequency = 220.0 + (id.hashCode().toLong() and 0xff) * 2
        val dataSize = samples * 2
        val out = ByteArrayOutputStream(44 + dataSize)
        fun le32(v: Int) { out.write(v and 0xff); out.write(v shr 8 and 0xff); out.write(v shr 16 and 0xff); out.write(v shr 24 and 0xff) }
        fun le16(v: Int) { out.write(v and 0xff); out.write(v shr 8 and 0xff) }
        out.write("RIFF".toByteArray()); le32(36 + dataSize); out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray()); le32(16); le16(1); le16(1); le32(SAMPLE_RATE); le32(SAMPLE_RATE * 2); le16(2); le16(16)
        out.write("data".toByteArray()); le32(dataSize)
        for (i in 0 until samples) le16((sin(2 * PI * frequency * i / SAMPLE_RATE) * 6000).toInt())
        return out.toByteArray()
    }

    /** A 64x64 PNG in one colour taken from the id. */
    fun png(id: String): ByteArray {
        val size = 64
        val hash = id.hashCode()
        val rgb = byteArrayOf((hash shr 16 or 0x40).toByte(), (hash shr 8 or 0x20).toByte(), (hash or 0x60).toByte())
        val raw = ByteArrayOutputStream()
        repeat(size) { raw.write(0); repeat(size) { raw.write(rgb) } }
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val compressed = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (!deflater.finished()) compressed.write(buffer, 0, deflater.deflate(buffer))
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val d = DataOutputStream(out)
            d.writeInt(data.size)
            val typed = type.toByteArray() + data
            d.write(typed)
            d.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        val header = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(size); writeInt(size); write(byteArrayOf(8, 2, 0, 0, 0)) } }
        chunk("IHDR", header.toByteArray())
        chunk("IDAT", compressed.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
