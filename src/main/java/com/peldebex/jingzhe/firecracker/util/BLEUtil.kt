/*
 * Builds a radio frame of preamble, address, payload and CRC-16, reverses each byte's bits, and
 * XORs the result with the data whitening of BLE channel 37, taken at the frame's place in the
 * advertising PDU. get_rf_payload calls crc16 on address and payload, then whitening for
 * DATA_OFFSET plus the frame length, and uses only the bytes from DATA_OFFSET on. No state is kept
 * between calls.
 */
package com.peldebex.jingzhe.firecracker.util

/**
 * Turns a packet for a 2.4 GHz radio of the nRF24/XN297 kind, listening on 2402 MHz (BLE
 * advertising channel 37), into BLE manufacturer data that carries it on air.
 */
object BLEUtil {
    private val PREAMBLE = byteArrayOf(0x71, 0x0F, 0x55)
    private const val CHANNEL = 37
    // PDU byte of the manufacturer data's company id in a legacy connectable advertisement:
    // 2-byte header, 6-byte AdvA, 3-byte Flags, then length and type.
    private const val DATA_OFFSET = 13

    /**
     * Fills output[0 until addressLength + payloadLength + 5] with preamble, address, payload and
     * CRC-16, each byte bit-reversed (BLE sends the least significant bit first), and unless raw,
     * XORed with channel 37's whitening so that the controller's whitening cancels it.
     */
    @JvmStatic
    fun get_rf_payload(address: ByteArray, addressLength: Int, payload: ByteArray, payloadLength: Int, output: ByteArray, raw: Boolean) {
        // copyOf pads each part with zeros or cuts it to its length. The output needs
        // addressLength + payloadLength + 5 bytes, for example 26 for a 5-byte address and a
        // 16-byte payload.
        val body = address.copyOf(addressLength) + payload.copyOf(payloadLength)
        val crc = crc16(body)
        val frame = PREAMBLE + body + byteArrayOf((crc shr 8).toByte(), crc.toByte())
        val whitening = whitening(DATA_OFFSET + frame.size)
        for (i in frame.indices) {
            // Integer.reverse puts the byte's reversed bits in the top 8 bits, and ushr 24 brings
            // them back down, so 0x01 gives 0x80.
            val reversed = Integer.reverse(frame[i].toInt() and 0xFF) ushr 24
            output[i] = (if (raw) reversed else reversed xor whitening[DATA_OFFSET + i]).toByte()
        }
    }

    /** CRC-16/CCITT: polynomial 0x1021, initial value 0xFFFF, no reflection, no final XOR. */
    private fun crc16(data: ByteArray): Int {
        var crc = 0xFFFF
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) {
                crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
            }
            // The shifts can carry past bit 15, so the value is cut back to 16 bits after each
            // byte.
            crc = crc and 0xFFFF
        }
        return crc
    }

    /**
     * The data-whitening bytes of CHANNEL from PDU byte 0 (Bluetooth Core, Vol 6, Part B, 3.2):
     * a 7-bit LFSR x^7 + x^4 + 1, position 0 set to 1 and positions 1 to 6 to the channel index,
     * most significant bit first; each byte's bits in the order sent, least significant first.
     */
    private fun whitening(length: Int): IntArray {
        var lfsr = 1
        // Channel 37 is 100101 in binary, so positions 1, 4 and 6 are set along with position 0,
        // and the register starts at 0x53.
        for (i in 1..6) lfsr = lfsr or (((CHANNEL shr (6 - i)) and 1) shl i)
        return IntArray(length) {
            var b = 0
            for (bit in 0 until 8) {
                val out = (lfsr shr 6) and 1
                b = b or (out shl bit)
                lfsr = ((lfsr shl 1) and 0x7F) or out
                if (out == 1) lfsr = lfsr xor 0x10
            }
            b
        }
    }
}
