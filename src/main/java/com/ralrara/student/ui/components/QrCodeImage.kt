/*
 * Draws a text link, such as a upi:// payment URI, as a scannable QR code. The code is encoded
 * with ZXing into a BitMatrix, copied pixel by pixel into an Android Bitmap of black and white
 * pixels, and shown as an Image on a white square. The bitmap is rebuilt only when the link
 * changes, because it is remembered per uri.
 */
package com.ralrara.student.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

// Side of the generated bitmap in pixels; the Image scales it down to its on-screen size.
private const val QR_BITMAP_SIZE = 512

/**
 * The white background keeps the code readable by scanners on the app's dark theme.
 */
@Composable
fun QrCodeImage(uri: String) {
    val bitmap = remember(uri) { encodeQrBitmap(uri, QR_BITMAP_SIZE) }
    Box(
        modifier = Modifier
            .background(Color.White)
            .padding(8.dp),
    ) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "Payment QR code",
            modifier = Modifier.size(200.dp),
        )
    }
}

// Encodes the text as a QR code of size × size pixels: black where the matrix is set, white
// elsewhere.
private fun encodeQrBitmap(text: String, size: Int): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    val width = matrix.width
    val height = matrix.height
    val pixels = IntArray(width * height)
    for (y in 0 until height) {
        val offset = y * width
        for (x in 0 until width) {
            pixels[offset + x] = if (matrix.get(x, y)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
        }
    }
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    return bitmap
}
