package top.draronor.signage

import io.nayuki.qrcodegen.DataTooLongException
import io.nayuki.qrcodegen.QrCode as Matrix

/** The module matrix of a QR code, made by io.nayuki:qrcodegen. */
class QrCode private constructor(private val matrix: Matrix) {
    /** Modules per side. */
    val size: Int get() = matrix.size

    fun isDark(x: Int, y: Int): Boolean = matrix.getModule(x, y)

    companion object {
        /** Null when the text does not fit in a QR code. */
        fun encode(text: String): QrCode? = try {
            QrCode(Matrix.encodeText(text, Matrix.Ecc.MEDIUM))
        } catch (e: DataTooLongException) {
            null
        }
    }
}
