/*
 * Checks the accessibility service against a hand-built tree of three text nodes stacked 100
 * pixels apart. The steps are two right swipes, continuous reading, a word step with the finger
 * still down, and a text change. Each step starts from the state the previous one left, such as
 * the current position and the word step chosen by the down swipe, so the order inside the single
 * test matters. Spoken text is read back from the TextToSpeech shadow.
 */
package com.soldalia.leitortelas

import android.accessibilityservice.AccessibilityGestureEvent
import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.time.Duration
import org.junit.Assert.assertEquals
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

    /**
     * Builds a visible, enabled, important TextView node 80 pixels tall with its top at topo. The
     * text may be null, as it is for the root.
     */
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
        // The root spans 0 to 800, so the children at tops 100, 200 and 300 all lie inside it.
        val raiz = no(null, 0).apply { setBoundsInScreen(Rect(0, 0, 400, 800)) }
        for ((i, t) in listOf("Primeiro", "Segundo", "Terceiro item").withIndex()) {
            shadowOf(raiz).addChild(no(t, 100 + i * 100))
        }
        shadowOf(servico).setRootInActiveWindow(raiz)
        LeitorService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(servico)
        // Taken right after onServiceConnected, then initialised by hand, because the shadow
        // engine never calls onInit on its own.
        val motor = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        motor.onInitListener.onInit(TextToSpeech.SUCCESS)
        val gesto = LeitorService::class.java.getDeclaredMethod("onGesture", Int::class.javaPrimitiveType)
        gesto.isAccessible = true
        gesto.invoke(servico, AccessibilityService.GESTURE_SWIPE_RIGHT)
        gesto.invoke(servico, AccessibilityService.GESTURE_SWIPE_RIGHT)
        // One second of looper time lets queued speech reach the engine. The first swipe reads
        // Primeiro and the second Segundo, so the last utterance must start with Segundo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val falas = motor.spokenTextList
        assertTrue(falas.toString(), falas.any { it.startsWith("Primeiro") })
        assertTrue(falas.toString(), falas.last().startsWith("Segundo"))

        // A leitura contínua avança a cada fala terminada até o fim da tela.
        gesto.invoke(servico, AccessibilityService.GESTURE_SWIPE_RIGHT_AND_LEFT)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Only speech that comes after the earlier checks is examined. It must reach Terceiro item
        // and end exactly with Fim da leitura.
        val continua = motor.spokenTextList.drop(falas.size)
        assertTrue(continua.toString(), continua.any { it.startsWith("Terceiro") })
        assertTrue(continua.toString(), continua.last() == "Fim da leitura")

        // Com o dedo ainda na tela, o passo por palavras espera o dedo sair e fala só a palavra.
        gesto.invoke(servico, AccessibilityService.GESTURE_SWIPE_DOWN)
        // A lone ACTION_MOVE represents a finger still touching the screen. The word step is held
        // until the hover exit event below, and then only item, the second word of Terceiro item,
        // is spoken.
        val arrastando = listOf(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0f, 0f, 0))
        servico.onGesture(AccessibilityGestureEvent(AccessibilityService.GESTURE_SWIPE_RIGHT, 0, arrastando))
        servico.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_EXIT))
        assertEquals("item", motor.lastSpokenText)

        // Um caractere digitado no meio do campo é falado, não o fim do texto.
        servico.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED).apply {
            // fromIndex 0 and addedCount 1 on the text gato mark one character added at position
            // 0, so the spoken text must be just g.
            text.add("gato"); fromIndex = 0; addedCount = 1
        })
        assertEquals("g", motor.lastSpokenText)
    }
}
