package com.welvelin.pushwize.client.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.TypedValue
import java.io.IOException

/**
 * Utility class to download push image to be used in big picture notification style.
 */
object PushwizeImageUtil {

    /**
     * The size for big picture image in expanded notification.
     */
    private const val BIG_PICTURE_IMAGE_SIZE = 450f

    /**
     * Downloads the image from the url and resize it to fit the large image view.
     * @param context The context to get Resources.
     * @param imageUrl The url to download the image.
     * @return The image converted into Bitmap object.
     */
    @JvmStatic
    fun getBigPictureBitmapFromUrl(context: Context, imageUrl: String): Bitmap? {
        return try {
            PushwizeIOUtil.getInputStream(imageUrl).use { inputStream ->
                val imageBytes = PushwizeIOUtil.getBytesFromStream(inputStream)
                val options = getOptionsForBitmap(context, imageBytes, BIG_PICTURE_IMAGE_SIZE)
                // Returns null when the bytes are not a decodable image; only IOException is
                // caught.
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, options)
            }
        } catch (e: IOException) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.e("Pushwize", "Failed to download and process image for notification", e)
            }
            null
        }
    }

    /**
     * Calculates the size options for Bitmap decoder by source image size and target image size.
     * @param context The context to get Resources.
     * @param input The bytes of source image.
     * @param size The target size for the image.
     * @return The options includes sampling rate for bitmap decoder.
     */
    private fun getOptionsForBitmap(context: Context, input: ByteArray, size: Float): BitmapFactory.Options {
        // First decode with inJustDecodeBounds = true to check dimensions
        val options = BitmapFactory.Options().apply {
            // With inJustDecodeBounds only outWidth and outHeight are filled in, and no pixels are
            // allocated.
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeByteArray(input, 0, input.size, options)
        // Raw height and width of image
        val height = options.outHeight
        // Both dimensions are -1 when decoding fails, so the loop below keeps inSampleSize at 1.
        val width = options.outWidth
        // Convert size to px
        val pxSize: Int = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            size,
            context.resources.displayMetrics
        ).toInt()
        var inSampleSize = 1
        // Calculate the sample size to scale down the bitmap to be matched with target size.
        // Note that the sample size is kept a power of 2.
        while (width.div(inSampleSize).div(2) >= pxSize && height.div(inSampleSize).div(2) >= pxSize) {
            inSampleSize *= 2
        }
        // A fresh Options is returned so inJustDecodeBounds is false and the second decode
        // produces pixels.
        return BitmapFactory.Options().apply {
            this.inSampleSize = inSampleSize
        }
    }
}
