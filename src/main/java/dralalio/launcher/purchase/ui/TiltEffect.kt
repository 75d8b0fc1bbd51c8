/*
 * Rotates a view in 3D from two summed sources: angles accumulated from the game rotation vector
 * sensor, and offsets from touch drags on the container. applyRotation combines them, clamps each
 * axis to ±π/4 and maps it through a sine to degrees. When a drag ends, or sensor motion stays
 * below a speed threshold past a hysteresis deadline, releaseSprings zeroes every angle and lets
 * the two springs carry the view back to level. start() must run before touches arrive, because it
 * obtains the VelocityTracker the touch listener uses. stop() recycles that tracker.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup

import dralalio.launcher.util.FavoritesLayoutMetrics

import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Tilts [view] following the device rotation and drags on [container], springing back when released.
 */
class TiltEffect(private val context: Context, private val view: View, private val container:
ViewGroup) : SensorEventListener, DynamicAnimation.OnAnimationEndListener {

	private val sensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

	private val rotationSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)

	private val rotationMatrix = FloatArray(9)
	private val angleChange = FloatArray(3)
	private val previousMatrix = FloatArray(9)

	private var lastTimestamp = 0L
	/**
	 * A value of -1 means no release is pending; otherwise it holds the sensor timestamp after
	 * which slow motion releases the springs.
	 */
	private var nextUpdateTime = -1L

	private var listening = false
	/**
	 * Set while the springs settle, so onSensorChanged ignores readings until both springs have
	 * ended.
	 */
	private var idle = false

	/**
	 * Cleared during a drag so that slow sensor readings cannot release the springs under the
	 * finger.
	 */
	private var tiltEnabled = true

	private var pitchOffset = 0.0f
	private var gyroPitch = 0.0f

	private var yawOffset = 0.0f
	private var gyroYaw = 0.0f

	private lateinit var velocityTracker: VelocityTracker

	private val pitchSpring: SpringAnimation
	private val yawSpring: SpringAnimation
	private var maxFlingVelocity = 0.0f

	init {
		val spring = SpringForce(0.0f)
		spring.dampingRatio = 0.5f
		spring.stiffness = 200.0f

		// These bounds are wider than applyRotation's largest output: sin(π/4 × 2) × 0.1 × 180 =
		// 18 degrees.
		pitchSpring = SpringAnimation(view, DynamicAnimation.ROTATION_X).setSpring(spring).addEndListener(this).setMinValue(-25.0f).setMaxValue(25.0f)

		yawSpring = SpringAnimation(view, DynamicAnimation.ROTATION_Y).setSpring(spring).addEndListener(this).setMinValue(-25.0f).setMaxValue(25.0f)

		var downX = 0.0f
		var downY = 0.0f

		var startPitch = 0.0f
		var startYaw = 0.0f

		val density = FavoritesLayoutMetrics.density

		maxFlingVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity.toFloat()

		container.setOnTouchListener(object: View.OnTouchListener {
			override fun onTouch(v: View?, event: MotionEvent): Boolean {
				velocityTracker.addMovement(event)
				when (event.action) {
					MotionEvent.ACTION_DOWN -> {
						downX = event.x
						downY = event.y

						startPitch = pitchOffset
						startYaw = yawOffset

						pitchSpring.cancel()
						yawSpring.cancel()
						tiltEnabled = false
						return true
					}
					MotionEvent.ACTION_MOVE -> {
						// Horizontal movement drives yaw with an inverted sign. Example: a 400 px
						// drag right at density 2 gives -400 × 0.0025 / 2 = -0.5 rad, which shows
						// as sin(-1) × 18 ≈ -15.1 degrees.
						val yawD = -(event.x - downX) * OFFSET_MULTIPLIER
						val pitchD = (event.y - downY) * OFFSET_MULTIPLIER

						pitchOffset = startPitch + pitchD / density
						yawOffset = startYaw + yawD / density
						applyRotation()
						return true
					}
					MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
						// Velocity is in px per second, capped at the fling maximum. For example,
						// 1000 px/s becomes a yaw start velocity of -12.5.
						velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity)
						releaseSprings(
							(-velocityTracker.xVelocity * OFFSET_MULTIPLIER * 5.0f),
							(velocityTracker.yVelocity * OFFSET_MULTIPLIER * 5.0f)
						)
						tiltEnabled = true
					}
				}
				return true
			}
		})
	}

	override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) { }

	override fun onSensorChanged(event: SensorEvent?) {
		if (idle || event == null)
			return
		if (event.sensor.type == Sensor.TYPE_GAME_ROTATION_VECTOR) {
			SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
			// The result holds the change about the z, x and y axes at indices 0, 1 and 2,
			// relative to the previous matrix.
			SensorManager.getAngleChange(angleChange, rotationMatrix, previousMatrix)

			// Copying the matrix makes the next event measure only its own change.
			rotationMatrix.copyInto(previousMatrix)

			// This is angular speed in radians per nanosecond, because sensor timestamps are in
			// nanoseconds.
			val speed = Math.hypot(angleChange[1].toDouble(), angleChange[2].toDouble()) / abs(event.timestamp - lastTimestamp)

			// The first usable event only records a timestamp, so no speed is computed from an
			// unset time base.
			if (lastTimestamp == 0L) {
				if (angleChange[0] != 0.0f || angleChange[1] != 0.0f) // No useless values at start please
					lastTimestamp = event.timestamp
				return
			}
			val currTime = event.timestamp
			lastTimestamp = currTime

			if (speed < MIN_SPEED) {
				// Resetting nextUpdateTime inside releaseSprings makes this fire once per pause,
				// and never during a drag.
				if (nextUpdateTime != -1L && nextUpdateTime < currTime && tiltEnabled) {
					releaseSprings(0.0f, 0.0f)
				}
				return
			}
			nextUpdateTime = currTime + OFFSET_HYSTERESIS

			gyroPitch -= angleChange[1]
			gyroYaw -= angleChange[2]

			applyRotation()
		}
	}

	private fun applyRotation() {
		view.rotationX = (sin(max(-MAX_ROT_ANGLE, min(gyroPitch + pitchOffset, MAX_ROT_ANGLE)) * 2.0) * MULTIPLIER * 180.0).toFloat()
		view.rotationY = (sin(max(-MAX_ROT_ANGLE, min(gyroYaw + yawOffset, MAX_ROT_ANGLE)) * 2.0) * MULTIPLIER * 180.0).toFloat()
	}

	fun stop() {
		if (!listening)
			return
		listening = false
		sensorManager.unregisterListener(this)
		velocityTracker.recycle()
	}

	fun start() {
		if (listening)
			return
		listening = true
		if (rotationSensor != null) {
			// The sampling period is in microseconds: 50000 µs, or 20 Hz.
			sensorManager.registerListener(this, rotationSensor, 1000000 / 20)
		}
		velocityTracker = VelocityTracker.obtain()
	}

	override fun onAnimationEnd(animation: DynamicAnimation<*>?, canceled: Boolean, value: Float, velocity: Float) {
		if (!yawSpring.isRunning && !pitchSpring.isRunning) {
			idle = false
		}
	}

	/**
	 * Resets drag and sensor angles to zero so the springs end at level, then blocks sensor input
	 * until both springs finish.
	 */
	private fun releaseSprings(xV: Float, yV: Float) {
		pitchOffset = 0.0f
		yawOffset = 0.0f

		gyroPitch = 0.0f
		gyroYaw = 0.0f

		previousMatrix.fill(0.0f)
		pitchSpring.setStartVelocity(yV)
		yawSpring.setStartVelocity(xV)
		pitchSpring.start()
		yawSpring.start()
		nextUpdateTime = -1L
		idle = true
	}

	companion object {
		private const val MAX_ROT_ANGLE = (PI / 4.0).toFloat()
		private const val MULTIPLIER = 0.1
		/**
		 * 0.2e-9 rad/ns equals 0.2 rad/s.
		 */
		private const val MIN_SPEED = 0.2e-9
		private const val OFFSET_HYSTERESIS = 100000000L // 0.1s
		private const val OFFSET_MULTIPLIER = 0.0025f
	}
}
