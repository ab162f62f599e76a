package com.branovik.branovik

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.SystemClock
import android.service.quicksettings.TileService
import android.util.Log

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject

import compat.ForegroundCompat

import platform.CoreLogForwarder
import app.platform.GeoAssets
import platform.SocketProtector

import xraycore.Xraycore

class SkyfomVpnService : VpnService() {

    companion object {
        /* Слушатель статусов (статус, текст ошибки). */
        @Volatile var listener: ((String, String?) -> Unit)? = null

        @Volatile var logSink: ((String) -> Unit)? = null

        /* Последнее имя сервера — чтобы плитка шторки показывала актуальное. */
        @Volatile var lastRemark: String = "SKYFOM"

        /* Адрес замера пинга из уведомления; запуски на этой машине указывают свой. */
        @Volatile var pingUrl: String = "https://1.1.1.1/cdn-cgi/trace"

        const val ACTION_START = "com.branovik.START"
        const val ACTION_STOP = "com.branovik.STOP"
        /* Пинг: кнопка в шторке. */
        const val ACTION_PING = "com.branovik.PING"
        /* Выход: остановить тоннель и завершить процесс. */
        const val ACTION_EXIT = "com.branovik.EXIT"
        const val EXTRA_CONFIG = "config"
        const val EXTRA_REMARK = "remark"
        const val EXTRA_SPLIT_APPS = "splitApps"

        /* Состояние тоннеля и подключения — в статических полях, чтобы его видели
         * и плитка, и приложение. */
        @Volatile var isRunning = false
        /**
         * This is the static mirror of connecting, read by the tile and the app.
         */
        @Volatile var isConnecting = false

        /* Хард-стоп: если штатная очистка зависла, через сколько мс считаем,
         * что тихо не получится. */
        private const val HARD_STOP_TIMEOUT_MS = 8_000L
        /**
         * This is the longer hard-stop delay used when STOP arrives during connecting.
         */
        private const val HARD_STOP_TIMEOUT_CONNECTING_MS = 75_000L

        /* Для медленно поднимающихся протоколов (cottendns) готовность туннеля
         * проверяем в цикле до 4 минут, для остальных — до 15 секунд. */
        private const val VERIFY_BUDGET_MS = 15_000L
        private const val VERIFY_BUDGET_DNS_TUNNEL_MS = 240_000L
        private const val VERIFY_GAP_MS = 1_000L
        /**
         * This is compared against the outbound protocol that protocolOf() reads from the config.
         */
        private val slowToEstablish = setOf("cottendns")

        const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "skyfom_vpn"
        private const val TAG = "SkyfomVpn"

        /* Адрес внутренности тоннеля и параметры виртуального интерфейса. */
        private const val TUN_ADDRESS = "172.19.0.1"
        /**
         * A /30 prefix holds only the tunnel address and its peer.
         */
        private const val TUN_PREFIX = 30
        private const val TUN_MTU = 1500

        /* Реальные эндпоинты через тоннель — хотя бы один должен ответить. */
        private const val VERIFY_URLS =
            "https://cp.cloudflare.com/generate_204\n" +
            "https://www.gstatic.com/generate_204\n" +
            "https://1.1.1.1/cdn-cgi/trace\n" +
            "http://cp.cloudflare.com/generate_204\n" +
            "http://www.gstatic.com/generate_204"
        private const val VERIFY_TIMEOUT_MS = 8_000L
        private const val VERIFY_TIMEOUT_SLOW_MS = 60_000L
    }

    /* Вся тяжёлая работа — поднятие тоннеля и остановка ядра — идёт в фоновом потоке. */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * The main handler carries the hard-stop timer and every stopForeground/stopSelf call.
     */
    private val main = Handler(Looper.getMainLooper())
    /* Ядро зовёт protect(fd) для своих исходящих сокетов. */
    private val protector = SocketProtector(this)
    /* Мост логов ядра. */
    private val coreLogForwarder = CoreLogForwarder()

    /* Запрошена отмена/остановка: если флаг поднялся во время подключения,
     * ядро не запускаем или сразу гасим. */
    @Volatile private var cancelRequested = false
    /* Защёлка только про подключение — чтобы не было двух параллельных подключений. */
    @Volatile private var connecting = false

    /* true, если интерфейс поднят и ещё не снят. */
    @Volatile private var established = false

    /* Хард-стоп: страховка на случай зависшей очистки. */
    private var hardStopRunnable: Runnable? = null

    /* Текст последнего пинга для расширенного уведомления: null = измерения ещё не было. */
    @Volatile private var pingText: String? = null

    @Volatile private var currentRemark: String = "SKYFOM"
    @Volatile private var currentProtocol: String = ""

    /* Запланировать хард-стоп: через delayMs сработает, если штатная очистка
     * до этого не сняла его. */
    private fun armHardStop(delayMs: Long, reason: String) {
        disarmHardStop()
        val r = Runnable { hardDisconnect(delayMs) }
        hardStopRunnable = r
        main.postDelayed(r, delayMs)
    }

    /* Штатная очистка не успела: снимаем сервис и завершаем процесс. */
    private fun hardDisconnect(delayMs: Long) {
        // A null field means disarmHardStop() already ran because normal cleanup finished first,
        // so this run does nothing.
        if (hardStopRunnable == null) return
        hardStopRunnable = null
        Log.w(TAG, "Жёсткое отключение: штатная остановка зависла (>${delayMs / 1000} с), завершаем процесс")
        emit("disconnected", null)
        main.post {
            stopForegroundCompat()
            stopSelf()
            // The 300 ms delay lets stopForeground and stopSelf be handled before the process is
            // killed.
            main.postDelayed({ Process.killProcess(Process.myPid()) }, 300L)
        }
    }

    override fun onDestroy() {
        // The hard stop is removed before teardown, so a timer that is still pending does not fire
        // on a destroyed service.
        disarmHardStop()
        stopTunnel()
        // The worker finishes the stop queued above and then ends, so no thread outlives the service.
        worker.shutdown()
        super.onDestroy()
    }

    /* Система сняла разрешение — гасим тоннель тем же путём, что и STOP. */
    override fun onRevoke() {
        Log.w(TAG, "Разрешение на VPN отозвано системой")
        stopTunnel()
    }

    /* START — поднять тоннель, STOP — остановить, PING — замерить пинг, EXIT — выйти. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PING -> {
                measureAndShowPing()
                return START_NOT_STICKY
            }
            // Exit does not check whether a connection is running; it always stops the core and
            // kills the process.
            ACTION_EXIT -> { exitApp(); return START_NOT_STICKY }
            /* Стоп во время подключения — ставим отмену и ждём завершения рукопожатия. */
            ACTION_STOP -> if (connecting) {
                cancelRequested = true
                Log.i(TAG, "Отмена подключения запрошена")
                emit("disconnecting", null)
                armHardStop(HARD_STOP_TIMEOUT_CONNECTING_MS, "отмена подключения")
            } else {
                stopTunnel()
            }
            ACTION_START -> {
                val json = intent.getStringExtra(EXTRA_CONFIG)
                if (json.isNullOrBlank()) {
                    emit("error", getString(R.string.notif_error_no_config)); stopSelf(); return START_NOT_STICKY
                }
                currentProtocol = protocolOf(json)
                startTunnel(
                    json,
                    intent.getStringExtra(EXTRA_REMARK) ?: "SKYFOM",
                    intent.getStringArrayListExtra(EXTRA_SPLIT_APPS) ?: arrayListOf(),
                )
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after its process is killed.
        return START_NOT_STICKY
    }

    private fun startTunnel(json: String, remark: String, splitApps: List<String>) {
        // Only one connection at a time: a START while running or connecting is ignored.
        if (isRunning || connecting) {
            Log.w(TAG, "Туннель уже поднят или поднимается — второй не начинаем")
            return
        }
        connecting = true
        isConnecting = true
        // stopTunnel() always raises cancelRequested, so it has to be cleared here, or a new
        // connection would cancel itself at its first check.
        cancelRequested = false
        emit("connecting", null)
        // The service goes foreground on the calling thread, before the slow worker job begins.
        startForegroundSafely(remark)

        worker.execute {
            startTunnelBlocking(json, remark, splitApps)
        }
    }

    private fun startForegroundSafely(remark: String) {
        currentRemark = remark
        lastRemark = remark
        pingText = null
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.notif_title), NotificationManager.IMPORTANCE_LOW)
            )
        }

        val notification = buildNotification()
        if (Build.VERSION.SDK_INT >= 29) {
            ForegroundCompat.start(this, notification)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun startTunnelBlocking(json: String, remark: String, splitApps: List<String>) {
        /* fd, ещё не принятый ядром: если подъём сорвётся, закрываем его сами. */
        var unownedFd: Int? = null
        try {
            val builder = Builder()
                .setSession(remark)
                .setMtu(TUN_MTU)
                .addAddress(TUN_ADDRESS, TUN_PREFIX)
                /* Весь IPv4/IPv6 трафик — в тоннель. */
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                .addDnsServer("1.1.1.1")

            /* Раздельное туннелирование: всё, что в списке, идёт в обход тоннеля.
             * Собственное приложение в исключения не добавляем. */
            var splitAdded = 0
            for (pack in splitApps){
                // Each package is added on its own, so an unknown name is skipped instead of
                // failing the whole list.
                if (pack == packageName) continue
                try {
                    builder.addDisallowedApplication(pack)
                    splitAdded++
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.w(TAG, "Пакет $pack не найден — пропускаем")
                }
            }
            if (splitAdded > 0) {
                Log.i(TAG, "Мимо туннеля: $splitAdded приложений")
            }

            // When establish() returns null the error is emitted, the service is stopped, and the
            // method returns.
            val descriptor = builder.establish() ?: run {
                /* establish() вернул null — интерфейс не создан. */
                emit("error", getString(R.string.notif_error_no_descriptor))
                stopSelf()
                return
            }

            // detachFd() moves ownership of the raw fd to this code, so the ParcelFileDescriptor
            // no longer closes it. From here it must either be handed to the core or closed
            // explicitly.
            val fd = descriptor.detachFd()

            /* Отключение нажато, пока готовили тоннель — ядро не запускаем.
             * Закрываем уже созданный fd и выходим. */
            if (cancelRequested) {
                Log.i(TAG, "Подключение отменено до старта ядра")
                // adoptFd() wraps the detached fd again only so it can be closed. Without this the
                // interface created by establish() would stay open.
                ParcelFileDescriptor.adoptFd(fd).close()
                connecting = false
                isConnecting = false
                emit("disconnected", null)
                main.post {
                    stopForegroundCompat()
                    stopSelf()
                }
                return
            }

            /* С этого момента интерфейс поднят. */
            unownedFd = fd
            established = true
            Log.i(TAG, "Интерфейс поднят, fd=$fd, отдаём ядру Xray ${Xraycore.version()}")

            // The protector and log listener are set before start(), so they are in place when the
            // core opens its first sockets.
            Xraycore.setProtector(protector)
            Xraycore.setLogListener(coreLogForwarder)

            /* Каталог ресурсов ядра и отдельный рабочий каталог cottendns. */
            Xraycore.setAssetPath(GeoAssets.extractGeoAssets(applicationContext))
            val cottenDir = File(applicationContext.filesDir, "cottendns").apply { mkdirs() }
            Xraycore.setWorkDir(cottenDir.absolutePath)

            // The core takes the same fd that was detached above, widened to Long, and owns it once
            // start() returns.
            Xraycore.start(json, fd.toLong())
            unownedFd = null

            /* Повторная проверка после возврата из ядра: отмена пришла во время старта. */
            if (cancelRequested) {
                Log.i(TAG, "Подключение отменено — ядро успело подняться, гасим")
                try { Xraycore.stop() } catch (t: Throwable) { Log.w(TAG, "Ядро остановилось с ошибкой при отмене: $t") }
                established = false
                connecting = false
                isConnecting = false
                emit("disconnected", null)
                main.post {
                    stopForegroundCompat()
                    stopSelf()
                }
                return
            }

            /* Проверка, что через тоннель реально идёт трафик. */
            if (!verifyTraffic()) {
                if (cancelRequested) {
                    Log.i(TAG, "Подключение отменено во время проверки")
                } else {
                    Log.w(TAG, "Проверка не прошла: сервер не пропускает трафик")
                }
                try { Xraycore.stop() } catch (t: Throwable) { Log.w(TAG, "Ядро остановилось с ошибкой: $t") }
                Xraycore.setLogListener(null)
                established = false
                connecting = false
                isConnecting = false
                if (cancelRequested) {
                    emit("disconnected", null)
                } else {
                    emit("error", getString(R.string.notif_error_no_traffic))
                }
                main.post {
                    stopForegroundCompat()
                    stopSelf()
                }
                return
            }

            /* Туннель реально пропускает трафик. */
            isRunning = true
            connecting = false
            isConnecting = false
            emit("connected", null)
            Log.i(TAG, "Ядро запущено, туннель активен")
        } catch (t: Throwable) {
            Log.e(TAG, "Не удалось поднять туннель", t)
            unownedFd?.let { ParcelFileDescriptor.adoptFd(it).close() }
            connecting = false
            isConnecting = false
            emit("error", t.message ?: t.toString())
            // If established is already true, stopTunnel() also stops the core. Otherwise it only
            // stops the service.
            stopTunnel()
        }
    }

    /* Проверка «тоннель пропускает трафик»: повторяем попытки, пока не истечёт бюджет
     * или не придёт отмена. */
    private fun verifyTraffic(): Boolean {
        val slow = currentProtocol in slowToEstablish
        val budget = if (slow) VERIFY_BUDGET_DNS_TUNNEL_MS else VERIFY_BUDGET_MS
        if (slow) Log.i(TAG, "Туннель $currentProtocol поднимается долго — ждём до ${budget / 1000} с")

        val singleTimeout = if (slow) VERIFY_TIMEOUT_SLOW_MS else VERIFY_TIMEOUT_MS
        val deadline = SystemClock.elapsedRealtime() + budget
        var attempt = 0
        while (!cancelRequested) {
            attempt++
            val remaining = deadline - SystemClock.elapsedRealtime()
            try {
                // Each attempt's timeout is capped by the budget that remains, with a floor of 1
                // s. For example, a normal protocol with 3 000 ms left gets min(8 000, 3 000) = 3
                // 000; with -500 ms left it gets 1 000; cottendns with 200 000 ms left gets 60
                // 000.
                val totalMs = Xraycore.verify(VERIFY_URLS, min(singleTimeout, max(remaining, 1_000L)))

                Log.i(TAG, "Трафик идёт: ответ через туннель за $totalMs мс (попытка $attempt)")
                return true
            } catch (t: Throwable) {
                Log.w(TAG, "Проверка трафика, попытка $attempt: ${t.message}")
            }

            /* Пауза между попытками; если на неё уже не хватает бюджета — сдаёмся. */
            val afterPause = deadline - SystemClock.elapsedRealtime()
            // If no more than the 1 s gap remains, there is no pause and no further attempt. The
            // loop also ends with false as soon as cancelRequested is raised.
            if (afterPause <= VERIFY_GAP_MS) break
            Thread.sleep(VERIFY_GAP_MS)
        }
        return false
    }

    /* Штатное выключение: ядро гасится в фоновом потоке, хард-стоп страхует от зависания. */
    private fun stopTunnel() {
        /* Отмену ставим всегда — даже если тоннель ещё не поднят. */
        cancelRequested = true

        /* Ничего не поднято — просто закрываем сервис. */
        if (!isRunning && !established) {
            stopSelf()
            return
        }

        emit("disconnecting", null)
        armHardStop(HARD_STOP_TIMEOUT_MS, "остановка туннеля")

        worker.execute {
            try {
                Xraycore.stop()
            } catch (t: Throwable) {
                Log.w(TAG, "Ядро остановилось с ошибкой: $t")
            }
            Xraycore.setLogListener(null)

            established = false
            isRunning = false
            isConnecting = false
            lastRemark = "SKYFOM"
            Log.i(TAG, "Туннель снят")

            // Disarmed once the core has stopped, so the hard stop cannot kill the process after a
            // clean shutdown.
            disarmHardStop()
            main.post {
                stopForegroundCompat()
                stopSelf()
            }
            emit("disconnected", null)
        }
    }

    /* Полный выход: гасим ядро, снимаем сервис и завершаем процесс. */
    private fun exitApp() {
        // Raised first, so a connection that is running on the worker aborts instead of finishing
        // after the exit.
        cancelRequested = true
        emit("disconnecting", null)
        armHardStop(HARD_STOP_TIMEOUT_MS, "выход")
        worker.execute {
            try {
                Xraycore.stop()
            } catch (t: Throwable) {
                Log.w(TAG, "Ядро остановилось с ошибкой при выходе: $t")
            }
            established = false
            isRunning = false
            lastRemark = "SKYFOM"
            isConnecting = false
            connecting = false
            Log.i(TAG, "Выход: туннель снят, завершаем процесс")
            disarmHardStop()
            main.post {
                stopForegroundCompat()
                stopSelf()
                main.postDelayed({ Process.killProcess(Process.myPid()) }, 300L)
            }
        }
    }

    private fun disarmHardStop() {
        hardStopRunnable?.let { main.removeCallbacks(it) }
        hardStopRunnable = null
    }

    /* Единственный путь доставки статусов: слушателю и плитке шторки. */
    private fun emit(status: String, error: String?) {
        listener?.invoke(status, error)
        // This asks the quick settings tile to rebind, so it reads the static isRunning and
        // isConnecting again.
        TileService.requestListeningState(this, ComponentName(this, SkyfomTileService::class.java))
    }

    private fun stopForegroundCompat() {
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /* Замер пинга по запросу из уведомления — в воркере, не на главном потоке. */
    private fun measureAndShowPing() {
        worker.execute {
            // Only a running tunnel is measured; otherwise the notification gets the "no tunnel"
            // text.
            pingText = if (!isRunning) {
                getString(R.string.ping_no_tunnel)
            } else {
                val ms = measurePingMs()
                if (ms != null) getString(R.string.ping_result, ms)
                else getString(R.string.ping_failed)
            }
            main.post { refreshNotification() }
        }
    }

    /* Время GET до pingUrl через текущую маршрутизацию, мс, либо null при неудаче. */
    private fun measurePingMs(): Long? = try {
        val conn = URL(pingUrl).openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        conn.requestMethod = "GET"
        // The time covers connect, TLS, and the wait for the response status. Only HTTP 200 counts
        // as a result, and each phase is limited to 5 s.
        val t0 = System.currentTimeMillis()
        val code = try { conn.responseCode } catch (t: Throwable) { conn.disconnect(); throw t }
        val ms = System.currentTimeMillis() - t0
        conn.disconnect()
        if (code == 200) ms else null
    } catch (t: Throwable) {
        Log.w(TAG, "Пинг не прошёл: $t")
        null
    }

    /* Протокол исходящего с тегом proxy; при ошибке разбора — пустая строка. */
    private fun protocolOf(json: String) = try {
        // If "outbounds" is missing or the JSON is invalid, the result is "". The first outbound
        // tagged proxy wins. The value only chooses the verification budget.
        val out = JSONObject(json).getJSONArray("outbounds")
        var result = ""
        for (i in 0 until out.length()) {
            val tag = out.getJSONObject(i).optString("tag")
            if (tag == "proxy") {
                result = out.getJSONObject(i).optString("protocol")
                break
            }
        }
        result
    } catch (t: Throwable) {
        ""
    }

    /* Перестраиваем уведомление с актуальным пингом. */
    private fun refreshNotification() {
        // Skipped when the tunnel is down, so a late ping result does not post the notification
        // again after stopForeground removed it.
        if (!isRunning && !established) return
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, buildNotification())
    }

    /* Уведомление с действиями в шторке (пинг / стоп / выход) и результатом
     * последнего пинга второй строкой. */
    private fun buildNotification(): Notification {
        // Each action uses its own request code (0 to 3), so each action gets its own
        // PendingIntent.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val ping = PendingIntent.getService(
            this, 1, Intent(this, SkyfomVpnService::class.java).setAction(ACTION_PING),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stop = PendingIntent.getService(
            this, 2, Intent(this, SkyfomVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val exit = PendingIntent.getService(
            this, 3, Intent(this, SkyfomVpnService::class.java).setAction(ACTION_EXIT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        /* Сервер, а если пинг уже замерен — он второй строкой. */
        val full = pingText?.let { "$currentRemark\n$it" } ?: currentRemark

        val builder = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(currentRemark)
            .setStyle(Notification.BigTextStyle().bigText(full))
            .setSmallIcon(R.drawable.ic_status)
            .setOngoing(true)
            /* Тап по самому уведомлению открывает приложение. */
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_menu_rotate), getString(R.string.notif_action_ping), ping).build())
            .addAction(Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel), getString(R.string.notif_action_stop), stop).build())
            .addAction(Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_lock_power_off), getString(R.string.notif_action_exit), exit).build())
        return builder.build()
    }
}
