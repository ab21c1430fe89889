package com.zalririo.app.data

data class LocationUpdate(val latitude: Double, val longitude: Double)
