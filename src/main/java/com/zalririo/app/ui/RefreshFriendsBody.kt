/*
 * Refreshes the friends list by pairing each friend with their location, storing the user's own
 * location, and updating the widget on success. The loading flag and the error text change only
 * for non-silent refreshes, and an unauthorized error logs out.
 */
package com.zalririo.app.ui

import com.zalririo.app.data.ApiErrorMapper
import com.zalririo.app.widget.FriendsWidgetUpdater
import java.util.concurrent.CancellationException

internal suspend fun refreshFriendsBody(silent: Boolean, model: MainViewModel) {
    if (!silent) model._friendsLoading.value = true
    model._friendsError.value = null
    runCatching {
        val friends = model.repo.listFriends()
        // If the locations call fails, the list falls back to empty, so friends still load without
        // positions.
        val locations = runCatching { model.repo.friendsLocations() }.getOrDefault(emptyList())
        val mine = runCatching { model.repo.myLocation() }.getOrNull()
        model._myLocation.value = mine
        // Keyed by user id, so a friend with no location gets null in their item.
        val byUser = locations.associateBy { it.user.id }
        friends.map { FriendListItem(it, byUser[it.user.id]) }
    }.onSuccess {
        model._friends.value = it
        FriendsWidgetUpdater.requestUpdate(model.getApplication())
    }.onFailure {
        // A cancelled refresh stops here, with no error shown.
        if (it is CancellationException) throw it
        if (!silent) {
            model._friendsError.value = ApiErrorMapper.message(it)
        }
        if (ApiErrorMapper.isUnauthorized(it)) {
            model.logout(true)
            model._uiMessage.tryEmit(UiMessage.Error("Сессия истекла. Войдите снова"))
        }
    }
    // Runs after success or failure, so the spinner stops unless the refresh was cancelled.
    if (!silent) model._friendsLoading.value = false
}
