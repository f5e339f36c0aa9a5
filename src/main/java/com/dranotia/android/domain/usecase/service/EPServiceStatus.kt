/*
 * Private enum of four connection states, visible only within this file.
 */
package com.dranotia.android.domain.usecase.service

private enum class EPServiceStatus{
    NOT_CONNECTED,
    CONNECTING,
    CONNECTED,
    OVERLOADED
}
