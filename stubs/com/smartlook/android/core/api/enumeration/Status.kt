// Stand-in for the Smartlook SDK recording status (not rebuilt).
package com.smartlook.android.core.api.enumeration

enum class Status {
    RECORDING,
    NOT_RECORDING;

    fun isRecording(): Boolean = this == RECORDING
}
