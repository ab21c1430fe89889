/*
 * Enum of three friend filter values, ordered as declared: All, Online, Favorites.
 */
package com.zalririo.app.ui

enum class MapFriendsFilter {
    All,
    Online,
    Favorites
}
