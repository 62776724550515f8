/*
 * Application class that prepares the process on start: it stores the singleton instance, silences
 * ORM logging and initialises loggers, then either diverts to an integrity block screen or goes on
 * to crash reporting, SQLCipher libraries, both dependency injectors, fonts, an ANR watchdog and a
 * delayed foreground service start. The integrity check runs before any of the later setup, so a
 * blocked start leaves crash reporting, SQLCipher and both injectors uninitialised. The logger
 * field is only assigned partway through onCreate and stays unassigned when the block path returns
 * early. Each setup step in a protected open method can be replaced by a subclass.
 */
package com.lanberix.streamline

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.multidex.MultiDexApplication
import com.github.anrwatchdog.ANRWatchDog
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.ormlitesqlcipher.utils.IntegrityGuard
import com.lanberix.ormlitesqlcipher.utils.OrmLiteLogSilencer
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.di.KoinInjector
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.service.StreamlineEntryPoint
import com.lanberix.streamline.service.StreamlineForegroundService
import com.lanberix.streamline.ui.activity.ContextModifier
import com.lanberix.streamline.ui.activity.IntegrityBlockActivity
import com.lanberix.streamline.ui.utils.fontawesome.FontAwesome
import com.lanberix.streamline.utils.IntegrityBlocker
import net.sqlcipher.database.SQLiteDatabase
import org.acra.ACRA
import org.acra.ReportField
import org.acra.ReportingInteractionMode
import org.acra.annotation.ReportsCrashes
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/**
 * ACRA reports crashes with only the listed fields and tells the user through a toast showing the
 * crash_message string.
 */
@ReportsCrashes(
    formKey = "streamline",
    customReportContent = [
        ReportField.ANDROID_VERSION,
        ReportField.APP_VERSION_CODE,
        ReportField.APP_VERSION_NAME,
        ReportField.AVAILABLE_MEM_SIZE,
        ReportField.TOTAL_MEM_SIZE,
        ReportField.BRAND,
        ReportField.BUILD,
        ReportField.CUSTOM_DATA,
        ReportField.DEVICE_ID,
        ReportField.DISPLAY,
        ReportField.PHONE_MODEL,
        ReportField.THREAD_DETAILS,
        ReportField.USER_IP,
        ReportField.USER_APP_START_DATE,
        ReportField.STACK_TRACE
    ],
    mode = ReportingInteractionMode.TOAST,
    resToastText = R.string.crash_message
)
open class StreamlineApplication : MultiDexApplication() {
    /**
     * Not read or written anywhere in this class.
     */
    var isVisible = false
    private lateinit var log: Logger

    companion object {
        /**
         * Set in onCreate, so instance is null until the application has been created.
         */
        private var _instance: StreamlineApplication? = null

        val instance: StreamlineApplication?
            get() = _instance

        /**
         * How long the block screen has to appear before the process is terminated.
         */
        private const val BLOCK_SCREEN_WATCHDOG_MS = 10_000L
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned before the tamper check, so instance is available even on the blocked path.
        _instance = this
        OrmLiteLogSilencer.install()
        LoggerFactory.init(this)
        // When blocked, onCreate stops here and none of the following setup runs.
        if (blockIfTampered()) return
        initCrashLogging()
        initSQLCipher()
        StreamlineEntryPoint.onApplicationCreated()
        // Clearing first means the context and the L10N provider are registered into an empty
        // injector.
        DependencyInjector.clear()
        DependencyInjector.putSingleton(Context::class.java, applicationContext)
        DependencyInjector.getInstance(L10NProviderImpl::class.java).setLanguage(ContextModifier().getStoredLanguage(this))
        // From here on log is initialised, which the ANR listener below relies on.
        log = LoggerFactory.getLogger(StreamlineApplication::class.java)
        log.toDebug("Application on create")
        startKoinInjector()
        FontAwesome.init(this)

        // Install ANR watcher for detecting application freezes
        ANRWatchDog()
            .setANRListener { error ->
                log.toError("ANR detected")
                // The ANR error is logged and also sent to ACRA; false keeps the application
                // running after the report.
                log.toError(error)
                ACRA.getErrorReporter().handleException(error, false)
            }
            .start()

        // Start Streamline Foreground Service shortly after launch
        Handler(Looper.getMainLooper()).postDelayed({
            // Runs about 1000 ms after onCreate, on the main thread.
            startStreamlineForegroundService()
        }, 1000)
    }

    protected open fun blockIfTampered(): Boolean {
        // Returns false when no tampering is detected, letting onCreate continue normally.
        if (!IntegrityBlocker.blockIfTampered(this)) return false
        IntegrityBlockActivity.start(this)
        Handler(Looper.getMainLooper()).postDelayed({
            // After 10000 ms, if the block activity is still not shown, the process is terminated
            // instead of running unblocked.
            if (IntegrityBlockActivity.isShown()) return@postDelayed
            IntegrityGuard.terminate()
        }, BLOCK_SCREEN_WATCHDOG_MS)
        return true
    }

    protected open fun initCrashLogging() {
        ACRA.init(this)
    }

    protected open fun initSQLCipher() {
        SQLiteDatabase.loadLibs(applicationContext)
    }

    protected open fun startKoinInjector() {
        startKoin {
            androidContext(this@StreamlineApplication)
            modules(KoinInjector.modules())
        }
    }

    override fun attachBaseContext(base: Context) {
        try {
            // A RuntimeException from attaching the base context is swallowed so that application
            // start continues.
            super.attachBaseContext(base)
        } catch (_: RuntimeException) {
            // Failures while attaching the base context are ignored
        }
    }

    fun stop() {
        // Stops Koin; a fresh startKoin is needed before Koin injection is used again.
        stopKoin()
    }

    /**
     * Start Streamline Foreground Service, as a foreground service on Android O and newer.
     */
    private fun startStreamlineForegroundService() {
        val serviceIntent = Intent(this, StreamlineForegroundService::class.java)
        
        // From API 26 a background start must go through startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
    }
}
