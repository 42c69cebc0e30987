/*
 * An Android activity that shows a spoken, button-based menu by rebuilding one root layout for
 * each screen: main menu, activation steps, about text, paged gesture tutorial and gesture
 * training. Each screen method first calls limpar, records its name in telaAtual, then adds a
 * title, text and buttons through InterfaceSonora. Local speech and sound objects are created in
 * onCreate and closed in onDestroy; most of their use is skipped while servicoLigado reports this
 * package's accessibility service as enabled. The "abrir" extra of the launching or new intent
 * picks the first screen. In training mode, raw touches go to a GestureDetector that announces
 * swipes and double taps.
 */
package com.soldalia.leitortelas

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.LinearLayout

class MainActivity : Activity() {
    private lateinit var raiz: LinearLayout
    private var falaLocal: Fala? = null
    private var sonsLocal: Sons? = null
    /**
     * Starts true after each limpar and is cleared by the first botao call, so only the first
     * button added to a screen is flagged as primeiro.
     */
    private var primeiroBotao = true
    /**
     * True only while the training screen is shown; it gates touch forwarding in
     * dispatchTouchEvent and stops onResume from replacing the screen.
     */
    private var emTreino = false
    private var detectorTreino: GestureDetector? = null
    /**
     * Zero-based page index into the tutorial descriptions.
     */
    private var paginaTutorial = 0
    /**
     * Screen name; onResume rebuilds only the "principal" screen.
     */
    private var telaAtual = "principal"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        falaLocal = Fala(this)
        sonsLocal = Sons(this)
        raiz = InterfaceSonora.criarRaiz(this)
        abrirExtra(intent)
    }

    override fun onDestroy() {
        // Clears the shared training flag so it does not stay set after this activity is gone.
        Treino.ativo = false
        falaLocal?.fechar()
        sonsLocal?.fechar()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        abrirExtra(intent)
    }

    private fun abrirExtra(intent: Intent?) {
        // A null intent, a missing extra or any unrecognised value all fall through to the main
        // screen; the tutorial always restarts at its first page.
        when (intent?.getStringExtra("abrir")) {
            "treino" -> telaTreino()
            "tutorial" -> {
                paginaTutorial = 0
                telaTutorial()
            }
            "sobre" -> telaSobre()
            else -> telaPrincipal()
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding the main screen on return, for example from the system Settings, refreshes
        // the on/off text and the first button label; other screens are left as they were.
        if (!emTreino && telaAtual == "principal") {
            telaPrincipal()
        }
    }

    fun servicoLigado(): Boolean {
        // A null setting is treated as no service enabled.
        val ativos = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false

        // The setting is a colon-separated list of enabled services; any entry containing this
        // package name counts as enabled, as a plain substring match.
        return ativos.split(':').any { it.contains(packageName) }
    }

    private val prefs: SharedPreferences
        get() = Prefs.de(this)

    /**
     * Every screen starts here, so leaving training through any screen also turns off emTreino and
     * Treino.ativo.
     */
    private fun limpar() {
        raiz.removeAllViews()
        primeiroBotao = true
        emTreino = false
        Treino.ativo = false
    }

    private fun titulo(valor: String) {
        InterfaceSonora.titulo(this, raiz, valor)
    }

    private fun texto(valor: String, tamanho: Float = 22f) {
        InterfaceSonora.texto(this, raiz, valor, tamanho)
    }

    private fun botao(principal: String, completo: String = principal, acao: () -> Unit) {
        // The flag is read before being cleared so only this call sees true.
        val primeiro = primeiroBotao
        primeiroBotao = false
        InterfaceSonora.botao(this, raiz, principal, completo, primeiro = primeiro) { acaoTelaPrincipalComFuncao(this, acao) }
    }

    private fun falarSeSemServico(frase: String) {
        if (!servicoLigado()) {
            falaLocal?.falar(frase)
        }
    }

    private fun telaPrincipal() {
        limpar()
        telaAtual = "principal"
        titulo("Sonora 2.3")
        // Read once so the status text and the first button label agree.
        val ligado = servicoLigado()

        texto(
            if (ligado) {
                "Sonora ligada. Deslize para a direita para o próximo elemento e toque duas vezes para ativar."
            } else {
                "Sonora desligada. O primeiro botão leva à ativação nas Configurações do Android."
            }
        )

        botao(
            principal = if (ligado) "Ativação e serviço" else "Ativar a Sonora",
            completo = "Ativação. Abre as instruções e as Configurações de Acessibilidade do Android"
        ) { telaAtivacao() }

        botao(
            principal = "Ajustes",
            completo = "Ajustes. Fala, leitura, sons, vibração, funções inteligentes e atualizações"
        ) { acaoTelaPrincipal1(this) }

        botao(
            principal = "Aprender gestos",
            completo = "Aprender gestos. Tutorial e modo treino"
        ) { telaAprender() }

        botao(
            principal = "Linguagem Sonora",
            completo = "Linguagem Sonora. Programar falando, com exemplos e minha receita"
        ) { acaoTelaPrincipal3(this) }

        botao(
            principal = "Sobre e limites",
            completo = "Sobre e limites da Sonora 2.3, privacidade e permissões"
        ) { telaSobre() }
    }

    private fun telaAprender() {
        limpar()
        telaAtual = "aprender"
        titulo("Aprender gestos")
        texto("Tutorial explica cada gesto. Treino reconhece o gesto que você fizer e anuncia, sem executar.")

        botao("Tutorial de gestos") { acaoTelaPrincipal5(this) }
        botao("Modo treino de gestos") { telaTreino() }
        botao("Voltar") { telaPrincipal() }
    }

    private fun telaAtivacao() {
        limpar()
        telaAtual = "ativacao"
        titulo("Como ativar")
        texto(
            "Passo 1: toque em Abrir Configurações. " +
            "Passo 2: procure Sonora, talvez dentro de Aplicativos instalados. " +
            "Passo 3: ligue Usar Sonora e confirme em Permitir. " +
            "Desligue o TalkBack antes, para os dois leitores não falarem juntos."
        )
        texto(
            "A ativação é manual e este aplicativo nunca pede sua senha. " +
            "A leitura acontece só no aparelho, sem senhas; internet só ao tocar em Buscar atualizações, sem enviar dado seu."
        )

        botao("Abrir Configurações de Acessibilidade") { acaoTelaPrincipal8(this) }

        botao("Voltar") { telaPrincipal() }
    }

    private fun telaSobre() {
        limpar()
        telaAtual = "sobre"
        titulo("Sobre e limites")
        texto(
            "Sonora 2.3: correções de usabilidade. Sensor de proximidade opcional para silenciar a fala ao cobrir o aparelho (em Ajustes, Fala e leitura). " +
            "Segurar o dedo na tela depois de deslizar para o próximo ou anterior para a fala. " +
            "Botões Voltar, Início e Recentes da barra do sistema agora recebem foco e ativam com toque duplo. " +
            "Tela de bloqueio operável com o leitor ligado: explorar, ouvir relógio, notificações e PIN, e deslizar para cima para desbloquear. " +
            "Esquemas de som, gestos, Linguagem Sonora, 86 funções inteligentes e atualizações pelo servidor público atualizacoes-leitor.example mantidos. " +
            "Kotlin nativo, sem página web dentro do aplicativo."
        )
        texto("A voz é a voz em português do próprio Android. Os sons de confirmação são produzidos em estúdio digital.")
        texto(
            "Limites honestos desta versão, comparando com o TalkBack: " +
            "ainda não tem teclado virtual próprio, não tem braille, não tem reconhecimento de imagens, não tem menus de leitura avançados, e a leitura de páginas e aplicativos complexos pode pular ou repetir elementos. " +
            "O TalkBack continua sendo o leitor completo; este é um começo para testar e melhorar com você."
        )
        texto(
            "Privacidade: nenhum envio de dados pessoais. " +
            "Para as funções de inteligência artificial local, a Sonora guarda neste aparelho os nomes dos elementos da tela recente, sem senhas; você pode apagar esse aprendizado nas configurações Beta. " +
            "Permissões: vibrar, se você ligar essa opção, e internet somente para buscar atualizações no site público quando você toca no botão nas configurações. " +
            "Nada é baixado ou instalado sem você confirmar."
        )

        botao("Voltar") { telaPrincipal() }
    }

    // ================= TUTORIAL DE GESTOS =================

    private fun telaTutorial() {
        limpar()
        telaAtual = "tutorial"
        // Descriptions are paged in the map's iteration order.
        val todos = MapaGestos.descricaoPtBr.values.toList()
        val porPagina = 4
        // Ceiling division: 10 descriptions give (10 + 3) / 4 = 3 pages.
        val totalPaginas = (todos.size + porPagina - 1) / porPagina
        titulo("Tutorial de gestos, página ${paginaTutorial + 1} de $totalPaginas")

        val inicio = paginaTutorial * porPagina
        // With 10 descriptions, page index 2 drops 8 and takes the remaining 2.
        todos.drop(inicio).take(porPagina).forEach { texto("• " + it) }

        // The next button is added only before the last page and the previous button only after
        // the first; each one changes the index and rebuilds this screen.
        if (paginaTutorial < totalPaginas - 1) {
            botao("Próxima página do tutorial") { acaoTelaPrincipal11(this) }
        }
        if (paginaTutorial > 0) {
            botao("Página anterior do tutorial") { acaoTelaPrincipal12(this) }
        }
        botao("Voltar") { telaAprender() }
    }

    // ================= MODO TREINO =================

    private fun telaTreino() {
        limpar()
        telaAtual = "treino"
        emTreino = true
        // Sets the shared flag that limpar and onDestroy clear again.
        Treino.ativo = true
        titulo("Modo treino")
        texto("Faça um gesto em qualquer lugar desta tela e eu digo qual gesto foi, sem sair do aplicativo.")
        texto(
            if (servicoLigado()) {
                "Com o serviço ligado, os gestos são reconhecidos pela própria Sonora e apenas anunciados aqui. O toque duplo continua ativando, para você conseguir tocar no botão Sair do treino."
            } else {
                "Limitação: com o serviço desligado, o treino reconhece só deslizes simples e toque duplo nesta tela. Gestos em L e de dois dedos só funcionam com o serviço ligado."
            }
        )

        // Clears both flags directly; telaAprender then calls limpar, which clears them again.
        botao("Sair do treino") { acaoTelaPrincipal14(this) }

        // A new detector is built on each entry to training and is fed only by dispatchTouchEvent.
        detectorTreino = GestureDetector(
            this,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onDown(e: MotionEvent): Boolean = true

                override fun onFling(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    velocidadeX: Float,
                    velocidadeY: Float
                ): Boolean {
                    // The start event can be null, in which case no direction can be computed.
                    if (e1 == null) return false
                    val dx = e2.x - e1.x
                    val dy = e2.y - e1.y
                    val minimo = 80f
                    // The larger axis must move at least 80 pixels; dx = 50, dy = -60 gives 60, so
                    // the fling is ignored.
                    if (maxOf(Math.abs(dx), Math.abs(dy)) < minimo) return false
                    val gesto = when {
                        // The dominant axis decides: dx = 120, dy = -90 gives deslizar_direita; dx
                        // = 30, dy = -150 gives deslizar_cima. Equal magnitudes count as vertical.
                        Math.abs(dx) > Math.abs(dy) -> if (dx > 0) "deslizar_direita" else "deslizar_esquerda"
                        dy > 0 -> "deslizar_baixo"
                        else -> "deslizar_cima"
                    }
                    anunciarTreino(gesto)
                    return true
                }

                override fun onDoubleTap(e: MotionEvent): Boolean {
                    anunciarTreino("toque_duplo")
                    return true
                }
            }
        )
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The detector sees events only in training with the service off, and every event still
        // goes to super so the Sair do treino button keeps working.
        if (emTreino && !servicoLigado()) {
            detectorTreino?.onTouchEvent(ev)
        }
        return super.dispatchTouchEvent(ev)
    }

    fun anunciarTreino(gesto: String) {
        // With the service on, this method returns before any sound or speech.
        if (servicoLigado()) return
        sonsLocal?.tocar("foco")
        // An unknown gesture key is spoken as the raw key itself.
        val descricao = MapaGestos.descricaoPtBr[gesto] ?: gesto
        falaLocal?.falar("Gesto reconhecido: $descricao")
    }

    // Corpos dos botões, em ordem, também chamados pelos despachantes Java ConsultaTelaPrincipal e
    // ConsultaAtividadeSom.
    companion object {
        @JvmStatic
        fun acaoTelaPrincipalComFuncao(a: MainActivity, acao: () -> Unit): Any {
            // Service state is checked at click time, not when the button was built, so the click
            // sound follows the current state.
            if (!a.servicoLigado()) {
                a.sonsLocal?.tocar(somDe(EventoSom.CLIQUE))
            }
            acao()
            return Unit
        }

        @JvmStatic fun acaoTelaPrincipal0(a: MainActivity): Any = a.telaAtivacao()
        @JvmStatic fun acaoTelaPrincipal1(a: MainActivity): Any = a.startActivity(Intent(a, ConfiguracoesActivity::class.java))
        @JvmStatic fun acaoTelaPrincipal2(a: MainActivity): Any = a.telaAprender()
        @JvmStatic
        fun acaoTelaPrincipal3(a: MainActivity): Any =
            a.startActivity(Intent(a, ConfiguracoesActivity::class.java).putExtra("abrir", "linguagem"))
        @JvmStatic fun acaoTelaPrincipal4(a: MainActivity): Any = a.telaSobre()
        @JvmStatic fun acaoTelaPrincipal5(a: MainActivity): Any { a.paginaTutorial = 0; return a.telaTutorial() }
        @JvmStatic fun acaoTelaPrincipal6(a: MainActivity): Any = a.telaTreino()
        @JvmStatic fun acaoTelaPrincipal7(a: MainActivity): Any = a.telaPrincipal()

        @JvmStatic
        fun acaoTelaPrincipal8(a: MainActivity): Any {
            a.falarSeSemServico("Abrindo as Configurações de Acessibilidade. Procure Sonora na lista.")
            // If no activity handles the settings action, startActivity throws; the catch plays
            // the error sound and speaks manual directions instead of crashing.
            try {
                a.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            } catch (_: Exception) {
                a.sonsLocal?.tocar("erro")
                a.falarSeSemServico("Não consegui abrir as Configurações automaticamente. Abra Configurações, depois Acessibilidade, depois Sonora.")
            }
            return Unit
        }

        @JvmStatic fun acaoTelaPrincipal9(a: MainActivity): Any = a.telaPrincipal()
        @JvmStatic fun acaoTelaPrincipal10(a: MainActivity): Any = a.telaPrincipal()
        @JvmStatic fun acaoTelaPrincipal11(a: MainActivity): Any { a.paginaTutorial++; return a.telaTutorial() }
        @JvmStatic fun acaoTelaPrincipal12(a: MainActivity): Any { a.paginaTutorial--; return a.telaTutorial() }
        @JvmStatic fun acaoTelaPrincipal13(a: MainActivity): Any = a.telaAprender()

        @JvmStatic
        fun acaoTelaPrincipal14(a: MainActivity): Any {
            Treino.ativo = false
            a.emTreino = false
            return a.telaAprender()
        }
    }
}
