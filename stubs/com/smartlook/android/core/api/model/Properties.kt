// Stand-in for the Smartlook SDK properties (not rebuilt).
package com.smartlook.android.core.api.model

class Properties {
    private val values = LinkedHashMap<String, String?>()

    fun putString(key: String, value: String?) = apply { values[key] = value }
    fun getString(key: String) = values[key]
    override fun toString() = values.toString()
}
