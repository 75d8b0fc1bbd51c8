/*
 * Draws an ArtworkGradientDrawable with a white icon, red and blue end colors and 0.5 into a
 * 100×100 bitmap and samples four pixels: two inside the icon and the two opposite corners. The
 * corner checks allow a margin of 15 from the pure colors (over 240 and under 16), so slight
 * blending near the corners still passes.
 */
package dralalio.launcher.sesame

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArtworkGradientDrawableTest {

    @Test
    fun drawsGradientFromVibrantToMutedWithIconInTheMiddle() {
        val drawable = ArtworkGradientDrawable(ColorDrawable(Color.WHITE), Color.RED, Color.BLUE, 0.5f)
        drawable.setBounds(0, 0, 100, 100)
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)

        drawable.draw(Canvas(bitmap))

        // The icon takes the middle half; the corners show the two ends of the gradient.
        assertEquals(Color.WHITE, bitmap.getPixel(50, 50))
        // For these bounds the middle half spans 25 to 75 on each axis, so (26, 26) is just inside
        // the icon.
        assertEquals(Color.WHITE, bitmap.getPixel(26, 26))
        val topLeft = bitmap.getPixel(0, 0)
        val bottomRight = bitmap.getPixel(99, 99)
        assertTrue(Color.red(topLeft) > 240 && Color.blue(topLeft) < 16)
        assertTrue(Color.blue(bottomRight) > 240 && Color.red(bottomRight) < 16)
    }
}
