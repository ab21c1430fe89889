package com.zalririo.app.data

data class SaveVoiceTranscriptionRequest(val text: String)
