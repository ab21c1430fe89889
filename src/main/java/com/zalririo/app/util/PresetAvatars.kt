/*
 * Holds a fixed, ordered list of drawable resource ids for the built-in avatar choices.
 * firstOrDefault returns the first entry as the default avatar.
 */
package com.zalririo.app.util

import com.zalririo.app.R

object PresetAvatars {
    val items = listOf(
        R.drawable.avatar_preset_1,
        R.drawable.avatar_preset_2,
        R.drawable.avatar_preset_3,
        R.drawable.avatar_preset_4,
        R.drawable.avatar_preset_5,
        R.drawable.avatar_preset_6,
        R.drawable.avatar_preset_7,
        R.drawable.avatar_preset_8
    )

    fun firstOrDefault(): Int = items.first()
}
