/*
 * Tests the whole update check from the settings screen. Each case starts a separate java process
 * running a small local HTTP server that serves a manifest with a chosen versionCode, and points
 * the sonora.atualizacoes.url property at it. It then opens the screen on its updates page, clicks
 * the search button and joins every shown text once the query ends. The three cases share one test
 * and run in order, because the last case depends on the second server being destroyed.
 */
package com.soldalia.leitortelas

import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import android.content.Intent

/** A busca de atualizações da tela de ajustes contra o servidor substituto de stubs/. */
@RunWith(RobolectricTestRunner::class)
class AtualizacoesTest {
    private var servidor: Process? = null

    /**
     * Runs even when an assertion fails, so no server process outlives the test and the property
     * does not leak into later tests.
     */
    @After
    fun fechar() {
        servidor?.destroy()
        System.clearProperty("sonora.atualizacoes.url")
    }

    /**
     * Copies the manifest into a temp file, replacing the text versionCode=24 with the given code.
     * It then starts the server on port 0 so the system picks a free port, and parses the port
     * from the first printed line, for example "porta 51234" gives 51234. readLine blocks until
     * the server prints that line after it starts listening.
     */
    private fun iniciarServidor(versionCode: Int): Int {
        val manifesto = File.createTempFile("manifesto", ".txt")
        manifesto.writeText(File("stubs/manifesto.txt").readText().replace("versionCode=24", "versionCode=$versionCode"))
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "stubs/ServidorAtualizacoes.java", "0", manifesto.path).start()
        servidor = p
        return p.inputStream.bufferedReader().readLine().removePrefix("porta ").trim().toInt()
    }

    /**
     * Opens the settings activity with abrir=atualizacoes, takes the root LinearLayout inside the
     * ScrollView set as content, and clicks the first button whose label starts with Buscar.
     */
    private fun buscar(): String {
        val tela = Robolectric.buildActivity(
            ConfiguracoesActivity::class.java,
            Intent().putExtra("abrir", "atualizacoes")
        ).setup().get()
        val raiz = (tela.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!
            .getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout
        fun textos() = (0 until raiz.childCount).map { (raiz.getChildAt(it) as TextView).text.toString() }
        (0 until raiz.childCount).map { raiz.getChildAt(it) }
            .first { it is Button && it.text.startsWith("Buscar") }.performClick()
        // Polls every 50 ms, idling the main looper so posted work runs. It stops once no shown
        // text starts with Consultando, or after 20 seconds, and returns whatever is shown then.
        val limite = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle()
            if (textos().none { it.startsWith("Consultando") }) break
            Thread.sleep(50)
        }
        return textos().joinToString("\n")
    }

    @Test
    fun versaoNovaMesmaVersaoEServidorFora() {
        System.setProperty("sonora.atualizacoes.url", "http://127.0.0.1:${iniciarServidor(24)}/manifesto.txt")
        val nova = buscar()
        assertTrue(nova, nova.contains("Há uma versão nova da Sonora: 2.4") && nova.contains("Abrir download no site"))
        servidor?.destroy()

        // The test expects code 23 not to exceed the installed code, and temAtualizacao needs a
        // strictly greater code, so no download button may appear.
        System.setProperty("sonora.atualizacoes.url", "http://127.0.0.1:${iniciarServidor(23)}/manifesto.txt")
        val mesma = buscar()
        assertTrue(mesma, mesma.contains("Você já está com a versão mais recente") && !mesma.contains("Abrir download"))
        servidor?.destroy()
        // waitFor ensures the process has exited. The property still points at its port, so the
        // next search fails to connect and mensagemErro gives the cannot-reach-server text.
        servidor?.waitFor()

        val fora = buscar()
        assertTrue(fora, fora.contains("Não consegui falar com o servidor de atualizações"))
    }
}
