/*
 * Tests media in Bob's chat with Alice on Robolectric: photos, video notes, voice messages, the
 * media gallery, APK attachments and transcription. Alice's attachments are uploaded through her
 * repository by upload, and then sent through her hub. Where the device's hardware cannot run, the
 * test does that step's part itself. It answers the photo picker, hands the recorder's file to its
 * callback, gives the player a surface, writes the audio file the app names, and tells
 * ShadowMediaPlayer how long each source is. Activities the app starts are found by
 * waitForStarted, which reads Robolectric's started-activity queues.
 */
package com.zalririo.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Looper
import android.view.TextureView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalririo.app.ui.ChatAttachmentSavedCallback
import com.zalririo.app.ui.MainViewModel
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.io.File

/** Photos, video notes, the media gallery and APK attachments in a chat. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class ChatMediaTest : ChatTestBase() {
    /**
     * Read on each use, so it always gives the application of the test that is running.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Writes a solid blue 300 by 200 PNG into the cache dir, so the picker hands the app a real
     * image file.
     */
    private fun photo(name: String) = File(app.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Picks [files] in the system's photo picker, as the user would. */
    private fun pickPhotos(vararg files: File) {
        clickIcon("Вложение")
        ui.click("Фото")
        val uris = files.map { Uri.fromFile(it) }
        // The first uri starts the ClipData and each later one is added as another item, the shape
        // a multi-select picker returns.
        val clip = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        ui.scenario!!.onActivity {
            // The picker launch is taken from the activity's for-result queue and answered with
            // RESULT_OK and the clip, so the app's result callback runs.
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        }
        compose.waitForIdle()
    }

    private fun sendCaption(text: String) {
        compose.onNode(hasText("Подпись к фото") and hasSetTextAction()).performTextReplacement(text)
        compose.onNode(hasContentDescription("Отправить", substring = true)).performClick()
    }

    /**
     * Alice uploads through her own repository, giving back the attachment URL that a message then
     * refers to, without the app being involved.
     */
    private fun upload(friend: Friend, name: String, type: String, bytes: ByteArray) = runBlocking {
        friend.repo.uploadChatAttachment(friend.chatId, MultipartBody.Part.createFormData("file", name, bytes.toRequestBody(type.toMediaType()))).attachment_url
    }

    /** Waits for the app or its screen to start an activity that [matches], letting the main thread work meanwhile. */
    private fun waitForStarted(matches: (Intent) -> Boolean) = compose.waitUntil(10_000) {
        // Idling first lets work posted on the main thread start its activity before the queues
        // are read.
        compose.waitForIdle()
        var found = false
        // Both the activity's and the application's queues are read, since a start may go through
        // either context; each entry comes off its queue once read, so a match is kept in found.
        ui.scenario!!.onActivity { activity ->
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { if (matches(it)) found = true }
        }
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { if (matches(it)) found = true }
        found
    }

    @Test
    fun twoPhotosWithACaptionArriveAndOneOpensToSaveAndShare() {
        val alice = signInBobWith("Alice").single()
        openChat("Alice")
        pickPhotos(photo("a.png"), photo("b.png"))
        // Two remove buttons mean both photos are staged in the composer.
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("Убрать фото")).fetchSemanticsNodes().size == 2 }
        val arrived = expect { alice.hub.incoming.first() }
        sendCaption("море")
        val message = arrived.received()
        // One message carries the caption and both attachment URLs.
        assertEquals("море" to 2, message.text to message.attachment_urls?.size)

        // Both thumbnails must show in the thread before the first one is opened in the viewer.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Фото")).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(hasContentDescription("Фото"))[0].performClick()
        ui.click("Сохранить")
        // Idling inside the wait lets the save finish and post its toast.
        compose.waitUntil(10_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Фото сохранено в галерею", ShadowToast.getTextOfLatestToast())
        ui.click("Поделиться")
        // Sharing goes through the system chooser intent.
        waitForStarted { it.action == Intent.ACTION_CHOOSER }
    }

    @Test
    fun aPhotoThatFailedOfflineIsSentByRetry() {
        val alice = signInBobWith("Alice").single()
        runBlocking { alice.hub.sendMessage(alice.chatId, "пришли фото") }
        openChat("Alice")
        // Opening is done once the app has read Alice's message; only then does the network go.
        compose.waitUntil(10_000) { compose.waitForIdle(); rule.backend.locked { chats.getValue(alice.chatId).lastRead.size } == 2 }
        pickPhotos(photo("c.png"))
        // Going offline after the photo is staged makes the send itself fail.
        rule.backend.goOffline()
        sendCaption("с дачи")
        // Up to 30 seconds are allowed for the failed send to offer its Повторить action.
        ui.waitFor("Повторить", 30_000)
        rule.backend.goOnline()
        // Alice's hub reconnects before she listens, so the retried message can reach her.
        runBlocking { alice.hub.ensureConnected() }
        val arrived = expect { alice.hub.incoming.first() }
        ui.click("Повторить")
        assertEquals("с дачи", arrived.received().text)
    }

    @Test
    fun aVideoNoteFromTheRecorderReachesTheOtherSide() {
        val alice = signInBobWith("Alice").single()
        openChat("Alice")
        // 2048 bytes of a repeating pattern give a non-empty file to upload; it is no real video.
        val recorded = File(app.cacheDir, "note.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val arrived = expect { alice.hub.incoming.first() }
        // The camera can't run here, so the recorder's result is handed on as it would hand it.
        ui.scenario!!.onActivity {
            // The activity's MainViewModel is the one the screen uses, and it holds the chat list
            // the callback needs.
            val vm = ViewModelProvider(it)[MainViewModel::class.java]
            val chat = vm.chats.value.first { c -> c.id == alice.chatId }
            // The callback is built with fresh state holders and called with the file and a length
            // of 4 seconds, as the recorder would call it.
            ChatAttachmentSavedCallback(vm, it, chat, MainScope(), mutableStateOf(false), mutableStateOf(0), mutableStateOf(null))(recorded, 4)
        }
        val note = arrived.received()
        // The 4 seconds become the text 0:04 of a video_note message.
        assertEquals("video_note" to "0:04", note.message_type to note.text)
        // It shows in the thread and opens in its player; the video surface itself is the device's.
        clickIcon("Смотреть видеосообщение")
        // The player dialog counts as open once its own Назад button exists inside a dialog.
        compose.waitUntilAtLeastOneExists(hasContentDescription("Назад") and hasAnyAncestor(isDialog()), 10_000)
    }

    /**
     * Uses ShadowSpeedMediaPlayer, so the speed the app sets can be read back from the player.
     */
    @Test
    @Config(shadows = [ShadowSpeedMediaPlayer::class])
    fun aVideoNoteInTheThreadPlaysAtTheSpeedItsButtonSets() {
        val alice = signInBobWith("Alice").single()
        val url = upload(alice, "s.mp4", "video/mp4", ByteArray(512))
        runBlocking { alice.hub.sendVideoNote(alice.chatId, url, 9) }
        // The shadow player plays only a source it has media info for, here 600 seconds long with
        // no preparation delay, keyed by the full URL the app will load.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rule.backend.baseUrl + url), ShadowMediaPlayer.MediaInfo(600_000, 0))
        val players = mutableListOf<MediaPlayer>()
        // Every MediaPlayer the app creates is collected, so its speed can be read later.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        openChat("Alice")
        clickIcon("Смотреть видеосообщение")
        // The device hands the player its video surface.
        val video = viewsUnder(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextureView>().single()
        // Calling the listener as the device would gives the app the surface it waits for before
        // it plays.
        video.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 300, 300)
        // The pause icon shows that playback has started.
        waitForIcon("Пауза")
        // One tap on the speed button moves it from 1x to 1.5x.
        ui.click("1x")
        ui.waitFor("1.5x")
        // Exactly one player must exist, and its playback params must report 1.5.
        compose.waitUntil(5_000) { players.singleOrNull()?.playbackParams?.speed == 1.5f }
    }

    @Test
    fun theGalleryListsEachKind() {
        val alice = signInBobWith("Alice").single()
        val png = photo("g.png").readBytes()
        runBlocking {
            // One photo, a 7-second voice message and a 9-second video note give every gallery tab
            // something to list.
            alice.hub.sendMessage(alice.chatId, "фото", attachmentUrl = upload(alice, "g.png", "image/png", png))
            alice.hub.sendVoice(alice.chatId, upload(alice, "v.m4a", "audio/mp4", ByteArray(512)), 7)
            alice.hub.sendVideoNote(alice.chatId, upload(alice, "n.mp4", "video/mp4", ByteArray(512)), 9)
        }
        openChat("Alice")
        clickIcon("Медиа чата")
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Фото")).fetchSemanticsNodes().size == 2 }
        ui.click("Голосовые")
        // The voice tab shows the sender with its duration, 0:07 here.
        ui.waitFor("Alice ·")
        ui.waitFor("0:07")
        ui.click("Видео")
        ui.waitFor("0:09")
    }

    @Test
    fun anApkAttachmentDownloadsAndGoesToTheInstaller() {
        val alice = signInBobWith("Alice").single()
        val url = upload(alice, "tool.apk", "application/vnd.android.package-archive", byteArrayOf(80, 75, 3, 4))
        runBlocking { alice.hub.sendMessage(alice.chatId, "", attachmentUrl = url) }
        // Letting the app request package installs allows the flow to go on to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        openChat("Alice")
        ui.click("Установить")
        // The installer intent is recognised by the APK MIME type.
        waitForStarted { it.type == "application/vnd.android.package-archive" }
    }

    @Test
    fun aHeldMicRecordsAndSendsAVoiceMessage() {
        val alice = signInBobWith("Alice").single()
        openChat("Alice")
        // Granting the microphone lets holding the button start recording without a permission
        // prompt.
        ui.scenario!!.onActivity { shadowOf(it).grantPermissions(Manifest.permission.RECORD_AUDIO) }
        val mic = compose.onNode(hasContentDescription("Голосовое сообщение"))
        // Clock readings taken just before and after the press bracket the timestamp the app puts
        // in its file name.
        val pressedAt = System.currentTimeMillis()
        mic.performTouchInput { down(center) }
        val startedBy = System.currentTimeMillis()
        ui.waitFor("← отмена")
        // Robolectric's recorder writes nothing, so the test puts the sound into the file that the
        // app named after the moment it started.
        val candidates = (pressedAt..startedBy).map { File(app.cacheDir, "voice_$it.m4a") }
        // Each candidate gets 1024 bytes, so whichever one the app reads is not empty.
        candidates.forEach { it.writeBytes(ByteArray(1024) { i -> i.toByte() }) }
        val arrived = expect { alice.hub.incoming.first() }
        // Lifting the finger where it went down, rather than sliding to cancel, sends the
        // recording.
        mic.performTouchInput { up() }
        val voice = arrived.received()
        assertEquals("voice", voice.message_type)
        // The candidate files are removed so they do not carry over into later tests.
        candidates.forEach { it.delete() }
    }

    @Test
    fun aVoiceMessagePlaysAtTheChosenSpeedAndTheNextFollows() {
        val alice = signInBobWith("Alice").single()
        val urls = listOf("one.m4a", "two.m4a").map { upload(alice, it, "audio/mp4", ByteArray(256)) }
        // Both are one-second voice messages sent in order, so sent[0] is the older one.
        val sent = runBlocking { urls.map { alice.hub.sendVoice(alice.chatId, it, 1) } }
        // Robolectric's player plays a source that it is told the length of.
        urls.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rule.backend.baseUrl + it), ShadowMediaPlayer.MediaInfo(1000, 0)) }
        openChat("Alice")
        // Both play buttons must be on screen before positions are compared.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Слушать")).fetchSemanticsNodes().size == 2 }
        // The older message is the upper one.
        val players = compose.onAllNodes(hasContentDescription("Слушать")).fetchSemanticsNodes()
        // The index with the smallest top is the upper message, which is the older one.
        compose.onAllNodes(hasContentDescription("Слушать"))[players.indices.minBy { players[it].boundsInRoot.top }].performClick()
        waitForIcon("Пауза")
        // The first speed chip goes from 1× to 1.5×.
        compose.onAllNodes(hasText("1×"))[0].performClick()
        ui.waitFor("1.5×")
        lateinit var vm: MainViewModel
        ui.scenario!!.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        // Playback state must belong to the older message that was tapped.
        assertEquals(sent[0].id, vm.voicePlayback.state.value?.messageId)
        compose.waitUntil(10_000) {
            // Each check moves the main looper 500 ms ahead, so the one-second clip ends and the
            // next message can start on its own.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            // The wait ends only once the newer message is the one playing.
            vm.voicePlayback.state.value?.let { it.messageId == sent[1].id && it.isPlaying } == true
        }
    }

    @Test
    fun aTranscriptionThatCannotRecogniseEndsInTheCodesOwnError() {
        val alice = signInBobWith("Alice").single()
        val voice = runBlocking { alice.hub.sendVoice(alice.chatId, upload(alice, "say.m4a", "audio/mp4", ByteArray(512)), 1) }
        // The model counts as installed, so nothing is fetched; these bytes are no speech.
        val model = File(app.filesDir, "vosk/vosk-model-small-ru-0.22").apply { resolve("ivector").mkdirs() }
        listOf("am/final.mdl", "conf/model.conf").forEach { model.resolve(it).apply { parentFile!!.mkdirs() }.writeText("") }
        openChat("Alice")
        // The 1× chip shows the voice bubble is on screen.
        ui.waitFor("1×")
        // The screen's texts are recorded beforehand, so the one text the failed run adds can be
        // told apart.
        val before = ui.screenTexts()
        longPress("0:01")
        ui.click("Расшифровать")
        lateinit var vm: MainViewModel
        ui.scenario!!.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        // Right after the tap, the message's id is in the transcribing set.
        assertEquals(setOf(voice.id), vm.transcribingMessageIds.value)
        compose.waitUntil(20_000) {
            compose.waitForIdle()
            // The set empties when transcription ends, whether it worked or failed.
            vm.transcribingMessageIds.value.isEmpty()
        }
        // What the code reports goes to the user: here the decoder's refusal, or on a machine
        // without Vosk's native library, the failure to load it.
        assertEquals(1, (ui.screenTexts() - before.toSet()).size)
        // The backend must hold no transcription for the message.
        assertEquals(null, rule.backend.locked { messages.getValue(voice.id).transcription })
        longPress("0:01")
        // The menu offers Расшифровать again, so a failure leaves the message open to another
        // attempt.
        ui.waitFor("Расшифровать")
    }
}

/** Robolectric's player, keeping the playback speed that the framework keeps in native code. */
@Implements(MediaPlayer::class)
class ShadowSpeedMediaPlayer : ShadowMediaPlayer() {
    /**
     * Starts at normal speed, so a read before any set gives 1.
     */
    private var params = PlaybackParams().setSpeed(1f)

    /**
     * Gives back the params last set, instead of asking native code.
     */
    @Implementation
    fun getPlaybackParams(): PlaybackParams = params

    @Implementation
    fun setPlaybackParams(value: PlaybackParams) {
        params = value
    }
}
