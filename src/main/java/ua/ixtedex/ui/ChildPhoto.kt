/*
 * Turns a picked image into a compact Base64 string and back. The image is decoded, downscaled
 * during decoding on API 28 and later, and cropped to a centred square. It is then scaled to 256
 * by 256, JPEG-encoded and Base64-encoded on one line. decodeChildPhoto reverses only the last two
 * steps.
 */
package ua.ixtedex.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream

/** Сторона квадратного фото (після центрального кадру), до якої воно стискається. */
private const val PHOTO_PX = 256

/** Якість JPEG-кодування. */
private const val JPEG_QUALITY = 80

/**
 * Перетворює обране фото на рядок: квадратний центральний кадр, зменшений і закодований
 * як JPEG у Base64.
 */
fun encodeChildPhoto(context: Context, uri: Uri): String {
    val source = decode(context, uri)
    // For example, a 600 by 400 image gives side 400, so the crop starts at x 100, y 0.
    val side = minOf(source.width, source.height)
    val square = Bitmap.createBitmap(
        source,
        (source.width - side) / 2,
        (source.height - side) / 2,
        side,
        side,
    )
    // Filtered scaling means every stored photo is 256 by 256, whatever the source size.
    val scaled = Bitmap.createScaledBitmap(square, PHOTO_PX, PHOTO_PX, true)
    val out = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
    // NO_WRAP leaves no line breaks in the string, and decodeChildPhoto decodes with the same
    // flag.
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

/** Декодує збережений рядок назад у зображення. */
fun decodeChildPhoto(photo: String): ImageBitmap {
    val bytes = Base64.decode(photo, Base64.NO_WRAP)
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size).asImageBitmap()
}

@Suppress("DEPRECATION") // BitmapFactory лишається для API, де ImageDecoder ще немає
private fun decode(context: Context, uri: Uri): Bitmap =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        ImageDecoder.decodeBitmap(
            ImageDecoder.createSource(context.contentResolver, uri),
            ::scaleOnDecode,
        )
    } else {
        context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
    }

/**
 * Зменшує зображення вже під час декодування так, щоб коротший бік був не більше 512 пікселів,
 * і декодує у програмний буфер.
 */
private fun scaleOnDecode(
    decoder: ImageDecoder,
    info: ImageDecoder.ImageInfo,
    @Suppress("UNUSED_PARAMETER") source: ImageDecoder.Source,
) {
    val side = 512f
    // For example, a 1024 by 2048 image gives scale 0.5 and a 512 by 1024 target. An image whose
    // shorter side is already 512 or less keeps its size.
    val scale = side / minOf(info.size.width, info.size.height)
    if (scale < 1f) {
        decoder.setTargetSize(
            (info.size.width * scale).toInt(),
            (info.size.height * scale).toInt(),
        )
    }
    // The software allocator keeps pixels in ordinary memory rather than a hardware buffer, so the
    // crop and scale work on a regular bitmap.
    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
}
