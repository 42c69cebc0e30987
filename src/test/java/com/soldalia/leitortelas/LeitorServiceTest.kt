package com.soldalia.leitortelas

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.accessibility.AccessibilityNodeInfo
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** O serviço lê a árvore que o sistema entrega e anda por ela com os gestos. */
@RunWith(RobolectricTestRunner::class)
class LeitorServiceTest {

    private fun no(texto: String?, topo: Int) = AccessibilityNodeInfo.obtain().apply {
        text = texto
        className = "android.widget.TextView"
        packageName = "com.exemplo"
        isVisibleToUser = true
        isEnabled = true
        isImportantForAccessibility = true
        setBoundsInScreen(Rect(0, topo, 400, topo + 80))
    }

    @Test
    fun deslizarParaADireitaFalaOsElementosEmOrdem() {
        val servico = Robolectric.buildService(LeitorService::class.java).create().get()
        val raiz = no(null, 0).apply { setBoundsInScreen(Rect(0, 0, 400, 800)) }
        for ((i, t) in listOf("Primeiro", "Segundo", "Terceiro").withIndex()) {
            shadowOf(raiz).addChild(no(t, 100 + i * 100))
        }
        shadowOf(servico).setRootInActiveWindow(raiz)
        LeitorService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(servico)
        val motor = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        motor.onInitListener.onInit(TextToSpeech.SUCCESS)
        val gesto = LeitorService::class.java.getDeclaredMethod("onGesture", Int::class.javaPrimitiveType)
        gesto.isAccessible = true
        gesto.invoke(servico, AccessibilityService.GESTURE_SWIPE_RIGHT)
        gesto.invoke(servico, AccessibilityService.GESTURE_SWIPE_RIGHT)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val falas = motor.spokenTextList
        assertTrue(falas.toString(), falas.any { it.startsWith("Primeiro") })
        assertTrue(falas.toString(), falas.last().startsWith("Segundo"))

        // A leitura contínua avança a cada fala terminada até o fim da tela.
        gesto.invoke(servico, AccessibilityService.GESTURE_SWIPE_RIGHT_AND_LEFT)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val continua = motor.spokenTextList.drop(falas.size)
        assertTrue(continua.toString(), continua.any { it.startsWith("Terceiro") })
        assertTrue(continua.toString(), continua.last() == "Fim da leitura")
    }
}
