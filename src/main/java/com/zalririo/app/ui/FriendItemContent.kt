package com.zalririo.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zalririo.app.data.LocationDto

// Item content of the friends list.
internal class FriendItemContent(
    private val items: List<FriendListItem>,
    private val viewModel: MainViewModel,
    private val selectedFriendId: androidx.compose.runtime.State<Int?>,
    private val myLocation: androidx.compose.runtime.State<LocationDto?>,
    private val context: Context,
    private val loading: androidx.compose.runtime.State<Boolean>
) {
    // Draws one friend card and wires its actions.
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // Reading by position assumes index stays within the current items list.
        val member = items[index]
        val avatarUrl = viewModel.avatarUrl(member.friendship.user.avatar_url)
        // A null selection never equals an Int id, so no card is highlighted when nothing is
        // selected.
        val isSelected = friendsTabScreenSelectedId(selectedFriendId) == member.friendship.user.id
        // Both coordinates stay null while our own location is unknown, and FriendCard receives
        // them as nulls.
        val myLat = friendsTabScreenMyLocation(myLocation)?.latitude
        val myLng = friendsTabScreenMyLocation(myLocation)?.longitude

        // Sharing toggle, signal and Cogheel actions exist only for "accepted" friendships; chat
        // and open-location need a known friend location. Otherwise the callback is null.
        FriendCard(
            member = member,
            avatarUrl = avatarUrl,
            isSelected = isSelected,
            myLatitude = myLat,
            myLongitude = myLng,
            onClick = { viewModel.selectFriend(member) },
            onWhereAmI = { viewModel.showWhereAmI(member) },
            onToggleSharing = if (member.friendship.status == "accepted") {
                { value: Boolean -> viewModel.updateFriendSharing(member, value) }
            } else null,
            onSendSignal = if (member.friendship.status == "accepted") {
                { viewModel.sendSignalToFriend(member) }
            } else null,
            onOpenChat = member.location?.let {
                { viewModel.openFriendChat(member) }
            },
            onOpenLocation = member.location?.let { location ->
                { openOtherLocation(context, location, member) }
            },
            onRespondCogheel = if (member.friendship.status == "accepted") {
                { viewModel.respondToCogheelFriend(member) }
            } else null,
            loading = friendsTabScreenLoading(loading)
        )
    }
}
