/*
 * Checks IconShape.forSize(48).scaleFor. A drawable that fills the whole square must shrink so its
 * corners fit inside the icon's circle, while an oval drawable keeps a scale of 1.
 */
package dralalio.launcher.icon

import android.app.Application
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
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
class IconShapeTest {

    @Test
    fun squareIconsShrinkIntoTheCircleAndRoundOnesStay() {
        val shape = IconShape.forSize(48)

        // A full square reaches the corners, ~1.41 times the radius away.
        val square = shape.scaleFor(ColorDrawable(Color.RED))
        // The exact fit is 1/√2, about 0.707; the range leaves room for rounding at 48 px.
        assertTrue("square scale $square", square in 0.69f..0.73f)

        val round = ShapeDrawable(OvalShape()).apply { paint.color = Color.BLUE }
        // An oval already lies inside the circle, so it needs no shrinking; the tolerance is 0.01.
        assertEquals(1f, shape.scaleFor(round), 0.01f)
    }
}
