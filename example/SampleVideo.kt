// A small real MP4 for the media example and its test: an H.264 stream of 16x16 frames, each a key
// frame of one grey level (I_PCM macroblocks), muxed by org.mp4parser. `main(path)` writes one
// (README).
package io.obnotor.example

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import org.mp4parser.muxer.MemoryDataSourceImpl
import org.mp4parser.muxer.Movie
import org.mp4parser.muxer.builder.DefaultMp4Builder
import org.mp4parser.muxer.tracks.h264.H264TrackImpl

fun main(args: Array<String>) {
  println(writeSampleMp4(File(args[0])).absolutePath)
}

/** Writes [frames] frames at [fps] frames a second to [file]: its duration is frames / fps seconds. */
fun writeSampleMp4(file: File, frames: Int = 30, fps: Int = 10): File {
  val stream = ByteArrayOutputStream()
  fun nal(header: Int, bits: Bits) {
    stream.write(byteArrayOf(0, 0, 0, 1))
    stream.write(header)
    var zeros = 0
    for (b in bits.rbsp()) { // emulation prevention
      if (zeros == 2 && (b.toInt() and 0xff) <= 3) stream.write(3).also { zeros = 0 }
      stream.write(b.toInt())
      zeros = if (b.toInt() == 0) zeros + 1 else 0
    }
  }
  // SPS: baseline, level 1, one 16x16 macroblock, picture order from frame order (type 2), no VUI
  nal(0x67, Bits().u(8, 66).u(8, 0xc0).u(8, 10).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(0).ue(0).u(4, 0b1100))
  // PPS: CAVLC, qp 26, deblocking control present
  nal(0x68, Bits().ue(0).ue(0).u(2, 0).ue(0).ue(0).ue(0).u(3, 0).ue(0).ue(0).ue(0).u(3, 0b100))
  for (i in 0 until frames) {
    nal(0x09, Bits().u(3, 0)) // access unit delimiter: one sample per frame
    // IDR slice: I, frame_num 0, idr_pic_id alternating, no deblocking; one I_PCM macroblock
    val slice = Bits().ue(0).ue(7).ue(0).u(4, 0).ue(i % 2).u(2, 0).ue(0).ue(1).ue(25).align()
    repeat(256) { slice.u(8, 16 + i * 200 / frames) }
    repeat(128) { slice.u(8, 128) }
    nal(0x65, slice)
  }
  val track = H264TrackImpl(MemoryDataSourceImpl(stream.toByteArray()), "und", fps.toLong(), 1)
  FileOutputStream(file).use { DefaultMp4Builder().build(Movie(listOf(track))).writeContainer(it.channel) }
  return file
}

/** An RBSP written bit by bit, with exp-Golomb codes. */
class Bits {
  private val out = ByteArrayOutputStream()
  private var current = 0
  private var count = 0

  fun u(n: Int, v: Int) = apply {
    for (i in n - 1 downTo 0) {
      current = current shl 1 or (v shr i and 1)
      if (++count == 8) out.write(current).also { current = 0; count = 0 }
    }
  }

  fun ue(v: Int) = apply { (32 - Integer.numberOfLeadingZeros(v + 1)).let { u(it - 1, 0).u(it, v + 1) } }

  fun align() = apply { while (count != 0) u(1, 0) }

  fun rbsp(): ByteArray = u(1, 1).align().out.toByteArray()
}
