/*
 * Carries the app update through its two steps off the calling thread and back. withContextOn
 * launches an UpdateStep in the given coroutine context, turns its value or thrown error into a
 * result, and hands that result to InstallUpdateContinuation.resume. resume re-enters
 * SharedConstants.installUpdate with it. The continuation holds the state shared between these
 * re-entries: label, the last result, and the Context and UpdateInfo captured from the download
 * step. It passes installUpdate's outcome on to its own caller only once installUpdate stops
 * returning COROUTINE_SUSPENDED. A download step must go through withContextOn before any install
 * step, because only a step whose input is an UpdateInfo fills appContext and release.
 */
package unnamed

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.zalratec.meridian.`Updater$InstallResult`
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** Whoever waits for a suspended call: [resume] takes its value, or a [Results.Failure]. */
fun interface SuspendCaller {
    fun resume(result: Any?)
}

/** The state of one [SharedConstants.installUpdate] call between its steps. */
class InstallUpdateContinuation(private val owner: SharedConstants, private val caller: SuspendCaller) : SuspendCaller {
    /**
     * The value or Results.Failure of the step that just finished, stored before installUpdate is
     * re-entered.
     */
    @JvmField var result: Any? = null
    @JvmField var label = 0
    @JvmField var context: Any? = null
    /**
     * Both lateinit fields are set by withContextOn for a download step; reading them before that
     * throws.
     */
    lateinit var appContext: Context
    lateinit var release: UpdateInfo

    /** Goes on with installUpdate after a step, with the step's [result]. */
    override fun resume(result: Any?) {
        this.result = result
        // Sets the top bit and keeps the step number in the lower bits, so label carries both the
        // step reached and a mark that this is a resumption.
        label = label or Int.MIN_VALUE
        val outcome = try {
            owner.installUpdate(appContext, release, this)
        } catch (e: Throwable) {
            Results.Failure(e)
        }
        // A COROUTINE_SUSPENDED outcome means another step was launched and will call resume
        // again; only a final value or a failure goes on to the caller.
        if (outcome !== COROUTINE_SUSPENDED) caller.resume(outcome)
    }
}

/** A step of the app update: kind 2 downloads the release file and checks its sha256, kind 3 installs it. */
class UpdateStep(
    @JvmField val context: Context,
    @JvmField val input: Any,
    continuation: Any?,
    @JvmField val kind: Byte
) {
    /**
     * Kind 2 downloads; any other kind, not only 3, is treated as an install and casts input to
     * File.
     */
    fun run(): Any = if (kind.toInt() == 2) download(input as UpdateInfo) else install(input as File)

    private fun download(release: UpdateInfo): File {
        // One fixed name in the cache directory, so each download overwrites the previous file.
        val file = File(context.cacheDir, "meridian-update.apk")
        // The digest is updated from the same buffer that is written, so the file never has to be
        // read a second time.
        val digest = MessageDigest.getInstance("SHA-256")
        val connection = URL(release.url).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw UpdateException("Не удалось скачать обновление (${connection.responseCode}).")
            }
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val n = input.read(buffer)
                        // read returns -1 at the end of the stream; 0 bytes would only loop again.
                        if (n < 0) break
                        digest.update(buffer, 0, n)
                        output.write(buffer, 0, n)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
        // Two lowercase hex digits per byte give 64 characters. The comparison below ignores case,
        // so a hash published in uppercase still matches.
        val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
        if (!sha256.equals(release.sha256, ignoreCase = true)) {
            // The mismatched file is removed before throwing, so the install step is never reached
            // with it.
            file.delete()
            throw UpdateException("Файл обновления повреждён: контрольная сумма не совпала.")
        }
        return file
    }

    private fun install(file: File): Any {
        val installer = context.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { session ->
            file.inputStream().use { input ->
                session.openWrite("meridian.apk", 0, file.length()).use { output ->
                    input.copyTo(output)
                    // Flushes the written bytes to storage before commit, so the installer reads
                    // the whole file.
                    session.fsync(output)
                }
            }
            // The session id is the request code, so each session gets its own PendingIntent.
            // FLAG_MUTABLE lets the installer add its status extras to the intent, and
            // FLAG_UPDATE_CURRENT replaces any older extras.
            val status = PendingIntent.getBroadcast(
                context, id, Intent(context, `Updater$InstallResult`::class.java),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // The outcome arrives later as a broadcast to Updater$InstallResult; this step itself
            // returns Unit right after the commit.
            session.commit(status.intentSender)
        }
        return Unit
    }
}

object SharedFunctions {
    /** Runs [step] in [context] and resumes [caller] with its result; returns COROUTINE_SUSPENDED. */
    @JvmStatic
    fun withContextOn(context: CoroutineContext, step: UpdateStep, caller: InstallUpdateContinuation): Any {
        // An install step's input is a File, so it relies on the Context and release stored here
        // by the earlier download step.
        if (step.input is UpdateInfo) {
            caller.appContext = step.context
            caller.release = step.input
        }
        CoroutineScope(context).launch {
            caller.resume(
                try {
                    step.run()
                } catch (e: Throwable) {
                    Results.Failure(e)
                }
            )
        }
        // Tells installUpdate to stop; the launched coroutine resumes it later.
        return COROUTINE_SUSPENDED
    }

    /** The scale that fits a packed source size (two floats) into a packed destination size. */
    @JvmStatic
    fun fitScale(srcSize: Long, dstSize: Long): Float {
        // The upper 32 bits hold the width's float bits and the lower 32 the height's; e.g. src
        // 200×100 into dst 400×400 gives min(2, 4) = 2.
        fun width(size: Long) = java.lang.Float.intBitsToFloat((size shr 32).toInt())
        fun height(size: Long) = java.lang.Float.intBitsToFloat((size and 0xffffffffL).toInt())
        return minOf(width(dstSize) / width(srcSize), height(dstSize) / height(srcSize))
    }

    /** Launches [task] in [scope]. */
    @JvmStatic
    fun launchIn(scope: TaskScope, context: CoroutineContext?, task: ItemTask, start: Int) {
        // A null context falls back to EmptyCoroutineContext, so the scope's own context applies.
        scope.launch(context ?: kotlin.coroutines.EmptyCoroutineContext) { task.run() }
    }
}
