package com.dranotia.android.domain.usecase.sensor

interface SensorListener {
    /** type is an android.hardware.Sensor TYPE_* constant; data the matching sensor model. */
    fun onSensorEvent(type: Int, data: Any)
}
