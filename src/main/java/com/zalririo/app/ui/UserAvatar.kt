package com.zalririo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalririo.app.data.FriendshipDto

/** The photo when there is one, else the initials. */
@Composable
fun UserAvatar(username: String, avatarUrl: String?, size: Dp, modifier: Modifier = Modifier) {
    if (avatarUrl.isNullOrBlank()) {
        InitialAvatar(name = username, size = size, modifier = modifier)
    } else {
        AsyncImage(
            model = avatarUrl,
            contentDescription = "Фото $username",
            modifier = modifier.size(size).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    }
}

/** A circle in a colour taken from the name, with its first letter. */
@Composable
fun InitialAvatar(name: String, size: Dp, modifier: Modifier = Modifier) {
    val palette = listOf(0xFF1E88E5, 0xFF43A047, 0xFFF4511E, 0xFF8E24AA, 0xFF00897B, 0xFF6D4C41)
    Box(
        modifier = modifier.size(size).clip(CircleShape)
            .background(Color(palette[Math.floorMod(name.hashCode(), palette.size)])),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = name.trim().take(1).uppercase().ifEmpty { "?" },
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            fontSize = (size.value * 0.4f).sp,
        )
    }
}

@Composable
fun FavoriteIcon(friendship: FriendshipDto) {
    Icon(
        imageVector = if (friendship.is_favorite) Icons.Filled.Star else Icons.Filled.StarBorder,
        contentDescription = if (friendship.is_favorite) "Убрать из избранного" else "В избранное",
        tint = if (friendship.is_favorite) Color(0xFFFFB300) else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
