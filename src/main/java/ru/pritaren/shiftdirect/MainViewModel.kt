/*
 * Binds to DirectVpnService and keeps two StateFlows for the UI: decoded connection state and
 * test-update progress. The service pushes STATE messages to the main-looper replies Messenger,
 * which turns them into DirectState or null. attach and detach manage the binding, and both detach
 * and a lost connection clear the state. An update check starts at construction. downloadUpdate
 * works only after a check reports Available, and takeInstallOffer hands the finished APK out
 * once.
 */
package ru.pritaren.shiftdirect

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow<DirectState?>(null)
    val state: StateFlow<DirectState?> = _state.asStateFlow()
    private val _update = MutableStateFlow(TestUpdateState())
    val update: StateFlow<TestUpdateState> = _update.asStateFlow()
    /**
     * The handler runs on the main looper, so every write to _state happens on the main thread. It
     * returns true for every message, including codes other than STATE.
     */
    private val replies = Messenger(Handler(Looper.getMainLooper()) { message ->
        // State report from the service
        if (message.what == DirectVpnService.STATE) {
            val phaseName = message.data.getString("phase")
            // A missing or unknown phase name gives null, which clears _state instead of
            // publishing a partial DirectState.
            val phase = runCatching { Phase.valueOf(phaseName.orEmpty()) }.getOrNull()
            _state.value = phase?.let {
                val received = message.data.getLong("received")
                val sent = message.data.getLong("sent")
                // An unknown or absent access name falls back to Checking.
                val access = runCatching { Access.valueOf(message.data.getString("access").orEmpty()) }
                    .getOrDefault(Access.Checking)
                val attemptCount = message.data.getInt("attempt")
                val strategyName = message.data.getString("strategy")
                val strategy = runCatching { LocalStrategy.valueOf(strategyName.orEmpty()) }
                    .getOrNull()
                // A probe is rebuilt only when probeHost is present and both enum names parse. For
                // example, an absent probeFailure becomes valueOf(""), which throws, so probe is
                // null. A rebuilt probe is always marked unsuccessful.
                val probe = runCatching {
                    val host = message.data.getString("probeHost") ?: error("No probe")
                    val stage = ProbeStage.valueOf(message.data.getString("probeStage").orEmpty())
                    val failureName = message.data.getString("probeFailure").orEmpty()
                    val failure = ProbeFailure.valueOf(failureName)
                    val code = message.data.getInt("probeCode")
                    ProbeResult(host, stage, success = false, detail = failure, code = code)
                }.getOrNull()
                DirectState(it, received, sent, access, attemptCount, strategy, probe)
            }
        }
        true
    })
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // REGISTER carries replyTo = replies, which tells the service where to send STATE
            // reports.
            remote = Messenger(binder)
            send(DirectVpnService.REGISTER)
        }
        override fun onServiceDisconnected(name: ComponentName) {
            remote = null
            _state.value = null
        }
        // Both callbacks unbind when bound and clear remote and state.
        override fun onBindingDied(name: ComponentName) = detach()
        override fun onNullBinding(name: ComponentName) = detach()
    }

    fun checkUpdate() {
        // An active check or download blocks a new check, since both share updateJob.
        if (updateJob?.isActive == true) return
        // When updates are disabled, Current is reported and no check runs.
        if (!DirectHost.identity.allowUpdates) {
            _update.value = TestUpdateState(UpdatePhase.Current)
            return
        }
        // Clears any earlier APK, so readyForInstall returns null until the next download
        // finishes.
        readyApk = null
        _update.value = TestUpdateState(UpdatePhase.Checking)
        updateJob = viewModelScope.launch {
            _update.value = try {
                val release = TestUpdateManager.check()
                TestUpdateState(
                    if (release.versionCode > DirectHost.identity.versionCode) UpdatePhase.Available else UpdatePhase.Current,
                    release
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that clearing viewModelScope is not logged or shown
                // as Error.
                throw error
            } catch (error: Exception) {
                LogUtil.failure("update-check", error, "test-updater")
                TestUpdateState(UpdatePhase.Error)
            }
        }
    }

    fun downloadUpdate() {
        val release = _update.value.release ?: return
        // A download needs a known release, the Available phase and no running job.
        if (updateJob?.isActive == true || _update.value.phase != UpdatePhase.Available) return
        _update.value = TestUpdateState(UpdatePhase.Downloading, release)
        updateJob = viewModelScope.launch {
            try {
                readyApk = TestUpdateManager.download(getApplication(), release) { progress ->
                    _update.value = TestUpdateState(UpdatePhase.Downloading, release, progress)
                }
                // Resetting the flag lets each new download be offered for install once.
                installOffered = false
                _update.value = TestUpdateState(UpdatePhase.Ready, release, 100)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                LogUtil.failure("update-download-verify", error, "test-updater")
                _update.value = TestUpdateState(UpdatePhase.Error)
            }
        }
    }

    fun readyForInstall(): File? = readyApk
    fun takeInstallOffer(): Boolean =
        (_update.value.phase == UpdatePhase.Ready && !installOffered).also { if (it) installOffered = true }
    fun installerFailed(error: Exception) {
        LogUtil.failure("update-installer", error, "test-updater")
        _update.value = TestUpdateState(UpdatePhase.Error)
    }

    fun attach() {
        // bound stores the result of bindService, so after a failed bind a later attach tries
        // again.
        if (!bound) bound = getApplication<Application>().bindService(
            Intent(getApplication(), DirectVpnService::class.java),
            connection, Context.BIND_AUTO_CREATE
        )
    }
    fun detach() {
        if (bound) {
            // UNREGISTER goes out before unbinding, while remote is still set.
            send(DirectVpnService.UNREGISTER)
            getApplication<Application>().unbindService(connection)
        }
        bound = false
        remote = null
        _state.value = null
    }
    /**
     * Nothing is sent when remote is null. A RemoteException drops the Messenger and clears the
     * state.
     */
    private fun send(code: Int) = try {
        remote?.send(Message.obtain(null, code).apply { replyTo = replies })
    } catch (error: RemoteException) {
        LogUtil.failure("ui-daemon-message", error)
        remote = null; _state.value = null
    }
    fun start() {
        // Start, retry and stop go through LauncherManager, so they do not need the binding.
        LauncherManager.command(getApplication(), DirectVpnService.START)
    }
    fun retry() {
        LauncherManager.command(getApplication(), DirectVpnService.RETRY)
    }
    fun stop() {
        LauncherManager.command(getApplication(), DirectVpnService.STOP)
    }
    override fun onCleared() {
        detach()
        super.onCleared()
    }

    private var bound = false
    private var remote: Messenger? = null
    private var readyApk: File? = null
    private var updateJob: Job? = null
    private var installOffered = false

    /**
     * The init block follows the field declarations. If it came earlier, the later `updateJob =
     * null` initializer would overwrite the job that checkUpdate starts.
     */
    init {
        checkUpdate()
    }
}
