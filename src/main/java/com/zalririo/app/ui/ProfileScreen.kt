/*
 * Renders the profile editing screen and routes each user action to the view model passed in. It
 * draws the view model's profile, profileLoading and loading flows, and it keeps its own editable
 * copies of the fields, which are filled from each new profile value. A chosen avatar, whether a
 * preset drawable or a cropped gallery image, is held locally as a pending choice and is sent only
 * when the user presses Save along with the text fields. Booleans and a nullable crop Uri decide
 * which overlays are shown: the invite QR sheet, the delete-account dialog, the avatar menu, the
 * full-screen preview and the crop dialog. A single back handler closes these overlays one at a
 * time.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.ui.res.painterResource
import com.zalririo.app.util.PresetAvatars
import com.zalririo.app.util.UserStatuses
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest

@OptIn(ExperimentalMaterial3Api::class, androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun ProfileScreen(
    viewModel: MainViewModel,
    onBack: (() -> Unit)? = null,
) {
    // Every control that changes data is disabled while loading is true, so the user cannot send a
    // second request while one is running.
    val profile by viewModel.profile.collectAsState()
    val profileLoading by viewModel.profileLoading.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    var usernameInput by remember { mutableStateOf("") }
    var displayNameInput by remember { mutableStateOf("") }
    // A pending avatar chosen in the menu or the crop dialog. It stays only in this screen until
    // updateProfile receives it.
    var avatar by remember { mutableStateOf<PendingAvatar?>(null) }
    var telegramUsernameInput by remember { mutableStateOf("") }
    var currentPasswordInput by remember { mutableStateOf("") }
    var newPasswordInput by remember { mutableStateOf("") }
    var confirmPasswordInput by remember { mutableStateOf("") }
    var deletePassword by remember { mutableStateOf("") }
    var showAvatarMenu by remember { mutableStateOf(false) }
    var showAvatarPreview by remember { mutableStateOf(false) }
    // A non-null value opens the crop dialog for the picked image, and setting it back to null
    // closes that dialog.
    var cropUri by remember { mutableStateOf<Uri?>(null) }
    var showDeleteAccount by remember { mutableStateOf(false) }
    var showInviteQr by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // A cancelled pick returns null and leaves cropUri as it was, so the crop dialog opens only
    // when an image was actually chosen.
    val photoPicker =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) cropUri = uri
        }

    // Keyed on Unit, so the profile is requested once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { viewModel.loadProfile() }
    // Runs again whenever a different profile value arrives, and it overwrites whatever the user
    // has typed in the username and display-name fields.
    LaunchedEffect(profile) {
        profile?.let {
            usernameInput = it.username
            displayNameInput = it.display_name
            // A blank or missing Telegram name on the server leaves the field as it is. For
            // example, if the stored value is null, the text the user typed stays in place and is
            // not cleared.
            if (!it.telegram_username.isNullOrBlank()) {
                telegramUsernameInput = it.telegram_username
            }
        }
    }

    CollectUiMessages(viewModel, snackbarHostState)

    if (showInviteQr) {
        InviteQrBottomSheet(viewModel) { showInviteQr = false }
    }

    // A chosen but not yet saved avatar takes precedence over the stored one.
    val avatarModel = when (val pending = avatar) {
        is PendingAvatar.Preset -> pending.drawableId
        is PendingAvatar.Gallery -> pending.uri
        // When no avatar is pending, this falls back to whatever avatarUrl derives from the stored
        // avatar_url. That may be null.
        null -> viewModel.avatarUrl(profile?.avatar_url)
    }
    // The model can be an Int drawable id, a Uri or a String. Only a null model or a blank String
    // counts as having no image, and in that case the circle stays empty and the Просмотр option
    // is disabled.
    val hasAvatarToView = avatarModel != null && !(avatarModel is String && avatarModel.isBlank())

    // Back closes the topmost open overlay first.
    BackHandler(enabled = showAvatarPreview || showAvatarMenu || showDeleteAccount || cropUri != null) {
        // The checks follow the drawing order below in reverse: the crop dialog is drawn last and
        // so is closed first, then the delete dialog, the preview and the menu.
        if (cropUri != null) {
            cropUri = null
        } else if (showDeleteAccount) {
            showDeleteAccount = false
            // Clearing the password here means a reopened delete dialog never shows a password
            // typed earlier.
            deletePassword = ""
        } else if (showAvatarPreview) {
            showAvatarPreview = false
        } else if (showAvatarMenu) {
            showAvatarMenu = false
        }
    }

    // The outer Box lets the dialogs declared after the Scaffold be placed on top of the whole
    // screen.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Профиль") },
                    navigationIcon = {
                        if (onBack != null) {
                            // The back arrow appears only when a caller passes onBack, so the
                            // screen can also be used as a root destination with no way back.
                            IconButton(onClick = onBack) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                            }
                        }
                    },
                )
            },
            snackbarHost = { MessageSnackbarHost(snackbarHostState) },
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This is a 112 dp circular avatar slot with a surfaceVariant backdrop. Tapping it
                // opens the avatar menu unless a request is running.
                Box(
                    modifier = Modifier
                        .size(112.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .clickable(enabled = !loading) { showAvatarMenu = true },
                    contentAlignment = Alignment.Center,
                ) {
                    // The image is cropped to fill the circle, so a non-square picture loses its
                    // edges in this slot. The preview dialog instead shows the whole picture.
                    if (hasAvatarToView) {
                        AsyncImage(
                            model = ImageRequest.Builder(context)
                                .data(avatarModel)
                                .crossfade(true)
                                .build(),
                            contentDescription = "Фото профиля",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
                // The spinner reflects only the profile fetch. Other requests are shown by
                // controls turning disabled, not by this indicator.
                if (profileLoading) {
                    Spacer(Modifier.height(16.dp))
                    CircularProgressIndicator()
                }

                ProfileSectionTitle("Профиль")
                // Username, display name and Telegram name are free text. The only check here is
                // that Save requires a non-blank username.
                OutlinedTextField(
                    value = usernameInput,
                    onValueChange = { usernameInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    label = { Text("Имя пользователя") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = displayNameInput,
                    onValueChange = { displayNameInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    label = { Text("Отображаемое имя") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = telegramUsernameInput,
                    onValueChange = { telegramUsernameInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    label = { Text("Telegram") },
                    singleLine = true,
                )
                Spacer(Modifier.height(12.dp))
                // All three text values and the pending avatar go in a single call, and the
                // context is passed along for the view model to use.
                Button(
                    onClick = {
                        viewModel.updateProfile(
                            context,
                            usernameInput,
                            displayNameInput,
                            telegramUsernameInput,
                            avatar,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading && usernameInput.isNotBlank(),
                ) {
                    // Save stays disabled for a username made only of spaces, because isNotBlank
                    // treats whitespace as empty.
                    Text("Сохранить")
                }

                // The confirmation field is checked only on this screen; changePassword receives
                // just the current and new passwords.
                ProfileSectionTitle("Смена пароля")
                OutlinedTextField(
                    value = currentPasswordInput,
                    onValueChange = { currentPasswordInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    label = { Text("Текущий пароль") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = newPasswordInput,
                    onValueChange = { newPasswordInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    label = { Text("Новый пароль") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = confirmPasswordInput,
                    onValueChange = { confirmPasswordInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    label = { Text("Повторите пароль") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                Spacer(Modifier.height(12.dp))
                // The three fields are cleared right after changePassword is called, whatever its
                // result, so a retry means typing them again.
                Button(
                    onClick = {
                        viewModel.changePassword(currentPasswordInput, newPasswordInput)
                        currentPasswordInput = ""
                        newPasswordInput = ""
                        confirmPasswordInput = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading &&
                        currentPasswordInput.isNotBlank() &&
                        newPasswordInput.isNotBlank() &&
                        newPasswordInput == confirmPasswordInput,
                ) {
                    Text("Сменить пароль")
                }

                // This button is not tied to loading, so the QR sheet can be opened while other
                // requests are running.
                ProfileSectionTitle("Приглашение")
                Button(
                    onClick = { showInviteQr = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Показать QR-код")
                }

                ProfileSectionTitle("Статус")
                // FlowRow wraps the chips onto new lines when they do not fit on one, with an 8 dp
                // gap between chips.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chip whose id equals the stored profile status is shown as selected.
                    // Tapping a chip sends the update at once, without going through Save.
                    UserStatuses.options.forEach { option ->
                        FilterChip(
                            selected = profile?.status == option.id,
                            onClick = { viewModel.updateStatus(option.id) },
                            label = { Text("${option.emoji} ${option.label}".trim()) },
                            enabled = !loading,
                        )
                    }
                }

                ProfileSectionTitle("Аккаунт")
                // The context is handed to exportMyData, the same way it is for updateProfile.
                TextButton(
                    onClick = { viewModel.exportMyData(context) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                ) {
                    Text("Скачать мои данные")
                }
                TextButton(
                    onClick = { showDeleteAccount = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                ) {
                    Text("Удалить аккаунт")
                }
            }
        }

        // Drawn inside the outer Box after the Scaffold, so it appears over the form. Its state
        // comes from showDeleteAccount and deletePassword.
        if (showDeleteAccount) {
            AlertDialog(
                onDismissRequest = {
                    if (!loading) {
                        showDeleteAccount = false
                        deletePassword = ""
                    }
                },
                title = { Text("Удалить аккаунт?") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(
                            "Будут удалены профиль, друзья и локация. Ваши сообщения в чатах " +
                                    "обезличатся. Это действие нельзя отменить.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The password is masked, like the password-change fields above.
                        OutlinedTextField(
                            value = deletePassword,
                            onValueChange = { deletePassword = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !loading,
                            label = { Text("Пароль") },
                            visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(),
                            singleLine = true,
                        )
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.deleteAccount(deletePassword)
                            showDeleteAccount = false
                            deletePassword = ""
                        },
                        enabled = !loading && deletePassword.isNotBlank(),
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = MaterialTheme.colorScheme.error,
                        ),
                    ) {
                        Text("Удалить")
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            showDeleteAccount = false
                            deletePassword = ""
                        },
                        enabled = !loading,
                    ) {
                        Text("Отмена")
                    }
                },
            )
        }

        // The menu has no confirm action. Each option closes the menu itself, and the dismiss
        // button only closes it.
        if (showAvatarMenu) {
            AlertDialog(
                onDismissRequest = { showAvatarMenu = false },
                confirmButton = {},
                dismissButton = {
                    TextButton(onClick = { showAvatarMenu = false }) { Text("Закрыть") }
                },
                title = { Text("Фото профиля") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Enabled by the same hasAvatarToView test that guards the preview below,
                        // so the preview cannot open with nothing to show.
                        TextButton(
                            onClick = {
                                showAvatarMenu = false
                                showAvatarPreview = true
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = hasAvatarToView,
                        ) {
                            Text("Просмотр")
                        }
                        // The menu is closed before the picker is launched, and the picker limits
                        // the choice to images. Its result arrives in the photoPicker callback,
                        // which sets cropUri.
                        TextButton(
                            onClick = {
                                showAvatarMenu = false
                                photoPicker.launch(
                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !loading,
                        ) {
                            Text("Выбрать фото")
                        }
                        Text("Готовые аватары", style = MaterialTheme.typography.labelLarge)
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Each preset is shown from its drawable id and labelled by its
                            // position starting at 1, so the first preset reads "Аватар 1".
                            PresetAvatars.items.forEachIndexed { index, drawableId ->
                                Image(
                                    painter = painterResource(drawableId),
                                    contentDescription = "Аватар ${index + 1}",
                                    modifier = Modifier
                                        .size(48.dp)
                                        .clip(CircleShape)
                                        .clickable {
                                            // A preset replaces any pending gallery image and goes
                                            // straight in as the pending avatar, without being
                                            // cropped.
                                            avatar = PendingAvatar.Preset(drawableId)
                                            showAvatarMenu = false
                                        },
                                )
                            }
                        }
                    }
                },
            )
        }

        // Both conditions are checked, so a preview flag left on does not show an empty dialog
        // after the image model becomes blank.
        if (showAvatarPreview && hasAvatarToView) {
            Dialog(
                onDismissRequest = { showAvatarPreview = false },
                properties = DialogProperties(
                    usePlatformDefaultWidth = false,
                ),
            ) {
                // Tapping the dark area around the picture closes the preview.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.92f))
                        .clickable { showAvatarPreview = false },
                    contentAlignment = Alignment.Center,
                ) {
                    // ContentScale.Fit shows the whole picture inside rounded 16 dp corners, with
                    // 24 dp kept clear on each side.
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(avatarModel)
                            .crossfade(true)
                            .build(),
                        contentDescription = "Фото профиля",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(24.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .clickable(enabled = false) { },
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }

        // The crop dialog exists only while cropUri is set. A successful crop stores the result as
        // a pending gallery avatar and closes the dialog, and dismissing it drops the picked
        // image.
        cropUri?.let { uri ->
            AvatarCropDialog(
                sourceUri = uri,
                onDismiss = { cropUri = null },
                onCropped = { cropped ->
                    avatar = PendingAvatar.Gallery(cropped)
                    cropUri = null
                },
            )
        }
    }

}

/**
 * Gives each section the same spacing: a 28 dp gap above a divider, a further 16 dp, and then a
 * full-width title with 12 dp of space before the section's content.
 */
@Composable
private fun ProfileSectionTitle(text: String) {
    Spacer(Modifier.height(28.dp))
    HorizontalDivider()
    Spacer(Modifier.height(16.dp))
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        style = MaterialTheme.typography.titleMedium,
    )
}
