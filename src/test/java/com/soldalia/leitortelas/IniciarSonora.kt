/*
 * Prints what the app shows and says instead of asserting anything. It first dumps the texts of
 * the main screen, of the main screen opened with the abrir value from the sonora.abrir property,
 * and of the settings screen. It then feeds the accessibility service a one-button tree, a
 * notification and a right swipe, and prints every text the speech engine was asked to say. The
 * service steps run in a fixed order: root installed, onServiceConnected, engine init, then
 * events.
 */
package com.soldalia.leitortelas

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Exemplo de início: faz a parte do hospedeiro (o Robolectric no lugar do Android) e mostra o que
 * a Sonora exibe e fala. Rode com: mvn -B -q test -Dtest=IniciarSonora -Dsonora.abrir=tutorial
 */
@RunWith(RobolectricTestRunner::class)
class IniciarSonora {

    /**
     * Expects the InterfaceSonora layout, where content holds one scroll view whose only child is
     * the root. Every root child must be a TextView; Button and Switch are TextView subclasses,
     * and any other view makes the cast fail.
     */
    private fun mostrar(nome: String, a: Activity) {
        val raiz = (a.window.decorView.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        println("== $nome")
        for (i in 0 until raiz.childCount) println("  " + (raiz.getChildAt(i) as TextView).text)
    }

    private fun falas(): List<String> {
        // Advances three seconds of main looper time so posted and delayed speech runs, then
        // returns everything said so far on the most recently created TextToSpeech.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
    }

    /**
     * Under Robolectric the engine never calls onInit by itself. Calling it with SUCCESS lets Fala
     * speak the texts it kept while waiting.
     */
    private fun motorPronto() =
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)

    @Test
    fun iniciar() {
        mostrar("MainActivity", Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // Falls back to tutorial when the property is unset.
        val escolha = System.getProperty("sonora.abrir", "tutorial")
        mostrar("MainActivity, abrir=$escolha",
            Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("abrir", escolha)).setup().get())
        mostrar("ConfiguracoesActivity", Robolectric.buildActivity(ConfiguracoesActivity::class.java).setup().get())

        val servico = Robolectric.buildService(LeitorService::class.java).create().get()
        // A visible 400 by 400 root with one visible, clickable, enabled button labelled Enviar,
        // placed 100 to 180 pixels from the top.
        val raiz = AccessibilityNodeInfo.obtain().apply { setBoundsInScreen(Rect(0, 0, 400, 400)); isVisibleToUser = true }
        val botao = AccessibilityNodeInfo.obtain().apply {
            text = "Enviar"; className = "android.widget.Button"; isClickable = true; isEnabled = true
            isVisibleToUser = true; isImportantForAccessibility = true; setBoundsInScreen(Rect(0, 100, 400, 180))
        }
        shadowOf(raiz).addChild(botao)
        shadowOf(servico).setRootInActiveWindow(raiz)
        // onServiceConnected and onGesture are not public, so they are reached by reflection. The
        // root is set just before, so it is in place when the service connects.
        LeitorService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(servico)
        // Uses whichever TextToSpeech instance was created last, after the service has connected.
        motorPronto()
        servico.onAccessibilityEvent(android.view.accessibility.AccessibilityEvent(
            android.view.accessibility.AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED).apply { text.add("Mensagem nova") })
        LeitorService::class.java.getDeclaredMethod("onGesture", Int::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(servico, AccessibilityService.GESTURE_SWIPE_RIGHT)
        println("== LeitorService falou")
        falas().forEach { println("  $it") }
    }
}
