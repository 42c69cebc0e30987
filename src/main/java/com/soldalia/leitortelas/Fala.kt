/*
 * Fala wraps android.speech.tts.TextToSpeech in Brazilian Portuguese. falar replaces what is being
 * said and enfileirar queues after it. Text given before the engine finishes initialising is kept
 * in order and spoken once onInit succeeds. While silenced (proximity sensor covered) speech is
 * stopped and new text is dropped. Utterances with an id report their end or failure to
 * aoTerminar with that same id.
 */
package com.soldalia.leitortelas

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/** Motor de fala da Sonora, em português do Brasil. */
class Fala(ctx: Context) : TextToSpeech.OnInitListener {
    private val appCtx = ctx.applicationContext
    private val tts = TextToSpeech(appCtx, this)
    private var pronto = false
    private var silenciado = false
    /** Textos (e ids) pedidos antes do onInit, na ordem em que chegaram. */
    private val pendentes = ArrayList<Pair<String, String?>>()

    /** Chamado com o id de uma fala que terminou (false) ou falhou (true). */
    var aoTerminar: ((String, Boolean) -> Unit)? = null

    init {
        aplicarPrefs()
    }

    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) return
        tts.language = Locale("pt", "BR")
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {}
            override fun onDone(utteranceId: String) { aoTerminar?.invoke(utteranceId, false) }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) { aoTerminar?.invoke(utteranceId, true) }
        })
        pronto = true
        for ((texto, id) in pendentes) tts.speak(texto, TextToSpeech.QUEUE_ADD, null, id)
        pendentes.clear()
    }

    /** Fala [texto] agora, interrompendo o que estiver sendo dito. */
    fun falar(texto: String, id: String? = null) {
        if (!pronto) pendentes.clear()
        dizer(texto, id, TextToSpeech.QUEUE_FLUSH)
    }

    /** Fala [texto] depois do que já está na fila. */
    fun enfileirar(texto: String, id: String? = null) = dizer(texto, id, TextToSpeech.QUEUE_ADD)

    private fun dizer(texto: String, id: String?, modo: Int) {
        if (silenciado) return
        if (!pronto) { pendentes += texto to id; return }
        aplicarPrefs()
        tts.speak(texto, modo, null, id)
    }

    fun parar() {
        pendentes.clear()
        tts.stop()
    }

    /** Enquanto [sim], para a fala e não deixa nada novo ser dito. */
    fun silenciar(sim: Boolean) {
        silenciado = sim
        if (sim) parar()
    }

    fun falando(): Boolean = tts.isSpeaking

    fun fechar() {
        tts.stop()
        tts.shutdown()
    }

    /** Aplica a velocidade e o tom das preferências. */
    fun aplicarPrefs() {
        val prefs = Prefs.de(appCtx)
        tts.setSpeechRate(Prefs.velocidade(prefs))
        tts.setPitch(Prefs.tom(prefs))
    }
}
