/*
 * Turns accelerometer events into shake notifications. Each event's three axis readings are
 * divided by standard gravity and combined into one vector magnitude, and the callback, if set,
 * fires when that magnitude passes a fixed threshold. Anything thrown inside is handed to
 * ErrorLogger.
 */
package webview.bridge

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import crash.ErrorLogger
import util.ShakeCallback

class ShakeListener : SensorEventListener {
    var callback: ShakeCallback? = null
    override fun onSensorChanged(se: SensorEvent) {
        if (ErrorLogger.isDisabled(this)) return
        try {
            // Read once, so the null check and the call use the same object even if the field is
            // reassigned in between.
            val listener = callback
            if (listener != null) {
                //checking for a shake with force greater than 2.3g
                var x = se.values[0]
                var y = se.values[1]
                var z = se.values[2]
                val f = SensorManager.GRAVITY_EARTH
                var xG = (x / f).toDouble()
                var yG = (y / f).toDouble()
                var zG = (z / f).toDouble()
                // Example: (20, 15, 9.81) m/s² gives about 2.74g and fires onShake; a phone lying
                // still, (0, 0, 9.81), gives about 1g and does not.
                val shakeForce = Math.sqrt(xG * xG + yG * yG + zG * zG)
                if (shakeForce > 2.3) {
                    listener.onShake()
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.logError(this, e)
        }
    }

    override fun onAccuracyChanged(sb: Sensor, i: Int) {
        if (ErrorLogger.isDisabled(this)) return
        try {
        } catch (e: Throwable) {
            ErrorLogger.logError(this, e)
        }
    }
}
