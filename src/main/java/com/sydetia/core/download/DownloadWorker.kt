/*
 * Downloads one video's tracks into part files in the cache directory, turns them into a final
 * file, caches a thumbnail and writes the result back to the video row. doWork loads the video
 * from the "videoId" input, resolves stream sources, and checks free space. It then downloads
 * video and audio through one shared progress callback, and muxes or moves the parts into the
 * final file. On errors it passes QUEUED or FAILED to w75.N, and on success it writes DONE through
 * update. createForegroundInfo and buildNotification produce the notification, and progress
 * updates reuse its id so they replace it. Every worker shares the companion's downloadLimiter,
 * calling a() before the main try and c() in its finally.
 */
package com.sydetia.core.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.sydetia.app.R
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import unnamed.DownloadBlockedException
import unnamed.DownloadEngine
import unnamed.DownloadStatus
import unnamed.DownloadStorage
import unnamed.HttpStatusException
import unnamed.KidsVideoBlockedException
import unnamed.LiveStream
import unnamed.MuxedStream
import unnamed.PermanentDownloadException
import unnamed.ResolvePurpose
import unnamed.SeparateStreams
import unnamed.SettingsRepository
import unnamed.StreamExtractor
import unnamed.TrackSources
import unnamed.VideoRepository
import unnamed.e3
import unnamed.j61
import unnamed.n95
import unnamed.o7
import unnamed.s54
import unnamed.w75
import unnamed.zh

/**
 * Baixa UM vídeo (pelo "videoId" dos dados de entrada) para o armazenamento do app,
 * em segundo plano, rodando como trabalho em foreground durante a transferência.
 */
class DownloadWorker(
    context: Context,
    params: WorkerParameters,
    private val videoRepository: VideoRepository,
    private val streamResolver: SettingsRepository,
    private val storage: DownloadStorage,
    private val downloader: StreamExtractor,
    private val fileStore: DownloadEngine,
) : CoroutineWorker(context, params) {

    /**
     * WorkManager can ask for this before doWork calls setForeground. It shows the generic
     * download title rather than the video title.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo =
        createForegroundInfo(applicationContext.getString(R.string.download_notification_title))

    override suspend fun doWork(): Result {
        // Defaults to -1 when the input lacks "videoId". A null video or a missing id ends the
        // work as failure without retry.
        val videoId = inputData.getLong("videoId", -1L)
        val video = videoRepository.getVideo(videoId) ?: return Result.failure()
        val url = video.youtubeId ?: return Result.failure()
        // An already downloaded video with a local file returns before a() is called, so no c() is
        // owed.
        if (video.isDownloaded && video.localFile != null) return Result.success()

        // Called outside the try, so the finally calls c() only after a() has returned.
        downloadLimiter.a()
        try {
            // Promove o worker a foreground antes de qualquer transferência de rede.
            // Melhor esforço: uma falha aqui não interrompe o download.
            runCatching {
                setForeground(createForegroundInfo(video.title))
            }

            val downloadingDao = videoRepository.dao
            // Passes DOWNLOADING with no reason for this videoId. The same call shape is reused
            // later with QUEUED and FAILED.
            w75.N(downloadingDao.db, false, true, n95(downloadingDao, DownloadStatus.DOWNLOADING, null, videoId))
            val cacheDir = storage.tempDir()
            // Part names depend only on the video id, so every attempt for the same video uses the
            // same paths. The retry branch leaves them in place, and only the permanent-failure
            // branch deletes them.
            val videoPart = File(cacheDir, "${url}_v.part")
            val audioPart = File(cacheDir, "${url}_a.part")
            var finalFile: File? = null
            // Declared outside the inner try so the success, cancellation and failure paths can
            // all pass it to release, including when it stays null.
            var sabrUrl: String? = null
            try {
                val stream = downloader.resolve(url, 720, ResolvePurpose.DOWNLOAD)
                val storageLocation = streamResolver.getSettings().storageLocation
                // A muxed stream yields a null audioUrl, which later selects j61.c0 instead of
                // mux. A live stream throws a plain IOException, which the catch treats as
                // transient.
                val sources = when (stream) {
                    is SeparateStreams -> TrackSources(stream.videoUrl, stream.videoSize, stream.audioUrl, stream.audioSize)
                    is MuxedStream -> TrackSources(stream.url, stream.size, null, 0L)
                    is LiveStream -> throw IOException("Transmissões ao vivo não podem ser baixadas.")
                }
                val videoUrl = sources.videoUrl
                val videoSize = sources.videoSize
                val audioUrl = sources.audioUrl
                val audioSize = sources.audioSize
                sabrUrl = if (videoUrl.startsWith("sabr://")) videoUrl else null

                // Confere o espaço livre contra o tamanho das faixas antes de começar.
                val estimated = (if (videoSize < 0L) 0L else videoSize) +
                    (if (audioSize < 0L) 0L else audioSize)
                // Negative (unknown) sizes count as zero: video -1 and audio 20000000 check
                // 20000000 bytes. A failed check throws a plain IOException and is therefore
                // retried.
                val (fits, spaceMessage) = storage.checkSpace(storageLocation, estimated)
                if (!fits) throw IOException(spaceMessage ?: "Sem espaço para baixar.")
                val availableBytes = storage.volume(storageLocation).availableBytes()
                // Keeps the division defined. When both sizes are unknown the divisor is 1, so
                // percent follows the raw byte count rather than 0..100.
                val total = estimated.takeIf { it > 0L } ?: 1L

                var downloaded = 0L
                var lastPercent = -1 // % desconhecida até o primeiro progresso
                // One callback serves both downloads, so downloaded accumulates across tracks.
                // With 80 MB of video and 20 MB of audio, percent is 80 after the video and 100
                // after the audio. It notifies only when the integer percent changes, using the
                // foreground notification's id.
                val onProgress = { bytes: Long ->
                    downloaded += bytes
                    val percent = (downloaded * 100 / total).toInt()
                    if (percent != lastPercent) {
                        lastPercent = percent
                        applicationContext.getSystemService(NotificationManager::class.java)
                            .notify(videoId.toInt(), buildNotification(video.title, percent / 100f))
                    }
                }

                // The video track goes first. availableBytes, measured once before either
                // download, is passed to both calls.
                fileStore.download(
                    videoUrl, stream.client().userAgent, videoSize, videoPart, availableBytes, onProgress,
                )
                // O arquivo final fica sob uma chave estável por vídeo ("yt_<id>").
                val target = storage.finalFile("yt_$url")
                // Set before the file is written so both catch blocks can delete a partly created
                // final file.
                finalFile = target
                if (audioUrl == null) {
                    // Without an audio track, videoPart and target go to j61.c0 and no second
                    // download happens.
                    j61.c0(videoPart, target)
                } else {
                    fileStore.download(
                        audioUrl, stream.client().userAgent, audioSize, audioPart, availableBytes, onProgress,
                    )
                    // Parts are deleted only after this returns. A throw here leaves them for the
                    // catch to handle.
                    fileStore.mux(videoPart, audioPart, target)
                }

                videoPart.delete()
                audioPart.delete()
                fileStore.release(sabrUrl)

                // Thumbnail cacheada com um nome estável por vídeo ("yt_<id>.jpg").
                val thumbId = video.youtubeId
                // The thumbnail key uses the same id as the final file. A null result keeps the
                // stored thumbnailUrl in the update below.
                val thumb = fileStore.cacheThumbnail(
                    "https://i.ytimg.com/vi/$thumbId/hqdefault.jpg",
                    "yt_$thumbId.jpg",
                )

                // Reloads the row because it can be removed during the transfer. In that case the
                // new file is deleted and no status is written.
                val current = videoRepository.getVideo(videoId)
                if (current == null) {
                    target.delete()
                    return Result.failure()
                }
                val localPath = target.absolutePath
                val sizeBytes = target.length()
                // Copies the reloaded row, so fields changed during the download are kept. Only
                // path, thumbnail, size and status are replaced.
                videoRepository.update(
                    current.copy(
                        localPath = localPath,
                        thumbnailUrl = thumb ?: current.thumbnailUrl,
                        sizeBytes = sizeBytes,
                        status = DownloadStatus.DONE,
                    ),
                )
                return Result.success(workDataOf("message" to "Baixado: ${current.title}"))
            } catch (c: CancellationException) {
                // This catch must come before the generic one, because CancellationException is
                // also an Exception. It rethrows so the cancellation reaches the coroutine instead
                // of becoming a retry or a failure.
                finalFile?.delete()
                fileStore.release(sabrUrl)
                throw c
            } catch (e: Exception) {
                finalFile?.delete()
                fileStore.release(sabrUrl)
                if (sabrUrl != null) downloader.invalidate(url)
                // Só re-tenta se for um problema temporário (rede ou HTTP 5xx).
                val transient = e is IOException && e !is PermanentDownloadException &&
                    ((e as? HttpStatusException)?.code ?: 500) >= 500
                // runAttemptCount starts at 0, so attempts 0, 1 and 2 may retry and the fourth run
                // fails. A non-HTTP IOException counts as code 500 and retries. An
                // HttpStatusException with code 404 fails at once.
                return if (transient && runAttemptCount < 3) {
                    if (e is HttpStatusException) downloader.invalidate(url)
                    val queuedDao = videoRepository.dao
                    // QUEUED is passed before returning retry. The part files stay on disk for the
                    // next attempt.
                    w75.N(queuedDao.db, false, true, n95(queuedDao, DownloadStatus.QUEUED, null, videoId))
                    Result.retry()
                } else {
                    videoPart.delete()
                    audioPart.delete()
                    // Two exception types get fixed messages, and others use their own message or
                    // a generic text. The same reason goes to w75.N with FAILED and into the
                    // output message.
                    val reason = when (e) {
                        is KidsVideoBlockedException ->
                            "O YouTube não liberou o download deste vídeo (feito para crianças) " +
                                "agora. Tente de novo mais tarde."
                        is DownloadBlockedException ->
                            "O YouTube não liberou este vídeo para download. Ele continua disponível " +
                                "por streaming."
                        else -> e.message ?: "Falha no download."
                    }
                    val failedDao = videoRepository.dao
                    w75.N(failedDao.db, false, true, n95(failedDao, DownloadStatus.FAILED, reason, videoId))
                    Result.failure(workDataOf("message" to "Não foi possível baixar \"${video.title}\": $reason"))
                }
            }
        } finally {
            // Runs on success, failure, retry and cancellation alike.
            downloadLimiter.c()
        }
    }

    /**
     * The videoId becomes the notification id, matching the id doWork uses for progress. The bar
     * starts at 0, which buildNotification shows as indeterminate. From Android 10 the data-sync
     * foreground service type is declared; earlier versions pass 0.
     */
    fun createForegroundInfo(title: String): ForegroundInfo {
        // Uma notificação por vídeo: o id é o próprio videoId.
        val videoId = inputData.getLong("videoId", 0L)

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                videoId.toInt(), buildNotification(title, 0f),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            ForegroundInfo(videoId.toInt(), buildNotification(title, 0f), 0)
        }
    }

    /**
     * Registers the "downloads" channel on every call, then builds a low-importance notification.
     * Registering an existing channel id does not raise its importance. Sound, vibration and
     * defaults are set more than once, and the final calls leave it silent.
     */
    fun buildNotification(title: String, progress: Float): android.app.Notification {
        val context = applicationContext
        val priority = NotificationManager.IMPORTANCE_LOW    // LOW = sem som, visível
        val name = context.getString(R.string.download_channel_name)
        val description = context.getString(R.string.download_channel_description)
        val channel = NotificationChannel("downloads", name, priority).apply {
            this.description = description
        }
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)

        val actionList = mutableListOf<Notification.Action>()
        val personList = mutableListOf<String>()
        val invisibleActions = mutableListOf<Notification.Action>()

        // This bare Notification only holds the timestamp, icon, flags and defaults that the
        // builder copies from it.
        val notification = Notification().apply {
            `when` = System.currentTimeMillis()  // timestamp de agora
            audioStreamType = -1
        }
        var people: List<String> = mutableListOf()
        notification.icon = android.R.drawable.stat_sys_download

        // Título = texto fixo de download; texto = título do vídeo (ambos limitados a 5120 caracteres).
        val heading = context.getString(R.string.download_notification_title)
        val contentTitle: CharSequence = if (heading.length > 5120) heading.subSequence(0, 5120) else heading
        val contentText: CharSequence = if (title.length > 5120) title.subSequence(0, 5120) else title

        // Ongoing keeps the notification from being swiped away during the transfer.
        // Only-alert-once stops repeated progress updates from alerting again.
        notification.flags = notification.flags or (Notification.FLAG_ONGOING_EVENT or Notification.FLAG_ONLY_ALERT_ONCE)

        // A progress of 0.42 becomes 42. A value of 0 or less sets the indeterminate flag instead.
        val percent = (progress * 100).toInt()
        val indeterminate = progress <= 0f
        val extras = Bundle()

        val builder = @Suppress("DEPRECATION") Notification.Builder(context, "downloads")
            .setWhen(notification.`when`)
            .setSmallIcon(notification.icon, notification.iconLevel)
            .setContent(notification.contentView)
            .setTicker(notification.tickerText, null)
            .setVibrate(notification.vibrate)
            .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
            .setOngoing((notification.flags and Notification.FLAG_ONGOING_EVENT) != 0)
            .setOnlyAlertOnce((notification.flags and Notification.FLAG_ONLY_ALERT_ONCE) != 0)
            .setAutoCancel((notification.flags and Notification.FLAG_AUTO_CANCEL) != 0)
            .setDefaults(notification.defaults)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentInfo(null)
            .setContentIntent(null)
            .setDeleteIntent(notification.deleteIntent)
            .setFullScreenIntent(null, (notification.flags and Notification.FLAG_HIGH_PRIORITY) != 0)
            .setNumber(0)
            .setProgress(100, percent, indeterminate)

        builder.setLargeIcon(null as Icon?)
        builder.setSubText(null)
        builder.setUsesChronometer(false)
        builder.setPriority(Notification.PRIORITY_DEFAULT)

        actionList.forEach { builder.addAction(it) }
        builder.setShowWhen(true) // timestamp visivel
        builder.setLocalOnly(false)
        builder.setGroup(null)
        builder.setSortKey(null)
        builder.setGroupSummary(false)
        builder.setCategory(null)
        builder.setColor(Notification.COLOR_DEFAULT)

        // Private visibility hides the content on a secure lock screen, and no public version is
        // supplied.
        builder.setVisibility(Notification.VISIBILITY_PRIVATE)
        builder.setPublicVersion(null)
        builder.setSound(notification.sound, notification.audioAttributes)

        // Antes do Android 9 as pessoas entram como texto, junto com a lista de people.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            val fromPersons = ArrayList<String>(personList.size)
            fromPersons.addAll(personList)
            // Entries from personList come first, then people, and the merged list replaces people
            // before the addPerson loop.
            val combined = zh<String>(fromPersons.size + people.size)
            combined.addAll(fromPersons)
            combined.addAll(people)
            people = ArrayList(combined)
        }
        if (people.isNotEmpty()) {
            people.forEach { builder.addPerson(it) }
        }

        // The car extension bundle is built only when invisibleActions has entries; otherwise the
        // builder receives null extras.
        val carExtras: Bundle?
        if (invisibleActions.size > 0) {
            carExtras = Bundle()
            val bundle = carExtras.getBundle("android.car.EXTENSIONS") ?: Bundle()
            val extenderBundle = Bundle(bundle)
            val innerBundle = Bundle()
            if (invisibleActions.isNotEmpty()) {
                if (invisibleActions[0] == null) throw NullPointerException()
            }
            bundle.putBundle("invisible_actions", innerBundle)
            extenderBundle.putBundle("invisible_actions", innerBundle)
            carExtras.putBundle("android.car.EXTENSIONS", bundle)
            extras.putBundle("android.car.EXTENSIONS", extenderBundle)
        } else {
            carExtras = null
        }
        builder.setExtras(carExtras)

        builder.setRemoteInputHistory(null as Array<CharSequence>?)
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE)    // sem crachá visível
        builder.setSettingsText(null)
        builder.setShortcutId(null)
        builder.setTimeoutAfter(0L)
        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL)

        // MANTÉM SILENCIOSO: sem som/vibração/luz.
        builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            personList.forEach { builder.addPerson(it) }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            o7.z(builder)
            o7.B(builder)
        }
        if (Build.VERSION.SDK_INT >= 36) {
            e3.f(builder)
        }
        builder.setVibrate(null).setSound(null)
        // Clears bits 1 and 2, DEFAULT_SOUND and DEFAULT_VIBRATE, from the copied defaults before
        // they are set again.
        notification.defaults = notification.defaults and 3.inv()
        builder.setDefaults(notification.defaults)

        // Grupo "silent" que só alerta pelo resumo: a notificação nunca toca som.
        builder.setGroup("silent").setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
        return builder.build()
    }

    /**
     * Kept in the companion, so every DownloadWorker in the process uses the same limiter
     * instance.
     */
    companion object {
        // Quantos downloads rodam ao mesmo tempo, em todo o app.
        @JvmField
        val downloadLimiter = s54(2)
    }
}
