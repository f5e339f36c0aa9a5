/*
 * Reads the accelerometer, pressure, gyroscope and magnetometer sensors on a dedicated background
 * thread. It turns each reading into the matching model object and passes it, with its sensor
 * type, to sensorListener. start() first runs stop(), then looks up the sensors, creates the
 * thread and its handler, and registers for each sensor that exists. Sensors the device lacks are
 * logged through MistLogger and skipped. All callbacks, and so all sensorListener calls, happen on
 * that thread.
 */
package com.dranotia.android.domain.usecase.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import com.dranotia.android.domain.model.sensor.Accelerometer
import com.dranotia.android.domain.model.sensor.Altimeter
import com.dranotia.android.domain.model.sensor.Gyroscope
import com.dranotia.android.domain.model.sensor.Magnetometer
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.external.config.MistConfiguration

internal class SensorDataCollector(
    val config: MistConfiguration,
    private val sensorListener: SensorListener
) :
    SensorEventListener {

    /**
     * Rate hint passed with every registration; the system may deliver events faster or slower
     * than this.
     */
    private val SENSOR_DELAY = SensorManager.SENSOR_DELAY_UI
    /**
     * The thread whose looper receives all sensor callbacks, keeping onSensorChanged off the
     * caller's thread.
     */
    private var sensorHandlerThread: HandlerThread? = null
    private var sensorHandler: Handler? = null
    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null
    private var altimeter: Sensor? = null
    private var gyroscope: Sensor? = null
    private var magnetometer: Sensor? = null


    private fun initialize() {
        // The context is fetched from config, and the SensorManager and the four default sensors
        // are looked up again on every start. A device without a given sensor type leaves that
        // field null.
        sensorManager = config.context.get()?.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        altimeter = sensorManager?.getDefaultSensor(Sensor.TYPE_PRESSURE)
        gyroscope = sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        magnetometer = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

    }

    /**
     * Running stop() first removes the previous registrations and ends the previous thread, so
     * calling start twice does not register the listener twice.
     */
    fun start() {
        stop()
        initialize()
        sensorHandlerThread = HandlerThread("Sensor Thread")
        sensorHandlerThread?.start()
        // A HandlerThread's looper is available only after start(), so the handler has to be
        // created after the thread is started.
        sensorHandler = Handler(sensorHandlerThread!!.looper)

        registerListener()
    }


    /**
     * On the first start sensorManager is still null, so unregistering does nothing. quitSafely
     * lets callbacks already queued run before the thread ends.
     */
    fun stop() {
        unregisterListener()
        sensorHandlerThread?.quitSafely()
    }


    /**
     * Each sensor is registered on its own. A missing one is reported through MistLogger.error,
     * and the others are still registered.
     */
    private fun registerListener() {
        if (accelerometer != null) {
            sensorManager?.registerListener(this, accelerometer, SENSOR_DELAY, sensorHandler)
        } else {
            MistLogger.error("Sensor: Accelerometer is not available")
        }

        if (altimeter != null) {
            sensorManager?.registerListener(this, altimeter, SENSOR_DELAY, sensorHandler)
        } else {
            MistLogger.error("Sensor: Altimeter is not available")
        }

        if (gyroscope != null) {
            sensorManager?.registerListener(this, gyroscope, SENSOR_DELAY, sensorHandler)
        } else {
            MistLogger.error("Sensor: Gyro is not available")
        }

        if (magnetometer != null) {
            sensorManager?.registerListener(this, magnetometer, SENSOR_DELAY, sensorHandler)
        } else {
            MistLogger.error("Sensor: Magnetometer is not available")
        }
    }


    private fun unregisterListener() {
        sensorManager?.unregisterListener(this, accelerometer)
        sensorManager?.unregisterListener(this, altimeter)
        sensorManager?.unregisterListener(this, gyroscope)
        sensorManager?.unregisterListener(this, magnetometer)
    }


    /**
     * Runs on the sensor thread. For the three-axis sensors, values 0 to 2 become x, y and z;
     * pressure uses only values 0. The timestamp is the event's time in nanoseconds. A null event
     * or any other sensor type forwards nothing.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        when (event?.sensor?.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                val data = Accelerometer(
                    x = event.values[0], y = event.values[1], z = event.values[2],
                    timestamp = event.timestamp
                )
                sensorListener.onSensorEvent(event.sensor.type, data)
            }
            Sensor.TYPE_PRESSURE -> {
                val data = Altimeter(event.values[0], timestamp = event.timestamp)
                sensorListener.onSensorEvent(event.sensor.type, data)
            }
            Sensor.TYPE_GYROSCOPE -> {
                val data = Gyroscope(
                    x = event.values[0], y = event.values[1], z = event.values[2],
                    timestamp = event.timestamp
                )
                sensorListener.onSensorEvent(event.sensor.type, data)
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                val data = Magnetometer(
                    x = event.values[0], y = event.values[1], z = event.values[2],
                    timestamp = event.timestamp
                )
                sensorListener.onSensorEvent(event.sensor.type, data)
            }
        }
    }


    /**
     * Accuracy changes are ignored; only readings are passed on.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
