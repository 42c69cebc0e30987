/*
 * Drives the real settings and main activities through their buttons. It checks both the stored
 * preferences and what the TextToSpeech shadow was asked to say. Screens are read through the root
 * LinearLayout inside the scroll view, and buttons are found by the start of their label. Tests
 * that check speech call motorPronto right after building the activity, so the engine they inspect
 * is ready. The last test calls LinguagemSonora directly, without a screen.
 */
package com.soldalia.leitortelas

import android.app.Activity
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/** Telas de ajustes e os despachantes Java, pelas activities reais. */
@RunWith(RobolectricTestRunner::class)
class TelasTest {

    /**
     * Depends on the content view being a ScrollView whose first child is the root, as
     * InterfaceSonora.criarRaiz builds it.
     */
    private fun raiz(a: Activity) =
        (a.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView)
            .getChildAt(0) as LinearLayout

    private fun textos(a: Activity) = raiz(a).let { r -> (0 until r.childCount).map { (r.getChildAt(it) as TextView).text.toString() } }

    /**
     * first throws when no button label starts with inicio, so a renamed label makes the test fail
     * here.
     */
    private fun clicar(a: Activity, inicio: String) {
        val r = raiz(a)
        (0 until r.childCount).map { r.getChildAt(it) }.first { it is Button && it.text.startsWith(inicio) }.performClick()
    }

    /** O motor de fala do Robolectric não inicia sozinho: faz a parte do sistema. */
    private fun motorPronto(): ShadowTextToSpeech {
        val motor = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        motor.onInitListener.onInit(TextToSpeech.SUCCESS)
        return motor
    }

    @Test
    fun ajustesDeVozGravamAPrefEFalamAAmostra() {
        val tela = Robolectric.buildActivity(ConfiguracoesActivity::class.java).setup().get()
        val motor = motorPronto()
        clicar(tela, "Fala e leitura")
        clicar(tela, "Voz")
        clicar(tela, "Falar mais rápido")
        // One click is expected to raise the stored rate to 1.1, read back through Prefs.
        assertEquals(1.1f, Prefs.velocidade(Prefs.de(tela)), 0.001f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(motor.lastSpokenText, motor.lastSpokenText.startsWith("Velocidade 1.1"))
        // TextToSpeech guarda a velocidade em centésimos: a amostra sai na velocidade que anuncia.
        val params = ReflectionHelpers.getField<android.os.Bundle>(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams")
        assertEquals(110, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE))
    }

    @Test
    fun despachantesJavaChegamAoCorpoCerto() {
        val tela = Robolectric.buildActivity(ConfiguracoesActivity::class.java).setup().get()
        // Dispatchers are built from an activity and an index and invoked directly. The assertions
        // expect index 0 to open the Fala e leitura screen, and AplicaConfigTexto index 2 with
        // false to turn sounds off.
        ConsultaOpcoesConfig(tela, 0).invoke()
        assertEquals("Fala e leitura", textos(tela)[0])
        AplicaConfigTexto(tela, 2).invoke(false)
        assertFalse(Prefs.sonsLigados(Prefs.de(tela)))
        val principal = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Index 2 of the main screen dispatcher is expected to show Aprender gestos as the first
        // text.
        ConsultaTelaPrincipal(principal, 2).invoke()
        assertEquals("Aprender gestos", textos(principal)[0])
    }

    @Test
    fun funcaoBetaRodaDosAjustesEGuardaOResultado() {
        val tela = Robolectric.buildActivity(
            ConfiguracoesActivity::class.java, android.content.Intent().putExtra("abrir", "beta")
        ).setup().get()
        val motor = motorPronto()
        clicar(tela, "Funções de som")
        // Clicks the button whose label starts with "2. ". It must set beta_perfil_auto, and its
        // spoken result must also appear as a text on screen.
        clicar(tela, "2. ")
        assertTrue(Prefs.de(tela).getBoolean("beta_perfil_auto", false))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(textos(tela).contains(motor.lastSpokenText))
    }

    @Test
    fun receitaFalaEmOrdemERelataOErro() {
        val tela = Robolectric.buildActivity(
            ConfiguracoesActivity::class.java, android.content.Intent().putExtra("abrir", "linguagem")
        ).setup().get()
        val motor = motorPronto()
        // commit writes synchronously, so the recipe is stored before the screen reads it. The
        // recipe has FALA Um, FALA Dois and VOA alto, with --- lines between them. After Um and
        // Dois exactly one more utterance is expected, and it must be the error text shown on
        // screen.
        Prefs.de(tela).edit().putString("linguagem_receita", "FALA Um\n---\nFALA Dois\n---\nVOA alto").commit()
        clicar(tela, "Minha receita")
        clicar(tela, "Executar minha receita")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        val falas = motor.spokenTextList
        assertEquals(listOf("Um", "Dois"), falas.take(2))
        assertEquals(3, falas.size)
        assertTrue(textos(tela).contains(falas[2]))
    }

    @Test
    fun receitaAchaAVariavelPeloNomeEscritoEAcusaNumeroGrande() {
        // Preço is found through its written name in {Preço}, giving custa 5. 99999999999 is
        // larger than the Int maximum 2147483647, and the test expects an error that starts with
        // Na linha 3, with FALA nunca never spoken.
        val r = LinguagemSonora.executar("VAR Preço = 5\nFALA custa {Preço}\nSE HORA < 99999999999 ENTAO\nFALA nunca\nFIM")
        assertEquals(listOf("custa 5"), r.falas)
        assertTrue(r.erro, r.erro!!.startsWith("Na linha 3"))
    }
}
