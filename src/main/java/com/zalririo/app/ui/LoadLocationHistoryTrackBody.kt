/*
 * Loads a user's location history into the view model, clearing it for a null user and reporting a
 * failure or a short track as a message.
 */
package com.zalririo.app.ui

internal suspend fun loadLocationHistoryTrackBody(userId: Int?, model: MainViewModel) {
    if (userId == null) {
        model.clearLocationHistoryTrack()
        return
    }
    model._historyTrackUserId.value = userId
    val profileId = model._profile.value?.id
    // The current profile's own id is passed to the repository as null instead of as the id.
    val apiUserId = if (userId == profileId) null else userId
    runCatching { model.repo.locationHistory(apiUserId, 24) }
        .onSuccess { response ->
            model._locationHistory.value = response
            if (response.points.size < 2) {
                model.showSuccess(
                    "Трек пока пуст — точки появятся после обновлений локации",
                )
            }
        }
        .onFailure { error ->
            model._locationHistory.value = null
            model.showError(error)
        }
}
