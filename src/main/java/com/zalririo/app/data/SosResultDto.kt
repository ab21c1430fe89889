package com.zalririo.app.data

// ── SOS ───────────────────────────────────────────────────────────────────────

data class SosResultDto(val location: LocationDto, val notified_count: Int)
