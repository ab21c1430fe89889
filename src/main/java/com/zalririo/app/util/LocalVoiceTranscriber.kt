/*
 * Transcribes a remote audio recording to text on the device using a Vosk model. transcribeUrl
 * runs everything on the IO dispatcher under one mutex. It first makes sure the model is installed
 * under the app's files directory, and on first use it downloads the model archive and unpacks it
 * there. It then downloads the audio into the cache, decodes it to PCM and feeds it to a
 * recognizer in chunks. It returns the final text and deletes the temporary audio whether or not
 * recognition succeeds. Progress goes to onStatus as short messages, and the problems it detects
 * are raised as IllegalStateException.
 */
package com.zalririo.app.util

import android.content.Context
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import org.vosk.LibVosk
import org.vosk.LogLevel
import org.vosk.Model
import org.vosk.Recognizer

/**
 * Офлайн-распознавание речи (Vosk), без API/ключей.
 */
object LocalVoiceTranscriber {

    private const val ModelZipUrl =
        "https://alphacephei.com/vosk/models/vosk-model-small-ru-0.22.zip"
    private const val ModelDirName = "vosk-model-small-ru-0.22"
    private const val TargetSampleRate = 16_000f

    /**
     * Held for a whole transcription, so concurrent calls cannot install the model twice or run
     * recognizers side by side.
     */
    private val mutex = Mutex()
    /**
     * The long read and call timeouts leave room for the model archive download, which shares this
     * client with the audio download.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.MINUTES)
        .writeTimeout(60, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.MINUTES)
        .build()

    @Volatile
    private var modelReady: Boolean = false

    suspend fun transcribeUrl(
        context: Context,
        audioUrl: String,
        onStatus: (String) -> Unit = {}
    ): String = withContext(Dispatchers.IO) {
        // The lock also covers model installation, so a second caller waits and then finds the
        // model already on disk.
        mutex.withLock {
            ensureModel(context, onStatus)
            onStatus("Скачивание аудио…")
            // The file name includes the current time in milliseconds, so the finally block
            // deletes only this call's download.
            val cached = downloadToCache(context, audioUrl)
            try {
                onStatus("Расшифровка…")
                recognizeFile(context, cached)
            } finally {
                cached.delete()
            }
        }
    }

    /**
     * Called under the mutex on the IO dispatcher, so onStatus runs on that thread, not on the
     * caller's.
     */
    private fun ensureModel(context: Context, onStatus: (String) -> Unit) {
        LibVosk.setLogLevel(LogLevel.WARNINGS)
        val modelDir = modelDirectory(context)
        // An existing install is reused, so the archive is fetched only when any of the model
        // marker files is missing.
        if (isModelReady(modelDir)) {
            modelReady = true
            return
        }
        onStatus("Загрузка модели распознавания…")
        // The archive is removed in finally even if the download, unzip or readiness check throws.
        // A partial model directory may remain, and the next call downloads again if any marker
        // file is missing.
        val zipFile = File(context.cacheDir, "$ModelDirName.zip")
        try {
            downloadFile(ModelZipUrl, zipFile)
            onStatus("Установка модели…")
            val modelsRoot = File(context.filesDir, "vosk")
            modelsRoot.mkdirs()
            // The readiness check below looks in modelDirectory, so the archive must unpack into a
            // folder named ModelDirName under modelsRoot.
            unzip(zipFile, modelsRoot)
            val installed = modelDirectory(context)
            if (!isModelReady(installed)) {
                throw IllegalStateException("Модель распознавания установлена некорректно")
            }
            modelReady = true
        } finally {
            zipFile.delete()
        }
    }

    private fun modelDirectory(context: Context): File {
        val root = File(context.filesDir, "vosk")
        return File(root, ModelDirName)
    }

    private fun isModelReady(modelDir: File): Boolean {
        if (!modelDir.isDirectory) return false
        // Нужны все характерные файлы модели: прерванная распаковка оставляет лишь часть из них
        return File(modelDir, "am/final.mdl").isFile
            && File(modelDir, "conf/model.conf").isFile
            && File(modelDir, "ivector").isDirectory
    }

    private fun downloadToCache(context: Context, url: String): File {
        val out = File(context.cacheDir, "voice-transcribe-${System.currentTimeMillis()}.m4a")
        downloadFile(url, out)
        return out
    }

    private fun downloadFile(url: String, target: File) {
        val request = Request.Builder().url(url).get().build()
        // use closes the response on every path, including the throws below.
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("Не удалось скачать файл (${response.code})")
            }
            val body = response.body ?: throw IllegalStateException("Пустой ответ при скачивании")
            // outputStream overwrites the target, so a leftover file from an earlier run is
            // replaced.
            target.outputStream().use { output ->
                body.byteStream().use { input -> input.copyTo(output) }
            }
        }
    }

    private fun unzip(zipFile: File, targetDir: File) {
        ZipInputStream(zipFile.inputStream().buffered()).use { zis ->
            while (true) {
                val entry = zis.nextEntry ?: break
                // Canonicalizing resolves ".." segments, so an entry such as "../x" maps outside
                // targetDir and fails the prefix check below.
                val outFile = File(targetDir, entry.name).canonicalFile
                // The separator suffix stops a sibling such as "vosk-other" from passing as a
                // child of "vosk". targetDir itself is allowed for a root entry.
                if (!outFile.path.startsWith(targetDir.canonicalPath + File.separator) &&
                    outFile.path != targetDir.canonicalPath
                ) {
                    throw IllegalStateException("Некорректный путь в архиве модели")
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    // Parent folders are created even when the archive lists a file before its
                    // directory entry.
                    outFile.parentFile?.mkdirs()
                    outFile.outputStream().use { fos ->
                        zis.copyTo(fos)
                    }
                }
                zis.closeEntry()
            }
        }
    }

    private fun recognizeFile(context: Context, audioFile: File): String {
        // The recognizer is built for TargetSampleRate, so the samples must be at that rate. An
        // empty array is treated as a decoding failure.
        val pcm = AudioPcmDecoder.decodeToPcm16Mono16k(audioFile)
        if (pcm.isEmpty()) {
            throw IllegalStateException("Не удалось декодировать аудио")
        }
        val modelDir = modelDirectory(context)
        // Model and Recognizer are closed by use at the end of each call, so the model is loaded
        // from disk again for every transcription.
        Model(modelDir.absolutePath).use { model ->
            Recognizer(model, TargetSampleRate).use { recognizer ->
                // Кормим распознаватель порциями, little-endian PCM16
                var offset = 0
                val chunkSamples = 4000
                while (offset < pcm.size) {
                    // With 10,000 samples the chunks are 4000, 4000 and 2000, giving byte buffers
                    // of 8000, 8000 and 4000.
                    val n = minOf(chunkSamples, pcm.size - offset)
                    val bytes = ByteArray(n * 2)
                    var bi = 0
                    for (i in 0 until n) {
                        val s = pcm[offset + i].toInt()
                        // Low byte first, then high: the sample -2 becomes the bytes 0xFE, 0xFF.
                        bytes[bi++] = (s and 0xFF).toByte()
                        bytes[bi++] = (s shr 8 and 0xFF).toByte()
                    }
                    // The returned flag is ignored, and only finalResult is read once all chunks
                    // are in.
                    recognizer.acceptWaveForm(bytes, bi)
                    offset += n
                }
                val result = recognizer.finalResult
                // finalResult is a JSON object, and a missing "text" field counts as empty text.
                val json = JsonParser.parseString(result).asJsonObject
                val text = json.get("text")?.asString?.trim().orEmpty()
                // Silence or unintelligible audio gives blank text, which is reported as an error
                // rather than returned as an empty string.
                if (text.isBlank()) {
                    throw IllegalStateException("Речь не распознана. Попробуйте ещё раз или запишите чётче.")
                }
                return text
            }
        }
    }
}
