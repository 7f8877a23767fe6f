/*
 * Downloads one image on a background thread from the URL given as the first task parameter and
 * wraps it in an ImageDetails. If the URL path contains the lowercased SVG type name, the body is
 * parsed as SVG and rendered to a PictureDrawable. Otherwise it is decoded as a Bitmap. An invalid
 * URL or any exception during fetch or decode yields an ImageDetails whose type and drawable are
 * both null.
 */
package com.payu.assetprovider.task

import android.graphics.BitmapFactory
import android.graphics.drawable.PictureDrawable
import android.os.AsyncTask
import android.util.Log
import android.webkit.URLUtil
import com.caverock.androidsvg.SVG
import com.payu.assetprovider.enums.DrawableType
import com.payu.assetprovider.enums.ImageType
import com.payu.assetprovider.model.ImageDetails
import java.net.HttpURLConnection
import java.net.URL

class ImageFetchTask : AsyncTask<String, Void, ImageDetails>() {

    override fun doInBackground(vararg params: String?): ImageDetails {
        var urlConnection: HttpURLConnection? = null
        if (params.isNotEmpty() && URLUtil.isValidUrl(params[0].toString())) {
            val url: URL = URL(params[0])
            try {
                urlConnection = (url.openConnection() as HttpURLConnection)
                urlConnection.connect()
                // The format is chosen from the URL path alone, not from the response headers, so
                // a PNG served from a path containing "svg" would go to the SVG parser.
                return if (url.path.contains(ImageType.SVG.name.lowercase()))
                    ImageDetails(
                        drawableType = DrawableType.PictureDrawable,
                        drawable = PictureDrawable(
                            SVG.getFromInputStream(
                                urlConnection.inputStream
                            ).renderToPicture()
                        )
                    )
                else
                    ImageDetails(
                        drawableType = DrawableType.Bitmap,
                        drawable = BitmapFactory.decodeStream(
                            urlConnection.inputStream
                        )
                    )
            } catch (exception: Exception) {
                Log.d(
                    this::class.java.simpleName,
                    "Exception while Fetching Image : ${exception.message}"
                )
            } finally {
                // The finally block also runs after the return inside try, so the connection is
                // released only once the stream has been decoded.
                urlConnection?.disconnect()
            }
        } else {
            Log.d(this::class.java.simpleName, "Exception invalid url  ")
        }
        // Reached after a caught exception or an invalid URL, so callers get empty details rather
        // than an exception.
        return ImageDetails(drawableType = null, drawable = null)
    }
}
