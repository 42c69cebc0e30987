/*
 * Runs an accessibility service that turns the on-screen node tree into speech, sounds and
 * vibration, and carries out the user's navigation gestures. Accessibility events update the focus
 * state and trigger announcements. Gestures pass through onGesture and tratarGesto, which map a
 * gesture name to an Acao and send it to moving, activating, scrolling, global actions, the action
 * menu or continuous reading. The methods share the focused node with its key and index, the
 * granularity, the last announcement and counters that cancel stale delayed tasks. Continuous
 * reading advances only when Fala reports that a tagged utterance has finished. onServiceConnected
 * must run first, because fala and sons are assigned there.
 */
package com.soldalia.leitortelas

import android.accessibilityservice.AccessibilityGestureEvent
import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.accessibilityservice.GestureDescription
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Path
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import kotlin.collections.ArrayDeque
import java.util.Locale

/**
 * Serviço de acessibilidade que transforma a árvore de acessibilidade em fala e sons e trata os gestos de navegação.
 */
class LeitorService : AccessibilityService() {

    // silencia a fala enquanto o sensor de proximidade indica algo perto da tela.
    private val ouvinteProximidade = object : SensorEventListener {
        // Stays inert until both the sensor and the speech engine exist. Only the first reading is
        // used: values below maximumRange count as near. For example, with a range of 5, a reading
        // of 0 silences speech and a reading of 5 restores it.
        override fun onSensorChanged(event: SensorEvent?) {
            val sensor = sensorProximidade ?: return
            if (!this@LeitorService::fala.isInitialized) return
            val distancia = event?.values?.firstOrNull() ?: return
            fala.silenciar(distancia < sensor.maximumRange)
        }

        // Accuracy changes have no effect on muting.
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }
    /**
     * Looked up lazily in atualizarSensorProximidade and then reused.
     */
    private var sensorManager: SensorManager? = null
    /**
     * Set to true only when registerListener returns true. It prevents a second registration and
     * tells the code whether there is anything to unregister.
     */
    private var proximidadeRegistrado = false

    // reage a tela ligando, desligando e ao desbloqueio do usuário.
    private val receiverTela = object : BroadcastReceiver() {
        // Runs on the main thread with the rest of the service, so it can touch the navigation
        // fields directly.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                // Turning the screen off ends any continuous reading by moving to a new
                // generation.
                Intent.ACTION_SCREEN_OFF -> pararContinua()
                // Screen-on triggers a lock-screen announcement only while the keyguard is locked.
                // The 600 ms delay gives the lock screen's node tree time to appear before it is
                // collected.
                Intent.ACTION_SCREEN_ON -> if (telaBloqueada()) agendarFocoBloqueio(600L)
                // After the user unlocks, the speech engine is rebuilt through recriarFala.
                Intent.ACTION_USER_UNLOCKED -> recriarFala()
            }
        }
    }

    // reaplica as preferências de fala e do sensor quando mudam.
    private val ouvintePrefs = SharedPreferences.OnSharedPreferenceChangeListener { _, chave ->
        if (::fala.isInitialized) fala.aplicarPrefs()
        // Any preference change reapplies the speech settings. Only the proximity key re-evaluates
        // the sensor, with avisar set so a device without one is reported aloud.
        if (chave == "sensor_proximidade") atualizarSensorProximidade(true)
    }

    // ────────────────────────── estado de navegação ──────────────────────────
    private var focado: AccessibilityNodeInfo? = null
    /**
     * The key built by chaveDe for the focused node, used to find the same node again in a freshly
     * collected list. An empty string means nothing is focused.
     */
    private var chaveFocado = ""
    /**
     * Position of the focus in the last collected list, or -1 when unknown. It is passed to
     * escolherIndiceAtual together with the key.
     */
    private var indiceFocado = -1
    /**
     * When this is not ELEMENTO, left and right swipes step through parts of the focused label
     * instead of moving between elements.
     */
    private var granularidade = Granularidade.ELEMENTO
    /**
     * Index of the last segment read inside the focused label; -1 means none has been read yet.
     */
    private var indiceSegmento = -1

    /**
     * Step counter of continuous reading. Together with geracaoContinua it forms the utterance id
     * that aoTerminarFala checks.
     */
    private var passoContinua = 0
    /**
     * True while speech is paused by the pause gesture. Most actions clear it.
     */
    private var pausado = false
    /**
     * Copy of ultimoAnuncio taken when pausing, replayed on resume when no continuous reading is
     * active.
     */
    private var textoPausado = ""

    // Último anúncio, usado para evitar repetições.
    private var ultimoAnuncio: String = ""
    /**
     * Time of ultimoAnuncio, passed to deveAnunciar to decide whether repeating the same text is
     * allowed.
     */
    private var ultimoAnuncioMs = 0L

    /**
     * Key of the last window change in the form "class|text", used with ultimaJanelaMs to drop
     * repeats.
     */
    private var ultimaJanela: String = ""
    private var ultimaJanelaMs = 0L
    /**
     * Limits the scroll sound from TYPE_VIEW_SCROLLED to one every 600 ms.
     */
    private var ultimaRolagemMs = 0L
    /**
     * Limits the full-screen label snapshot in registrarContextoBeta to one every 2 s.
     */
    private var ultimoContextoBetaMs = 0L

    /**
     * Last gesture action and when it happened; gestoRepetido compares a new action against them.
     */
    private var ultimaAcaoProtegida: Acao? = null
    private var ultimaAcaoMs = 0L

    // Token incrementado em todo evento/gesto significativo; tarefas agendadas com token antigo são ignoradas.
    private var tokenNavegacao = 0

    // texto a anunciar quando o dedo sair da tela.
    private var pendenteSoltarDedo = ""

    // menu de ações do item focado: enquanto aberto, deslizar escolhe a ação, toque duplo executa, voltar fecha.
    private var menuAcoes: List<Pair<Int, String>> = emptyList()
    /**
     * Selected entry in menuAcoes; -1 whenever the menu is closed.
     */
    private var indiceMenuAcoes = -1

    // token do hover, incrementado ao entrar e sair do hover.
    private var tokenHover = 0

    /**
     * True from iniciarContinua until pararContinua. While true, text-change and notification text
     * are not spoken.
     */
    private var leituraContinua = false

    // geração da leitura contínua: fins de fala de gerações antigas são ignorados.
    private var geracaoContinua = 0

    // falhas de fala seguidas na leitura contínua; três seguidas interrompem a leitura.
    private var errosContinua = 0

    /**
     * Stays null until looked up, and stays null on devices without a proximity sensor.
     */
    private var sensorProximidade: Sensor? = null

    /**
     * Each access asks Prefs.de for the preferences, so no instance is held by the service.
     */
    private val prefs: SharedPreferences get() = Prefs.de(this)

    /**
     * Each access creates a new Handler on the main looper, so every posted or delayed task runs
     * on the main thread.
     */
    private val handler: Handler get() = Handler(mainLooper)

    /**
     * Assigned in onServiceConnected and replaced in recriarFala. Code that can run earlier checks
     * isInitialized first.
     */
    private lateinit var fala: Fala
    private lateinit var sons: Sons

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Runs before the engines are created, so the runtime flags are in place before any event
        // arrives.
        reforcarServiceInfo()

        fala = Fala(this)
        sons = Sons(this)
        // The finish callback is posted to the main thread, where events and gestures change the
        // same continuous-reading fields.
        fala.aoTerminar = { id, erro -> aoTextoEFlag(this, id, erro) }

        val filtroTela = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_UNLOCKED)
        }
        // From Android 13 the export flag can be passed. RECEIVER_NOT_EXPORTED keeps other apps
        // from delivering to this receiver, while the screen and unlock actions come from the
        // system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiverTela, filtroTela, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(receiverTela, filtroTela)
        }

        // SharedPreferences holds its listeners weakly, so keeping ouvintePrefs in a field is what
        // keeps this registration alive.
        prefs.registerOnSharedPreferenceChangeListener(ouvintePrefs)

        // First sensor setup, done without avisar, so a missing sensor is not announced at
        // startup.
        atualizarSensorProximidade()

        sons.tocar("ligar")
        // Calls fala.falar directly instead of anunciar, so the greeting skips the repeat check
        // and does not set ultimoAnuncio.
        fala.falar("Sonora ligada. Deslize para a direita para ouvir o próximo elemento.")
    }

    // garante em tempo de execução as flags, eventos e tipos de retorno de que o serviço precisa.
    private fun reforcarServiceInfo() {
        try {
            // Without a current service info there is nothing to reinforce, and the configuration
            // declared for the service stays as it is.
            val info = serviceInfo ?: return
            // Flags, event types and feedback types are OR-ed into the existing values, so
            // anything already declared is kept and only missing bits are added.
            info.flags = info.flags or
                AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE or
                AccessibilityServiceInfo.FLAG_SERVICE_HANDLES_DOUBLE_TAP or
                AccessibilityServiceInfo.FLAG_REQUEST_MULTI_FINGER_GESTURES or
                AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS or
                AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS or
                AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS
            info.eventTypes = info.eventTypes or
                AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED or
                AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED or
                AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED or
                AccessibilityEvent.TYPE_VIEW_HOVER_ENTER or
                AccessibilityEvent.TYPE_VIEW_HOVER_EXIT or
                AccessibilityEvent.TYPE_VIEW_CLICKED or
                AccessibilityEvent.TYPE_VIEW_LONG_CLICKED or
                AccessibilityEvent.TYPE_VIEW_SCROLLED or
                AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED or
                AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED or
                AccessibilityEvent.TYPE_ANNOUNCEMENT
            info.feedbackType = info.feedbackType or
                AccessibilityServiceInfo.FEEDBACK_SPOKEN or
                AccessibilityServiceInfo.FEEDBACK_AUDIBLE or
                AccessibilityServiceInfo.FEEDBACK_HAPTIC
            // Events of the same type are delivered at most once every 50 ms.
            info.notificationTimeout = 50L
            // Any failure here is swallowed, leaving the declared configuration in effect.
            setServiceInfo(info)
        } catch (e: Exception) {
        }
    }

    // recria o motor de fala e fecha o anterior.
    private fun recriarFala() {
        // Reading fala before it was ever assigned throws, which is caught, so an unlock broadcast
        // before connection does nothing. The new engine gets its callback before the old one is
        // closed, so fala always refers to a usable engine.
        try {
            val antiga = fala
            fala = Fala(this)
            fala.aoTerminar = { id, erro -> aoTextoEFlagSecundario(this, id, erro) }
            antiga.fechar()
        } catch (e: Exception) {
        }
    }

    /**
     * Handles three cases. If the sensor is enabled but missing, it may warn and then returns. If
     * enabled and not yet registered, it registers the listener. If disabled, it unregisters and
     * unmutes. When the sensor is enabled and already registered, nothing changes.
     */
    private fun atualizarSensorProximidade(avisar: Boolean = false) {
        try {
            if (sensorManager == null) sensorManager = getSystemService(SensorManager::class.java)
            if (sensorProximidade == null) sensorProximidade = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
            val ligado = Prefs.sensorProximidade(prefs)
            val sensor = sensorProximidade
            // The preference stays on even without hardware; only the spoken warning tells the
            // user it has no effect.
            if (ligado && sensor == null) {
                if (avisar && ::fala.isInitialized) {
                    anunciar(
                        "Este aparelho não tem sensor de proximidade. A opção ficou ligada, mas não vai silenciar a fala.",
                        prioridade = true
                    )
                }
                return
            }
            // The registration flag takes the result of registerListener, so a failed registration
            // is retried on the next preference change.
            if (ligado && sensor != null && !proximidadeRegistrado) {
                proximidadeRegistrado = sensorManager?.registerListener(
                    ouvinteProximidade, sensor, SensorManager.SENSOR_DELAY_NORMAL
                ) == true
            } else if (!ligado) {
                // Speech is unmuted after unregistering, so a near reading taken just before the
                // switch-off does not leave speech silenced.
                if (proximidadeRegistrado) sensorManager?.unregisterListener(ouvinteProximidade)
                proximidadeRegistrado = false
                if (::fala.isInitialized) fala.silenciar(false)
            }
        } catch (e: Exception) {
        }
    }

    override fun onDestroy() {
        // Unregisters the sensor and unmutes before the engines are closed. Each unregister runs
        // inside runCatching, because unregistering a receiver that was never registered throws.
        runCatching { sensorManager?.unregisterListener(ouvinteProximidade) }
        if (::fala.isInitialized) fala.silenciar(false) // se o serviço cair com o celular no rosto, não prender a proximidade.
        runCatching { unregisterReceiver(receiverTela) }
        runCatching { prefs.unregisterOnSharedPreferenceChangeListener(ouvintePrefs) }
        if (::sons.isInitialized) {
            // The "desligar" sound is played before sons is closed.
            sons.tocar("desligar")
            sons.fechar()
        }
        if (::fala.isInitialized) fala.fechar()
        super.onDestroy()
    }

    /**
     * Stops speech and any continuous reading, but keeps the focus state.
     */
    override fun onInterrupt() {
        pararContinua()
        if (::fala.isInitialized) fala.parar()
    }

    // ────────────────────────── entrada: eventos ──────────────────────────

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Every event is ignored until onServiceConnected has created the speech engine.
        if (event == null || !::fala.isInitialized) return
        when (event.eventType) {
            AccessibilityEvent.TYPE_VIEW_CLICKED, AccessibilityEvent.TYPE_VIEW_LONG_CLICKED -> {
                sons.tocar(somDe(EventoSom.CLIQUE))
            }
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED -> {
                // Typing feedback is muted during continuous reading, so it does not cut into the
                // reading.
                if (leituraContinua) return
                val fonte = event.source
                // Password fields announce only a generic phrase, never the characters typed.
                val texto = if (fonte != null && fonte.isPassword) {
                    "caractere inserido"
                } else {
                    // The typed text is the addedCount characters of the joined event text from
                    // fromIndex, or the last ones when the event gives no index. For example, text
                    // "casa" with fromIndex 1 and addedCount 2 gives "as".
                    val adicionados = event.addedCount
                    val atual = event.text?.joinToString("") ?: ""
                    if (adicionados > 0 && atual.isNotEmpty()) {
                        if (event.fromIndex >= 0) atual.drop(event.fromIndex).take(adicionados) else atual.takeLast(adicionados)
                    } else {
                        // An event that neither adds nor removes characters produces no sound and
                        // no speech.
                        if (event.removedCount <= 0) return
                        sons.tocar("apagar")
                        "apagado"
                    }
                }
                anunciar(texto, prioridade = true)
            }
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                // contentDescription is used only when the event's text list is null. An empty
                // list gives an empty string and nothing is spoken.
                val texto = event.text?.joinToString(" ")?.trim()
                    ?: event.contentDescription?.toString()?.trim()
                    ?: ""
                val classe = event.className?.toString() ?: ""
                val agora = System.currentTimeMillis()
                val chave = "$classe|$texto"
                // ignora a mesma janela repetida em menos de um segundo.
                if (chave == ultimaJanela && agora - ultimaJanelaMs <= 1000L) return
                ultimaJanela = chave
                ultimaJanelaMs = agora
                // Bumping the token cancels delayed tasks from before the window change, such as a
                // pending scroll destination or auto-start.
                tokenNavegacao++
                pararContinua()
                // A Toast window keeps the current focus and action menu, so the user stays where
                // they were. Other window changes clear both.
                if (!classe.contains("Toast")) {
                    limparFoco()
                    fecharMenuAcoes()
                }
                // Granularity and segment position reset on every accepted window change, toasts
                // included.
                granularidade = Granularidade.ELEMENTO
                indiceSegmento = -1
                sons.tocar(somDaJanela(classe))
                if (texto.isNotEmpty()) anunciar(texto)
                // Automatic continuous reading applies only to windows of other apps. It starts
                // after 1400 ms if no navigation happened meanwhile, nothing is already reading,
                // and the preference is still on.
                if (Prefs.leituraContinuaAuto(prefs) && event.packageName?.toString() != packageName) {
                    val token = tokenNavegacao
                    handler.postDelayed({ executarComIndice(token, this) }, 1400L)
                }
            }
            AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED -> {
                // The notification sound always plays; the text is spoken only outside continuous
                // reading, prefixed with "Notificação:".
                sons.tocar("notificacao")
                if (!leituraContinua) {
                    val texto = event.text?.joinToString(" ")?.trim() ?: ""
                    if (texto.isNotEmpty()) anunciar("Notificação: $texto")
                }
            }
            AccessibilityEvent.TYPE_VIEW_HOVER_ENTER, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED -> {
                val fonte = event.source ?: return
                val info = converter(fonte)
                // Nodes that converter reports as having no content do not take focus.
                if (!info.temConteudo) return
                // Skips the node that already has focus. This includes the focus event produced by
                // focar's own ACTION_ACCESSIBILITY_FOCUS, because chaveFocado is set before that
                // action runs.
                if (chaveDe(fonte) == chaveFocado) return
                tokenNavegacao++
                fecharMenuAcoes()
                pararContinua()
                pausado = false
                granularidade = Granularidade.ELEMENTO
                // obtain keeps a separate copy of the event source as the focused node.
                focado = AccessibilityNodeInfo.obtain(fonte)
                chaveFocado = chaveDe(fonte)
                indiceFocado = -1
                indiceSegmento = -1
                sons.tocar(somDoFoco(info), true)
                val texto = descrever(info, Prefs.verbosidade(prefs))
                anunciar(texto, prioridade = true)
                // For hover only: after 650 ms, speech is cut if no hover exit or new hover has
                // happened, nothing newer was announced, and Fala still reports speaking.
                if (event.eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
                    val token = ++tokenHover
                    handler.postDelayed({ executarComIndiceETexto(token, this, texto) }, 650L)
                }
                // Writes the new focus to the shared preferences for the beta features.
                registrarContextoBeta(info)
            }
            AccessibilityEvent.TYPE_VIEW_HOVER_EXIT -> {
                // Invalidates the 650 ms hover timer. The text stored while the finger was down is
                // spoken only now, once the finger has left.
                tokenHover++
                if (pendenteSoltarDedo.isBlank()) return
                // The pending text is cleared before speaking, so a later exit does not repeat it.
                val texto = pendenteSoltarDedo
                pendenteSoltarDedo = ""
                anunciar(texto, prioridade = true)
            }
            AccessibilityEvent.TYPE_VIEW_SCROLLED -> {
                val agora = System.currentTimeMillis()
                // Plays at most one scroll sound per 600 ms, however many scroll events arrive.
                if (agora - ultimaRolagemMs > 600L) {
                    ultimaRolagemMs = agora
                    sons.tocar("rolagem")
                }
            }
        }
    }

    // ────────────────────────── entrada: gestos ──────────────────────────

    override fun onGesture(event: AccessibilityGestureEvent): Boolean {
        // Action of the gesture's last motion event, or null if it cannot be read. dedoAindaNaTela
        // uses it to tell whether the finger is still down.
        val acaoUltimoEvento = runCatching { event.motionEvents.lastOrNull()?.actionMasked }.getOrNull()
        val dedoNaTela = dedoAindaNaTela(acaoUltimoEvento)
        val nome = nomeDoGesto(event.gestureId)
        val acao = MapaGestos.acaoDe(nome)

        // A finished gesture takes the normal path through onGesture(Int).
        if (!dedoNaTela) return onGesture(event.gestureId)

        return when (acao) {
            // com o dedo ainda na tela, move o foco sem falar e guarda a descrição para quando o dedo sair.
            Acao.PROXIMO, Acao.ANTERIOR -> {
                try {
                    tokenNavegacao++
                    somDoGesto(nome)?.let { sons.tocar(it, true) }
                    // Current speech is stopped, and mover is called with soltarDedo false, so the
                    // new focus is silent and its text waits for the finger to lift.
                    fala.parar()
                    pendenteSoltarDedo = ""
                    mover(if (acao == Acao.PROXIMO) 1 else -1, soltarDedo = false)
                    // A segment stored by mover is kept; otherwise the focus description is
                    // stored. It expires after 5 s, and is cleared only if it is still the exact
                    // same text, so a newer pending text survives.
                    focadoValido()?.let { foco ->
                        val texto = pendenteSoltarDedo.ifEmpty { descrever(converter(foco), Prefs.verbosidade(prefs)) }
                        pendenteSoltarDedo = texto
                        handler.postDelayed({ executarComTexto(this, texto) }, 5000L)
                    }
                    true
                } catch (e: Exception) {
                    // If the silent move fails, the gesture falls back to normal handling.
                    onGesture(event.gestureId)
                }
            }
            else -> onGesture(event.gestureId)
        }
    }

    /**
     * Returns false before the speech engine exists. After that it returns true even when
     * tratarGesto throws, because the failure is reported with a sound and a message instead.
     */
    override fun onGesture(gesto: Int): Boolean {
        if (!::fala.isInitialized) return false
        var tratado = true
        try {
            tratado = tratarGesto(gesto)
        } catch (e: Exception) {
            try {
                sons.tocar("erro", true)
                anunciar("Algo falhou neste gesto. Tente de novo.", prioridade = true)
            } catch (e2: Exception) {
            }
        }
        return tratado
    }

    /**
     * These names are the keys used by MapaGestos and somDoGesto. Unknown codes become
     * "desconhecido_" plus the code, which keeps each one distinct.
     */
    private fun nomeDoGesto(codigo: Int): String = when (codigo) {
        GESTURE_SWIPE_UP -> "deslizar_cima"
        GESTURE_SWIPE_DOWN -> "deslizar_baixo"
        GESTURE_SWIPE_LEFT -> "deslizar_esquerda"
        GESTURE_SWIPE_RIGHT -> "deslizar_direita"
        GESTURE_SWIPE_RIGHT_AND_LEFT -> "direita_depois_esquerda"
        GESTURE_SWIPE_DOWN_AND_UP -> "baixo_cima"
        GESTURE_SWIPE_LEFT_AND_UP -> "esquerda_cima"
        GESTURE_SWIPE_RIGHT_AND_DOWN -> "direita_baixo"
        GESTURE_SWIPE_DOWN_AND_RIGHT -> "baixo_direita"
        GESTURE_DOUBLE_TAP -> "toque_duplo"
        GESTURE_DOUBLE_TAP_AND_HOLD -> "toque_duplo_segurar"
        GESTURE_2_FINGER_SINGLE_TAP -> "dois_dedos_toque"
        GESTURE_2_FINGER_DOUBLE_TAP -> "dois_dedos_toque_duplo"
        GESTURE_3_FINGER_SINGLE_TAP -> "tres_dedos_toque"
        GESTURE_2_FINGER_SWIPE_UP -> "dois_dedos_deslizar_cima"
        GESTURE_2_FINGER_SWIPE_DOWN -> "dois_dedos_deslizar_baixo"
        GESTURE_2_FINGER_SWIPE_RIGHT -> "dois_dedos_deslizar_direita"
        else -> "desconhecido_$codigo"
    }

    /**
     * Works through the steps in order: training mode, the repeat guard, the gesture sound,
     * lock-screen overrides, the open action menu, and finally the action itself.
     */
    private fun tratarGesto(codigo: Int): Boolean {
        val nome = nomeDoGesto(codigo)
        val acao = MapaGestos.acaoDe(nome)
        // Bumped before anything else, so every handled gesture cancels older delayed tasks.
        tokenNavegacao++

        // modo treino dentro do próprio app: só anuncia o gesto reconhecido, exceto ativar.
        if (Treino.ativo && rootInActiveWindow?.packageName == packageName && acao != Acao.ATIVAR) {
            sons.tocar("foco", true)
            anunciar("Gesto reconhecido: ${MapaGestos.descricaoPtBr[nome] ?: nome}", prioridade = true)
            return true
        }

        // ignora a repetição acidental de uma ação protegida.
        val agora = System.currentTimeMillis()
        // A repeat only plays the limit sound. The stored action and time are not updated, so the
        // window keeps counting from the first gesture.
        if (gestoRepetido(ultimaAcaoProtegida, ultimaAcaoMs, acao, agora)) {
            sons.tocar("limite", true)
            return true
        }
        // Every accepted action is recorded here, including NENHUMA.
        ultimaAcaoProtegida = acao
        ultimaAcaoMs = agora

        somDoGesto(nome)?.let { sons.tocar(it, true) }

        // na tela de bloqueio, estes gestos desbloqueiam ou abrem as notificações; os demais seguem normalmente.
        if (telaBloqueada()) {
            when (acao) {
                Acao.ROLAR_TRAS, Acao.GRANULARIDADE_ANTERIOR -> {
                    deslizarParaDesbloquear(); return true
                }
                Acao.ROLAR_FRENTE -> {
                    global(GLOBAL_ACTION_NOTIFICATIONS, "notificacao", "Notificações"); return true
                }
                else -> Unit
            }
        }
        // The open menu handles the gesture first. When it returns false it has already closed
        // itself, and the action runs normally.
        if (menuAcoes.isNotEmpty() && tratarGestoMenu(acao)) return true

        when (acao) {
            Acao.PROXIMO -> mover(1)
            Acao.ANTERIOR -> mover(-1)
            Acao.GRANULARIDADE_PROXIMA -> trocarGranularidade(1)
            Acao.GRANULARIDADE_ANTERIOR -> trocarGranularidade(-1)
            Acao.ATIVAR -> ativar(longo = false)
            Acao.ATIVAR_LONGO -> ativar(longo = true)
            Acao.ROLAR_FRENTE -> rolar(paraFrente = true)
            Acao.ROLAR_TRAS -> rolar(paraFrente = false)
            Acao.VOLTAR -> global(GLOBAL_ACTION_BACK, "voltar", "Voltar")
            Acao.INICIO -> global(GLOBAL_ACTION_HOME, "inicio", "Tela inicial")
            Acao.RECENTES -> global(GLOBAL_ACTION_RECENTS, "recentes", "Aplicativos recentes")
            Acao.NOTIFICACOES -> global(GLOBAL_ACTION_NOTIFICATIONS, "notificacao", "Notificações")
            Acao.ACOES_ITEM -> abrirMenuAcoes()
            Acao.LEITURA_CONTINUA -> iniciarContinua()
            // Speech is stopped before the confirmation, so the confirmation is what the user
            // hears.
            Acao.PARAR_FALA -> { pararContinua(); fala.parar(); anunciar("Fala parada", prioridade = true) }
            Acao.PAUSAR_RETOMAR -> pausarRetomar()
            Acao.NENHUMA -> { sons.tocar("limite", true); anunciar("Gesto não reconhecido", prioridade = true) }
        }

        return true
    }

    /**
     * The action's sound plays before performGlobalAction. If the action fails on the lock screen,
     * the message points to the two-finger unlock swipe.
     */
    private fun global(acaoGlobal: Int, som: String, texto: String) {
        pararContinua()
        pausado = false
        sons.tocar(som, true)
        if (!performGlobalAction(acaoGlobal)) {
            sons.tocar("erro", true)
            anunciar(
                if (telaBloqueada()) "Na tela de bloqueio isso não funciona. Deslize com dois dedos para cima para desbloquear."
                else "Não consegui: $texto",
                prioridade = true
            )
        } else {
            anunciar(texto, prioridade = true)
        }
    }

    // ────────────────────────── coleta da árvore ──────────────────────────

    // junta os nós da janela principal e os botões da barra de navegação, em ordem de leitura.
    private fun coletar(): List<AccessibilityNodeInfo> {
        // Summary of a window used to rank candidates: its kind, root, active and focused flags,
        // and layer.
        class Janela(
            val tipo: TipoJanela,
            val raiz: AccessibilityNodeInfo,
            override val ativa: Boolean,
            override val focada: Boolean,
            override val camada: Int
        ) : JanelaOrdenavel

        val alturaTela = resources.displayMetrics.heightPixels
        // Listing windows can throw or return nothing. Either way the code falls back to the
        // active window's root alone.
        val janelas = try {
            windows ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
        if (janelas.isEmpty()) {
            val raiz = rootInActiveWindow ?: return emptyList()
            val nos = coletarArvore(raiz)
            // ordenarIndices returns positions in reading order, and the nodes are mapped back
            // through those positions. For example, [2, 0, 1] gives nos[2], nos[0], nos[1].
            return ordenarIndices(nos.map(::converter)).map { nos[it] }
        }
        // Windows whose root cannot be read are dropped. The rest are classified by type and by
        // the top and bottom of their bounds against the screen height.
        val lista = janelas.mapNotNull { janela ->
            val raiz = try {
                janela.root
            } catch (e: Exception) {
                null
            }
            raiz?.let {
                val r = Rect()
                janela.getBoundsInScreen(r)
                Janela(
                    classificarJanela(janela.type, r.top, r.bottom, alturaTela),
                    it, janela.isActive, janela.isFocused, janela.layer
                )
            }
        }
        // compareBy ranks focused first, then active, then the highest layer, so maxWithOrNull
        // picks the focused full-screen system window when there is one.
        var escolhida = lista.filter { it.tipo == TipoJanela.SISTEMA_CHEIA }
            .maxWithOrNull(compareBy<Janela>({ it.focada }, { it.ativa }, { it.camada }))
        val aplicativo = lista.filter { it.tipo == TipoJanela.APLICATIVO }
            .maxWithOrNull(compareBy<Janela>({ it.focada }, { it.ativa }, { it.camada }))
        // The app window is used if there is no full-screen system window, or if that window is
        // neither focused nor active while the screen is unlocked. On the lock screen a system
        // window is kept anyway.
        if ((escolhida == null || (!escolhida.focada && !escolhida.ativa && !telaBloqueada())) && aplicativo != null) {
            escolhida = aplicativo
        }
        val nos = mutableListOf<AccessibilityNodeInfo>()
        if (escolhida != null) {
            nos.addAll(coletarArvore(escolhida.raiz))
        } else {
            rootInActiveWindow?.let { nos.addAll(coletarArvore(it)) }
        }
        // Navigation bar nodes are added only if ehBotaoNavegacao accepts them and they are
        // visible with non-empty bounds. The final sort then places them among the main window's
        // nodes.
        for (barra in lista.filter { it.tipo == TipoJanela.BARRA_NAVEGACAO }) {
            for (n in coletarArvore(barra.raiz)) {
                val info = converter(n)
                if (ehBotaoNavegacao(info.rotulo, info.clicavel, info.focavel) &&
                    info.visivel && info.direita > info.esquerda && info.baixo > info.topo
                ) {
                    nos.add(n)
                }
            }
        }
        return ordenarIndices(nos.map(::converter)).map { nos[it] }
    }

    // percorre a árvore em pré-ordem.
    private fun coletarArvore(raiz: AccessibilityNodeInfo): List<AccessibilityNodeInfo> {
        // Visits the tree depth-first in pre-order using an explicit stack. Children are pushed
        // last to first, so the first child is visited first. For example, with children A and B,
        // A's whole subtree comes before B. Every reachable node is returned, visible or not.
        val nos = mutableListOf<AccessibilityNodeInfo>()
        val pilha = ArrayDeque<AccessibilityNodeInfo>()
        pilha.addLast(raiz)
        while (pilha.isNotEmpty()) {
            val n = pilha.removeLast()
            nos.add(n)
            for (i in n.childCount - 1 downTo 0) n.getChild(i)?.let(pilha::addLast)
        }
        return nos
    }

    /**
     * Takes a snapshot of the node's properties as NoInfo. The total row count comes from the
     * parent's collectionInfo and is -1 when missing. Heading status is read only on Android 9 and
     * later. Importance defaults to true if reading it throws.
     */
    private fun converter(no: AccessibilityNodeInfo): NoInfo {
        val r = Rect()
        no.getBoundsInScreen(r)
        val item = no.collectionItemInfo
        val totalLinhas = no.parent?.collectionInfo?.rowCount ?: -1
        val importante = try {
            no.isImportantForAccessibility
        } catch (e: Exception) {
            true
        }
        return NoInfo(
            no.text?.toString() ?: "",
            no.contentDescription?.toString() ?: "",
            no.className?.toString() ?: "",
            r.left, r.top, r.right, r.bottom,
            no.isVisibleToUser,
            no.isClickable,
            no.isEditable,
            no.isCheckable,
            no.isChecked,
            no.isEnabled,
            no.isSelected,
            no.isPassword,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) no.isHeading else false,
            no.isFocusable,
            no.isLongClickable,
            importante,
            item?.rowIndex ?: -1,
            totalLinhas
        )
    }

    /**
     * The key combines package, class, view id, bounds, text, description, row and password flag.
     * A node that moves or changes its text gets a different key.
     */
    private fun chaveDe(no: AccessibilityNodeInfo): String {
        val r = Rect()
        no.getBoundsInScreen(r)
        return chaveNo(
            no.packageName?.toString() ?: "",
            no.className?.toString() ?: "",
            no.viewIdResourceName ?: "",
            r.left, r.top, r.right, r.bottom,
            no.text?.toString() ?: "",
            no.contentDescription?.toString() ?: "",
            no.collectionItemInfo?.rowIndex ?: -1,
            no.isPassword
        )
    }

    /**
     * First walks up from the focus, the focus itself included, and uses the first scrollable node
     * that accepts the action. Otherwise it gathers every scrollable node of the active window and
     * lets escolherRolavel choose one by area. A negative choice means nothing scrolled.
     */
    private fun rolarAncestral(paraFrente: Boolean): Boolean {
        val acao = if (paraFrente) {
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
        } else {
            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
        }
        focadoValido()?.let { inicial ->
            var cur: AccessibilityNodeInfo? = inicial
            while (cur != null) {
                if (cur.isScrollable && cur.performAction(acao)) return true
                cur = cur.parent
            }
        }
        val raiz = rootInActiveWindow ?: return false
        val rolaveis = mutableListOf<AccessibilityNodeInfo>()
        val pilha = ArrayDeque<AccessibilityNodeInfo>()
        pilha.addLast(raiz)
        while (pilha.isNotEmpty()) {
            val n = pilha.removeLast()
            if (n.isScrollable) rolaveis.add(n)
            for (i in n.childCount - 1 downTo 0) n.getChild(i)?.let(pilha::addLast)
        }
        val areas = rolaveis.map { converter(it).area }
        val escolhido = escolherRolavel(areas)
        return escolhido >= 0 && rolaveis[escolhido].performAction(acao)
    }

    // ────────────────────────── navegação (gestos esquerda/direita) ──────────────────────────

    private fun mover(delta: Int, soltarDedo: Boolean = true) {
        // Continuous reading stops on any manual move. The method first tries to step through
        // segments of the focused label, then moves between elements, and scrolls when it reaches
        // either end of the list.
        pararContinua()
        pausado = false
        val atual = focadoValido()

        // navegação por partes dentro do elemento quando a granularidade não é elemento.
        if (granularidade != Granularidade.ELEMENTO && atual != null) {
            // Passwords are never split. When proximoSegmento returns a negative index the
            // segments are used up, and the move continues to the neighbouring element.
            val no = converter(atual)
            if (!no.senha) {
                val segs = segmentos(no.rotulo, granularidade)
                val novoIndice = proximoSegmento(indiceSegmento, segs.size, delta)
                if (novoIndice >= 0) {
                    indiceSegmento = novoIndice
                    sons.tocar(somDe(EventoSom.FOCO_NAO_FOCAVEL), true)
                    val segTxt = segs[novoIndice]
                    // With the finger still down, the segment is stored for release instead of
                    // spoken.
                    if (soltarDedo) anunciar(segTxt, prioridade = true) else pendenteSoltarDedo = segTxt
                    return
                }
            }
        }

        val alvos = coletar()
        if (alvos.isEmpty()) {
            sons.tocar("erro", true)
            anunciar("Nenhum elemento legível nesta tela", prioridade = true)
            return
        }
        val chaves = alvos.map(::chaveDe)
        // escolherIndiceAtual finds the focus in the fresh list from its key and its last index. A
        // negative result means it was not found.
        val indiceAtual = escolherIndiceAtual(chaves, chaveFocado, indiceFocado)
        // With no current focus, forward starts at the first element and backward at the last. For
        // example, with 10 targets and delta -1, the index is 9.
        val proximo = if (indiceAtual < 0) (if (delta > 0) 0 else alvos.lastIndex) else indiceSeguinte(indiceAtual, alvos.size, delta)
        if (proximo < 0) {
            // no limite da lista, tenta rolar e focar o primeiro item novo.
            if (rolarAncestral(paraFrente = delta > 0)) {
                sons.tocar("rolagem", true)
                anunciar(if (delta > 0) "Rolando para continuar" else "Rolando para trás", prioridade = true)
                // The keys seen before scrolling are passed on, so destinoAposRolagem can pick an
                // element that was not on screen before.
                agendarDestinoRolagem(
                    antes = chaves.toSet(),
                    delta = delta,
                    acao = { nova, destino ->
                        sons.tocar(somDoFoco(converter(nova[destino])), true)
                        focar(nova[destino], soltarDedo, destino, nova.size)
                        if (!soltarDedo) {
                            // When the finger is still down, focar stays silent and the new
                            // description waits in pendenteSoltarDedo.
                            pendenteSoltarDedo = descrever(converter(nova[destino]), Prefs.verbosidade(prefs))
                        }
                    },
                    sem = { aoInvocarComIndice(delta, this) }
                )
            } else {
                sons.tocar("limite", true)
                anunciar(if (delta > 0) "Último elemento da tela" else "Primeiro elemento da tela", prioridade = true)
            }
            return
        }
        val no = alvos[proximo]
        sons.tocar(somDoFoco(converter(no)), true)
        // Only a plain element move vibrates; segment steps and scroll destinations do not.
        vibrarCurto()
        focar(no, soltarDedo, proximo, alvos.size)
    }

    // espera a rolagem assentar e procura o destino; tenta uma segunda vez antes de desistir.
    private fun agendarDestinoRolagem(
        antes: Set<String>,
        delta: Int,
        tentativa: Int = 0,
        acao: (List<AccessibilityNodeInfo>, Int) -> Unit,
        sem: () -> Unit
    ) {
        // Any navigation after scheduling cancels the search. The first try runs after 450 ms and
        // a second after another 700 ms, so sem runs at most about 1150 ms after the scroll.
        val token = tokenNavegacao
        handler.postDelayed({
            if (token != tokenNavegacao) return@postDelayed
            val alvos = coletar()
            val depois = alvos.map(::chaveDe)
            val destino = destinoAposRolagem(antes, depois, delta)
            if (destino >= 0) acao(alvos, destino)
            else if (tentativa == 0) agendarDestinoRolagem(antes, delta, 1, acao, sem)
            else sem()
        }, if (tentativa == 0) 450L else 700L)
    }

    // foca e anuncia o primeiro elemento da tela de bloqueio.
    private fun agendarFocoBloqueio(atrasoMs: Long) {
        val token = tokenNavegacao
        handler.postDelayed({ executarComIndiceSecundario(token, this) }, atrasoMs)
    }

    // ────────────────────────── foco ──────────────────────────

    private fun focar(no: AccessibilityNodeInfo, falar: Boolean = true, indice: Int = -1, total: Int = -1) {
        // Stores a copy of the node with its key and index, and resets the segment position before
        // asking the node to take accessibility focus.
        focado = AccessibilityNodeInfo.obtain(no)
        chaveFocado = chaveDe(no)
        indiceFocado = indice
        indiceSegmento = -1
        no.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)
        if (falar) anunciar(descrever(converter(no), Prefs.verbosidade(prefs), indice, total), prioridade = true)
        // Context is recorded whether or not the node is spoken.
        registrarContextoBeta(converter(no), indice)
    }

    /**
     * Atualiza o nó focado antes do uso. Se sumiu ou ficou invisível, limpa o foco e devolve nulo.
     */
    private fun focadoValido(): AccessibilityNodeInfo? {
        // refresh updates the node from the live view. A failed refresh, an exception or
        // invisibility all clear the focus. A live node also refreshes chaveFocado, because its
        // text or bounds may have changed.
        val no = focado ?: return null
        val vivo = runCatching { no.refresh() && no.isVisibleToUser }.getOrDefault(false)
        return if (vivo) {
            no.also { chaveFocado = chaveDe(it) }
        } else {
            limparFoco()
            null
        }
    }

    /**
     * Granularity is left untouched; only the focus and its positions are reset.
     */
    private fun limparFoco() {
        focado = null
        chaveFocado = ""
        indiceFocado = -1
        indiceSegmento = -1
    }

    // grava nas preferências o contexto do foco atual para os recursos beta.
    private fun registrarContextoBeta(no: NoInfo, indice: Int = -1) {
        // Position, label and index are written on every call. The horizontal centre is normalised
        // to the screen width. For example, bounds from 100 to 300 on a 1080-pixel screen give 200
        // / 1080 ≈ 0.185. With no focused node the bounds stay zero and x is 0.
        try {
            val r = Rect()
            focado?.getBoundsInScreen(r)
            val largura = resources.displayMetrics.widthPixels.coerceAtLeast(1)
            val x = ((r.left + r.right) / 2f / largura).coerceIn(0f, 1f)
            val agora = System.currentTimeMillis()
            val editor = prefs.edit()
                .putFloat("beta_foco_x", x)
                .putString("beta_foco_rotulo", if (no.senha) "campo de senha" else no.rotulo)
                .putInt("beta_foco_indice", indice)
            if (agora - ultimoContextoBetaMs > 2000L) {
                ultimoContextoBetaMs = agora
                // The snapshot covers at most the first 60 collected nodes, each described at
                // NORMAL verbosity, with password fields replaced by a generic label.
                val rotulos = coletar().take(60).map { n ->
                    val info = converter(n)
                    if (info.senha) "campo de senha" else descrever(info, Verbosidade.NORMAL)
                }
                editor.putString("beta_contexto_rotulos", rotulos.joinToString("\n"))
                editor.putString("beta_contexto_pacote", rootInActiveWindow?.packageName?.toString() ?: "")
                if (Prefs.beta(prefs, "beta_aprendizado_local") && no.rotulo.isNotBlank() && !no.senha) {
                    // Local history counts visits per label, keyed by the label's first 40
                    // characters. It skips blank labels and passwords.
                    val chave = "beta_hist_" + no.rotulo.take(40)
                    editor.putInt(chave, prefs.getInt(chave, 0) + 1)
                }
            }
            // apply stores the edits in memory and writes them to disk in the background.
            editor.apply()
        } catch (e: Exception) {
        }
    }

    // ────────────────────────── ativar / granularidade / rolar ──────────────────────────

    private fun ativar(longo: Boolean) {
        // Decides from the focused node and up to six ancestors what to perform. It then reports
        // success or failure with a sound, a vibration and speech.
        pararContinua()
        pausado = false
        val no = focadoValido()
        if (no == null) {
            sons.tocar("erro", true)
            anunciar("Nenhum elemento focado. Deslize para a direita primeiro.", prioridade = true)
            return
        }
        val info = converter(no)
        // botões da barra de navegação: clica e, se falhar, usa a ação global equivalente.
        val acaoGlobal = if (!longo) acaoGlobalDoBotaoNavegacao(info.rotulo) else null
        if (acaoGlobal != null && (info.clicavel || info.focavel)) {
            pararContinua()
            pausado = false
            val clicou = try {
                no.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            } catch (e: Exception) {
                false
            }
            val ok = clicou || performGlobalAction(acaoGlobal)
            if (ok) sons.tocar(somDe(EventoSom.CLIQUE), true) else sons.tocar("erro", true)
            val texto = if (ok) {
                vibrarCurto()
                info.rotulo
            } else {
                "Não consegui ativar: ${info.rotulo}"
            }
            anunciar(texto, prioridade = true)
            return
        }
        // On the lock screen, a short press on a label containing "desbloquear" performs the
        // unlock swipe instead of a click.
        if (!longo && telaBloqueada()) {
            if (info.rotulo.lowercase(Locale.ROOT).contains("desbloquear")) {
                deslizarParaDesbloquear()
                return
            }
        }
        val ancestrais = mutableListOf<AccessibilityNodeInfo>()
        var pai = no.parent
        while (pai != null && ancestrais.size < 6) {
            ancestrais.add(pai)
            pai = pai.parent
        }
        val paiDireto = ancestrais.firstOrNull()
        // ancestralAcionavel returns an index into the ancestors. getOrNull turns any out-of-range
        // value, such as -1, into no ancestor.
        val acionavel = ancestrais.getOrNull(ancestralAcionavel(info, ancestrais.map(::converter), longo))
        val ok = when (decisaoAtivacao(info, paiDireto?.let(::converter), longo)) {
            Ativacao.DESATIVADO -> {
                sons.tocar("erro", true)
                anunciar("Elemento desativado", prioridade = true)
                return
            }
            Ativacao.SEM_ACAO -> {
                if (acionavel == null) {
                    sons.tocar("erro", true)
                    anunciar("Este elemento não pode ser ativado. Deslize para outro elemento.", prioridade = true)
                    return
                }
                acionavel.performAction(
                    if (longo) AccessibilityNodeInfo.ACTION_LONG_CLICK else AccessibilityNodeInfo.ACTION_CLICK
                )
            }
            // Both focus and click are always attempted; success of either counts.
            Ativacao.EDITAR -> {
                val focou = no.performAction(AccessibilityNodeInfo.ACTION_FOCUS)
                val clicou = no.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                focou || clicou
            }
            // The || short-circuits, so the ancestor is clicked only when clicking the node itself
            // fails. The long-click branch works the same way.
            Ativacao.CLICAR -> no.performAction(AccessibilityNodeInfo.ACTION_CLICK) ||
                acionavel?.performAction(AccessibilityNodeInfo.ACTION_CLICK) == true
            Ativacao.CLICAR_PAI -> acionavel?.performAction(AccessibilityNodeInfo.ACTION_CLICK) == true
            Ativacao.LONGO -> no.performAction(AccessibilityNodeInfo.ACTION_LONG_CLICK) ||
                acionavel?.performAction(AccessibilityNodeInfo.ACTION_LONG_CLICK) == true
            Ativacao.LONGO_PAI -> acionavel?.performAction(AccessibilityNodeInfo.ACTION_LONG_CLICK) == true
        }
        if (ok) {
            sons.tocar(somDe(EventoSom.CLIQUE), true)
            vibrarCurto()
            // Editable fields are reported as editing; anything else as activated. Blank labels
            // get a generic noun.
            val texto = if (info.editavel) {
                "Editando " + info.rotulo.ifBlank { "campo de texto" }
            } else {
                "Ativado: " + info.rotulo.ifBlank { "elemento" }
            }
            anunciar(texto, prioridade = true)
        } else {
            sons.tocar("erro", true)
            anunciar("Não consegui ativar este elemento", prioridade = true)
        }
    }

    /**
     * Moves one step through the granularity cycle. If the new value is not ELEMENTO, it hands the
     * first segment of the focused label to fala.enfileirar right away. That call bypasses
     * anunciar's repeat check.
     */
    private fun trocarGranularidade(delta: Int) {
        pararContinua()
        pausado = false
        granularidade = if (delta > 0) granularidade.proxima() else granularidade.anterior()
        indiceSegmento = -1
        sons.tocar("foco", true)
        anunciar("Granularidade: ${granularidade.rotulo}", prioridade = true)
        if (granularidade != Granularidade.ELEMENTO) {
            val no = focadoValido() ?: return
            val info = converter(no)
            if (info.senha) {
                fala.enfileirar("Campo de senha não é lido por partes")
            } else {
                segmentos(info.rotulo, granularidade).firstOrNull()?.let {
                    // Marks the first segment as already read, for the next swipe.
                    indiceSegmento = 0
                    fala.enfileirar(it)
                }
            }
        }
    }

    /**
     * Uses the same scroll target search as mover, and reports either the scroll direction or that
     * nothing could scroll.
     */
    private fun rolar(paraFrente: Boolean) {
        pararContinua()
        pausado = false
        if (rolarAncestral(paraFrente)) {
            sons.tocar("rolagem", true)
            anunciar(if (paraFrente) "Rolou para frente" else "Rolou para trás", prioridade = true)
        } else {
            sons.tocar("limite", true)
            anunciar("Esta tela não rola mais", prioridade = true)
        }
    }

    /**
     * Runs if either the vibration preference or the beta sync option is on. The intensity is 255
     * times the beta factor, 0.6 by default, which gives 153, clamped to 1..255.
     */
    private fun vibrarCurto() {
        if (!Prefs.vibrar(prefs) && !Prefs.beta(prefs, "beta_vibracao_sync")) return
        try {
            val vibrador = getSystemService(Vibrator::class.java) ?: return
            val intensidade = (VibrationEffect.MAX_AMPLITUDE * Prefs.betaFloat(prefs, "beta_vibracao_intensidade", 0.6f)).toInt().coerceIn(1, VibrationEffect.MAX_AMPLITUDE)
            vibrador.vibrate(
                if (Prefs.beta(prefs, "beta_vibracao_alerta")) {
                    // The timings and amplitudes make two 30 ms pulses separated by 60 ms. The
                    // repeat index -1 plays the pattern once.
                    VibrationEffect.createWaveform(
                        longArrayOf(0L, 30L, 60L, 30L),
                        intArrayOf(0, intensidade, 0, intensidade),
                        -1
                    )
                } else {
                    VibrationEffect.createOneShot(30L, intensidade)
                }
            )
        } catch (e: Exception) {
        }
    }

    // ────────────────────────── menu de ações ──────────────────────────

    // abre o menu com as ações oferecidas pelo item focado.
    private fun abrirMenuAcoes() {
        // Builds the menu from the focused node's actions. Any open continuous reading is stopped
        // first.
        pararContinua()
        pausado = false
        val no = focadoValido()
        if (no == null) {
            sons.tocar("erro", true)
            anunciar("Nenhum item focado. Deslize para focar um item primeiro.", prioridade = true)
            return
        }
        // A custom label wins over the default from rotuloAcaoPadrao. Actions with neither are
        // dropped, and distinctBy keeps the first entry for each id.
        val acoes = no.actionList.mapNotNull {
            val rotulo =
                it.label?.toString()?.trim()?.takeIf(String::isNotEmpty) ?: rotuloAcaoPadrao(it.id)
            rotulo?.let { r -> it.id to r }
        }.distinctBy { it.first }
        if (acoes.isEmpty()) {
            sons.tocar("limite", true)
            anunciar("Este item não oferece ações.", prioridade = true)
            return
        }
        // Opening the menu makes tratarGesto send the following gestures to tratarGestoMenu.
        menuAcoes = acoes
        indiceMenuAcoes = 0
        sons.tocar("dialogo", true)
        // anuncia a quantidade junto com a primeira ação.
        anunciar(
            "Ações do item: ${acoes.size}. ${acoes[0].second}, 1 de ${acoes.size}. " +
                "Deslize para escolher, toque duplo para executar, gesto de voltar fecha.",
            prioridade = true
        )
    }

    private fun fecharMenuAcoes() {
        menuAcoes = emptyList()
        indiceMenuAcoes = -1
    }

    // gestos com o menu aberto: mover escolhe, ativar executa, voltar fecha. Devolve true se tratou.
    private fun tratarGestoMenu(acao: Acao): Boolean {
        when (acao) {
            Acao.PROXIMO, Acao.ANTERIOR -> {
                // proximaAcaoMenu computes the new selection, which is announced as "label, n of
                // total".
                indiceMenuAcoes = proximaAcaoMenu(indiceMenuAcoes, menuAcoes.size, if (acao == Acao.PROXIMO) 1 else -1)
                val (_, rotulo) = menuAcoes[indiceMenuAcoes]
                anunciar("$rotulo, ${indiceMenuAcoes + 1} de ${menuAcoes.size}", prioridade = true)
            }
            Acao.ATIVAR -> {
                // The menu closes before the action runs, so it is gone whatever the outcome. The
                // action runs on the refreshed focus and fails if that focus is gone.
                val (id, rotulo) = menuAcoes[indiceMenuAcoes]
                fecharMenuAcoes()
                val ok = focadoValido()?.performAction(id) ?: false
                sons.tocar(if (ok) "sucesso" else "erro", true)
                anunciar(if (ok) "Feito: $rotulo" else "Não consegui: $rotulo", prioridade = true)
            }
            Acao.ACOES_ITEM, Acao.VOLTAR -> {
                fecharMenuAcoes()
                sons.tocar("voltar", true)
                anunciar("Menu de ações fechado", prioridade = true)
            }
            else -> { // qualquer outra ação fecha o menu e segue normalmente.
                // Returning false lets tratarGesto carry out this action as if the menu had never
                // been open.
                fecharMenuAcoes()
                return false
            }
        }
        return true
    }

    // ────────────────────────── leitura contínua ──────────────────────────

    private fun iniciarContinua() {
        // Nothing starts on an empty screen. Otherwise it starts from the current focus, or from
        // the first element if the focus is not found.
        val alvos = coletar()
        if (alvos.isEmpty()) {
            sons.tocar("erro", true)
            anunciar("Nada para ler nesta tela", prioridade = true)
            return
        }
        // Called for its side effects: it drops a stale focus and refreshes chaveFocado before the
        // search.
        focadoValido() // começa do foco atual se ele ainda existe.
        // A new generation makes finish callbacks from any earlier reading fail the id check.
        geracaoContinua++
        passoContinua = 0
        errosContinua = 0
        leituraContinua = true
        pausado = false
        val chaves = alvos.map(::chaveDe)
        val inicio = escolherIndiceAtual(chaves, chaveFocado, indiceFocado).takeIf { it >= 0 } ?: 0
        focar(alvos[inicio], falar = false, inicio, alvos.size)
        // ultimoAnuncio is set by hand because the intro goes straight to fala.falar with id
        // "intro". The element is queued with the id for the current generation and step 0, which
        // aoTerminarFala looks for.
        ultimoAnuncio = "Leitura contínua. Toque com dois dedos para pausar."
        ultimoAnuncioMs = System.currentTimeMillis()
        fala.falar(ultimoAnuncio, "intro")
        fala.enfileirar(descrever(converter(alvos[inicio]), verbosidadeContinua()), idContinua(geracaoContinua, passoContinua))
    }

    /**
     * Bumping the generation is what stops the reading: the finish callback of the utterance being
     * spoken no longer matches.
     */
    private fun pararContinua() {
        leituraContinua = false
        pausado = false
        geracaoContinua++
    }

    private fun pausarRetomar() {
        // decisaoPausa chooses between nothing, pause and resume from whether reading is on,
        // whether Fala is speaking, and the paused flag.
        when (decisaoPausa(leituraContinua, fala.falando(), pausado)) {
            DecisaoPausa.NADA -> {
                sons.tocar("limite", true)
                anunciar("Nada para pausar", prioridade = true)
            }
            DecisaoPausa.PAUSAR -> {
                pausado = true
                textoPausado = ultimoAnuncio
                // The generation changes on pause, so the interrupted utterance's finish callback
                // cannot advance the reading.
                geracaoContinua++
                fala.parar()
                sons.tocar("limite", true)
                val token = tokenNavegacao
                // "Pausado" is spoken 120 ms later, only if still paused and no navigation
                // happened meanwhile.
                handler.postDelayed({ executarComIndiceTerciario(token, this) }, 120L)
            }
            DecisaoPausa.RETOMAR -> {
                pausado = false
                if (leituraContinua) {
                    val no = focadoValido()
                    if (no == null) {
                        pararContinua()
                        anunciar("Nada para retomar. Deslize para a direita.", prioridade = true)
                        return
                    }
                    // Resuming re-reads the current element with a new step in the generation set
                    // at pause, so its finish continues the reading.
                    passoContinua++
                    fala.falar("Retomando", "intro")
                    fala.enfileirar(descrever(converter(no), verbosidadeContinua()), idContinua(geracaoContinua, passoContinua))
                } else if (textoPausado.isNotBlank()) {
                    fala.falar(textoPausado)
                } else {
                    anunciar("Retomando", prioridade = true)
                }
            }
        }
    }

    /**
     * Called only from aoTerminarFala after a matching utterance. It collects a fresh list and
     * moves to the element after the focus.
     */
    private fun avancarContinua() {
        if (!leituraContinua || pausado) return
        val alvos = coletar()
        if (alvos.isEmpty()) {
            pararContinua()
            anunciar("Fim da leitura", prioridade = true)
            return
        }
        focadoValido()
        val chaves = alvos.map(::chaveDe)
        val indiceAtual = escolherIndiceAtual(chaves, chaveFocado, indiceFocado)
        if (indiceAtual < 0) {
            // o foco sumiu com a troca de tela: para em vez de ler itens soltos.
            pararContinua()
            sons.tocar("erro", true)
            anunciar("Leitura interrompida: a tela mudou", prioridade = true)
            return
        }
        val prox = indiceSeguinte(indiceAtual, alvos.size, 1)
        if (prox < 0) {
            // no fim da lista, rola e continua; só termina quando não há mais o que rolar.
            if (rolarAncestral(paraFrente = true)) {
                sons.tocar("rolagem")
                // Captures the generation so a scroll result arriving after a pause, stop or
                // restart is ignored. agendarDestinoRolagem's token check adds a second guard.
                val geracao = geracaoContinua
                agendarDestinoRolagem(
                    antes = chaves.toSet(),
                    delta = 1,
                    acao = { nova, destino -> aoListaEIndice(this, geracao, nova, destino) },
                    sem = { aoInvocar(this) }
                )
            } else {
                pararContinua()
                sons.tocar("sucesso", true)
                anunciar("Fim da leitura", prioridade = true)
            }
            return
        }
        passoContinua++
        focar(alvos[prox], falar = false, indice = prox, total = alvos.size)
        // Focus moves silently and the element is spoken with the next id. Reading continues only
        // when that utterance reports back.
        fala.falar(descrever(converter(alvos[prox]), verbosidadeContinua()), idContinua(geracaoContinua, passoContinua))
    }

    // na leitura contínua a verbosidade alta é reduzida para normal.
    private fun verbosidadeContinua(): Verbosidade {
        val v = Prefs.verbosidade(prefs)
        // Only ALTA is lowered to NORMAL; other levels pass through unchanged.
        return if (v == Verbosidade.ALTA) Verbosidade.NORMAL else v
    }

    // chamado na thread principal quando uma fala termina; avança a leitura contínua se o id for o atual.
    private fun aoTerminarFala(id: String, erro: Boolean) {
        // Callbacks are ignored unless reading is active, not paused, and the id matches the
        // current generation and step. A success resets the error count. For example, error,
        // error, success leaves 0, while three errors in a row stop the reading.
        if (!leituraContinua || pausado) return
        if (!ehContinuaAtual(id, geracaoContinua, passoContinua)) return
        if (erro) {
            if (++errosContinua >= 3) {
                pararContinua()
                sons.tocar("erro", true)
                anunciar("Leitura contínua interrompida por erro de fala", prioridade = true)
                return
            }
        } else {
            errosContinua = 0
        }
        avancarContinua()
    }

    // ────────────────────────── tela bloqueada (desbloquear) ──────────────────────────

    // desliza de baixo para cima no centro da tela para abrir o desbloqueio.
    private fun deslizarParaDesbloquear() {
        // Swipes up the centre of the screen from 88% to 35% of its height over 380 ms. For
        // example, on a 2400-pixel screen it goes from y 2112 to y 840.
        pararContinua()
        pausado = false
        val dm = resources.displayMetrics
        val cx = dm.widthPixels / 2f
        val desde = dm.heightPixels * 0.88f
        val ate = dm.heightPixels * 0.35f
        val caminho = Path().apply {
            moveTo(cx, desde)
            lineTo(cx, ate)
        }
        val gesto = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(caminho, 0, 380))
            .build()
        val ok = runCatching {
            // dispatchGesture reports only whether the gesture was dispatched, not whether the
            // device unlocked.
            dispatchGesture(gesto, null, null)
        }.getOrDefault(false)
        sons.tocar(if (ok) "rolagem" else "erro", true)
        anunciar(
            if (ok) "Deslizando para desbloquear. Se pedir PIN, deslize para a direita para ouvir os números e toque duas vezes em cada um."
            else "Não consegui deslizar para desbloquear. Tente de novo com dois dedos para cima.",
            prioridade = true
        )
        // After a successful dispatch, the first element of the new screen is announced after 900
        // ms, but only if the screen is still locked.
        if (ok) agendarFocoBloqueio(900) // anuncia o primeiro elemento depois que o painel abrir
    }

    /**
     * Any failure, or a missing KeyguardManager, counts as unlocked.
     */
    private fun telaBloqueada(): Boolean = runCatching {
        getSystemService(KeyguardManager::class.java)?.isKeyguardLocked
    }.getOrDefault(false) == true

    // ────────────────────────── fala ──────────────────────────

    private fun anunciar(texto: String, prioridade: Boolean = false) {
        // deveAnunciar decides from the last text, its time and the priority flag. Only texts
        // actually spoken become the new last announcement.
        val agora = System.currentTimeMillis()
        if (!deveAnunciar(ultimoAnuncio, ultimoAnuncioMs, texto, agora, prioridade)) return
        ultimoAnuncio = texto
        ultimoAnuncioMs = agora
        fala.falar(texto)
    }

    /** What coletar ranks its windows by; its local class Janela implements it. */
    interface JanelaOrdenavel {
        val ativa: Boolean
        val focada: Boolean
        val camada: Int
    }

    // Corpos das lambdas do serviço, também chamados pelos despachantes Java.
    companion object {
        @JvmStatic
        fun aoTextoEFlag(s: LeitorService, id: String, erro: Boolean): Any {
            s.handler.post { executarComTextoEFlag(s, id, erro) }
            return Unit
        }

        @JvmStatic
        fun aoTextoEFlagSecundario(s: LeitorService, id: String, erro: Boolean): Any {
            s.handler.post { executarComTextoEFlagSecundario(s, id, erro) }
            return Unit
        }

        @JvmStatic
        fun executarComTextoEFlag(s: LeitorService, id: String, erro: Boolean) = s.aoTerminarFala(id, erro)

        @JvmStatic
        fun executarComTextoEFlagSecundario(s: LeitorService, id: String, erro: Boolean) = s.aoTerminarFala(id, erro)

        @JvmStatic
        fun executarComIndice(token: Int, s: LeitorService) = with(s) {
            if (token == tokenNavegacao && !leituraContinua && Prefs.leituraContinuaAuto(prefs)) {
                iniciarContinua()
            }
        }

        @JvmStatic
        fun executarComIndiceSecundario(token: Int, s: LeitorService) {
            with(s) {
                if (!telaBloqueada() || !s::fala.isInitialized) return@with
                // Skips the announcement only when the user has navigated since scheduling and still
                // has a valid focus, so an existing focus is not overridden.
                if (token != tokenNavegacao && focadoValido() != null) return@with
                val nos = coletar()
                val texto = if (nos.isEmpty()) {
                    "Tela de bloqueio. Deslize com dois dedos para cima para desbloquear."
                } else {
                    sons.tocar(somDoFoco(converter(nos[0])), true)
                    // Focus is set silently, and the element is then announced once, prefixed with
                    // "Tela de bloqueio.", as element 0 of the total.
                    focar(nos[0], false, 0, nos.size)
                    "Tela de bloqueio. " + descrever(converter(nos[0]), Prefs.verbosidade(prefs), 0, nos.size)
                }
                anunciar(texto, prioridade = true)
            }
        }

        @JvmStatic
        fun executarComIndiceTerciario(token: Int, s: LeitorService) = with(s) {
            if (pausado && token == tokenNavegacao) fala.falar("Pausado")
        }

        @JvmStatic
        fun executarComIndiceETexto(token: Int, s: LeitorService, texto: String) = with(s) {
            if (token == tokenHover && ultimoAnuncio == texto && fala.falando()) fala.parar()
        }

        @JvmStatic
        fun executarComTexto(s: LeitorService, texto: String) = with(s) {
            if (pendenteSoltarDedo == texto) pendenteSoltarDedo = ""
        }

        @JvmStatic
        fun aoListaEIndice(s: LeitorService, geracao: Int, nova: List<AccessibilityNodeInfo>, destino: Int): Any = with(s) {
                if (leituraContinua && !pausado && geracao == geracaoContinua) {
                    passoContinua++
                    focar(nova[destino], falar = false, indice = destino, total = nova.size)
                    // Uses falar rather than enfileirar, with the next step's id, so its
                    // finish drives the following advance.
                    fala.falar(descrever(converter(nova[destino]), verbosidadeContinua()), idContinua(geracaoContinua, passoContinua))
                }
        }

        @JvmStatic
        fun aoInvocarComIndice(delta: Int, s: LeitorService): Any = with(s) {
            sons.tocar("limite", true)
            anunciar(if (delta > 0) "Último elemento da tela" else "Primeiro elemento da tela", prioridade = true)
        }

        @JvmStatic
        fun aoInvocar(s: LeitorService): Any = with(s) {
                if (leituraContinua && !pausado) {
                    pararContinua()
                    sons.tocar("sucesso", true)
                    anunciar("Fim da leitura", prioridade = true)
                }
        }

        @JvmStatic fun comparadorFocada(j: JanelaOrdenavel): Boolean = j.focada
        @JvmStatic fun comparadorAtiva(j: JanelaOrdenavel): Boolean = j.ativa
        @JvmStatic fun comparadorCamada(j: JanelaOrdenavel): Int = j.camada
        @JvmStatic fun comparadorFocadaSecundario(j: JanelaOrdenavel): Boolean = j.focada
        @JvmStatic fun comparadorAtivaSecundario(j: JanelaOrdenavel): Boolean = j.ativa
        @JvmStatic fun comparadorCamadaSecundario(j: JanelaOrdenavel): Int = j.camada
    }
}
