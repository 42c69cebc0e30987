package com.soldalia.leitortelas

import android.app.Activity
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Ajustes acessiveis da Sonora.
 */
class ConfiguracoesActivity : Activity() {

    /**
     * Container for every screen; each screen clears it with limpar and refills it, and delayed
     * speech and sounds are posted on it.
     */
    private lateinit var raiz: LinearLayout
    /**
     * Created in onCreate and released in onDestroy; the null-safe calls skip speech when it is
     * absent.
     */
    private var fala: Fala? = null
    private var sons: Sons? = null
    /**
     * True until the first button of the current screen is built, so only that button asks for
     * initial focus.
     */
    private var primeiroBotao = true

    /**
     * Fetched again through Prefs.de on every access, so each read uses whatever Prefs.de returns
     * at that moment.
     */
    private val prefs get() = Prefs.de(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fala = Fala(this)
        sons = Sons(this)
        raiz = InterfaceSonora.criarRaiz(this)
        // The "abrir" extra picks the first screen; a missing intent, a missing extra or an
        // unknown value all fall through to the main settings screen.
        when (intent?.getStringExtra("abrir")) {
            "beta" -> telaBeta()
            "linguagem" -> telaLinguagem()
            "atualizacoes" -> telaAtualizacoes()
            else -> telaConfig()
        }
    }

    /**
     * Resetting primeiroBotao here is what gives the next screen's first button the focus; a
     * screen built without calling limpar first would give no button focus.
     */
    private fun limpar() {
        raiz.removeAllViews()
        primeiroBotao = true
    }

    /**
     * The first call after limpar passes foco true and later calls pass false. A label containing
     * "(atual)" adds the state "atual, selecionado". A click plays the click sound of the current
     * scheme before running the action.
     */
    private fun botao(etiqueta: String, descricao: String = etiqueta, acao: () -> Unit) {
        val foco = primeiroBotao
        primeiroBotao = false
        // Example: "Verbosidade Normal (atual)" yields the state "atual, selecionado", while
        // "Verbosidade Alta" yields null.
        val estado = if ("(atual)" in etiqueta) "atual, selecionado" else null
        InterfaceSonora.botao(this, raiz, etiqueta, descricao, estado, foco) { aoInvocarComFuncao(this, acao) }
    }

    private fun texto(valor: String) = InterfaceSonora.texto(this, raiz, valor)
    private fun titulo(valor: String) = InterfaceSonora.titulo(this, raiz, valor)

    /**
     * On change it plays "ligar" or "desligar", runs the caller's handler to store the value, then
     * speaks the label with the new state. The sound and speech happen only when servicoLigado is
     * false.
     */
    private fun interruptor(etiqueta: String, ligado: Boolean, aoMudar: (Boolean) -> Unit) {
        InterfaceSonora.interruptor(this, raiz, etiqueta, ligado) { novo ->
            if (!servicoLigado()) sons?.tocar(if (novo) "ligar" else "desligar")
            aoMudar(novo)
            falarSeSemServico("$etiqueta: ${if (novo) "ligado" else "desligado"}")
        }
    }

    /**
     * Reads the system's colon-separated list of enabled accessibility services. It returns true
     * when any entry begins with this app's package name, and false when the setting is null.
     * Example: "pkg/.Svc:other/.X" is split into two entries, and the first matches when
     * packageName is "pkg".
     */
    private fun servicoLigado(): Boolean {
        val ativos = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        return ativos?.split(':')?.any { it.startsWith(packageName) } == true
    }

    /**
     * Click feedback is local only when no accessibility service of this package is enabled.
     */
    private fun tocarSeSemServico(som: EscolhaSom) {
        if (!servicoLigado()) sons?.tocar(som)
    }

    /**
     * Like tocarSeSemServico, but for speech.
     */
    private fun falarSeSemServico(frase: String) {
        if (!servicoLigado()) fala?.falar(frase)
    }

    // TELA PRINCIPAL

    private fun telaConfig() {
        limpar()
        titulo("Ajustes da Sonora")
        // The velocity uses "%.1f" with the default locale, so 1.0 is shown with one decimal and
        // the decimal separator depends on the device locale.
        texto(
            "Verbosidade ${Prefs.verbosidade(prefs).rotulo}, " +
                "velocidade ${"%.1f".format(Prefs.velocidade(prefs))}, " +
                "sons ${if (Prefs.sonsLigados(prefs)) "ligados" else "desligados"} " +
                "no esquema ${Prefs.esquemaSom(prefs).rotulo}."
        )
        botao("Fala e leitura", "Fala e leitura. Verbosidade, velocidade, tom e leitura contínua") { telaFala() }
        botao("Sons e vibração", "Sons e vibração. Esquema de som, volume e vibração") { telaSons() }
        botao(
            "Funções inteligentes",
            "Funções inteligentes. 86 funções de som e inteligência artificial local"
        ) { telaBeta() }
        botao("Atualizações", "Atualizações. Buscar versão nova no site, sem baixar nada sozinho") { telaAtualizacoes() }
        botao("Aprender e criar", "Aprender e criar. Linguagem Sonora, tutorial, treino e sobre") { telaMais() }
        botao("Voltar") { finish() }
    }

    // FALA E LEITURA

    private fun telaFala() {
        limpar()
        titulo("Fala e leitura")
        texto(
            "Verbosidade ${Prefs.verbosidade(prefs).rotulo}. " +
                "Velocidade ${"%.1f".format(Prefs.velocidade(prefs))}. " +
                "Leitura contínua automática ${if (Prefs.leituraContinuaAuto(prefs)) "ligada" else "desligada"}."
        )
        botao("Verbosidade: quanto eu falo") { telaVerbosidade() }
        botao("Voz: velocidade e tom") { telaVoz() }
        botao("Leitura contínua") { telaContinua() }
        // Any exception while querying the SensorManager is treated as having no proximity sensor,
        // so the screen still builds.
        val temProximidade = try {
            getSystemService(SensorManager::class.java)
                ?.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null
        } catch (_: Exception) {
            false
        }
        texto(
            if (temProximidade) "Sensor de proximidade: com a opção ligada, cobrir o sensor (ou guardar o aparelho no bolso) para a fala da Sonora na hora; descobrir libera a fala de novo."
            else "Este aparelho não tem sensor de proximidade, então a opção abaixo não vai silenciar a fala neste aparelho."
        )
        // The value is stored under "sensor_proximidade" even on devices without the sensor. The
        // spoken notice is posted 700 ms later, after the switch's own immediate feedback. It uses
        // fala directly, so it speaks even when the service is on.
        interruptor("Silenciar a fala ao cobrir o sensor de proximidade", Prefs.sensorProximidade(prefs)) { novo ->
            prefs.edit().putBoolean("sensor_proximidade", novo).apply()
            val aviso = when {
                !temProximidade -> "Sensor de proximidade ${if (novo) "ligado" else "desligado"}, mas este aparelho não tem esse sensor."
                novo -> "Sensor de proximidade ligado. Cobrir o sensor para a fala."
                else -> "Sensor de proximidade desligado. A fala não para ao cobrir."
            }
            raiz.postDelayed({ fala?.falar(aviso) }, 700)
        }
        botao("Voltar") { telaConfig() }
    }

    private fun telaContinua() {
        limpar()
        titulo("Leitura contínua")
        texto(
            "Para ler a tela inteira a partir do elemento focado, deslize para a direita e depois para a esquerda, " +
                "ou deslize com dois dedos para a direita. Toque com dois dedos pausa ou retoma. " +
                "Toque duplo com dois dedos para a fala."
        )
        // Stored under "leitura_continua_auto". No extra speech is added beyond the switch's
        // standard feedback.
        interruptor("Começar a leitura contínua sozinho ao abrir uma tela nova", Prefs.leituraContinuaAuto(prefs)) { novo ->
            prefs.edit().putBoolean("leitura_continua_auto", novo).apply()
        }
        texto("Com essa opção ligada, ao trocar de janela eu anuncio o título e começo a ler os elementos em seguida. Dentro deste aplicativo, não.")
        botao("Voltar") { telaConfig() }
    }

    private fun telaVerbosidade() {
        limpar()
        titulo("Verbosidade")
        texto("Atual: ${Prefs.verbosidade(prefs).rotulo}. Baixa fala só o nome. Normal fala nome, tipo e estado. Alta fala também a posição e dicas de uso.")
        // The when expression below has no else branch, so every Verbosidade value must have its
        // own example.
        for (nivel in Verbosidade.values()) {
            val exemplo = when (nivel) {
                Verbosidade.BAIXA -> "Enviar"
                Verbosidade.NORMAL -> "Enviar, botão"
                Verbosidade.ALTA -> "Enviar, botão, elemento 3 de 10, toque duas vezes para ativar"
            }
            // " (atual)" in the label is what makes botao mark this option as selected.
            val marca = if (nivel == Prefs.verbosidade(prefs)) " (atual)" else ""
            botao("Verbosidade ${nivel.rotulo}$marca", "Verbosidade ${nivel.rotulo}${if (nivel == Prefs.verbosidade(prefs)) ", atual" else ""}. Exemplo: $exemplo") {
                aoInvocarComVerbosidade(this, nivel, exemplo)
            }
        }
        botao("Voltar") { telaFala() }
    }

    private fun telaVoz() {
        limpar()
        titulo("Voz")
        texto("Velocidade da fala: ${"%.1f".format(Prefs.velocidade(prefs))}")
        botao("Falar mais rápido") { ajustarVelocidade(0.1f) }
        botao("Falar mais devagar") { ajustarVelocidade(-0.1f) }
        texto("Tom da voz: ${"%.1f".format(Prefs.tom(prefs))}")
        botao("Voz mais aguda") { ajustarTom(0.1f) }
        botao("Voz mais grave") { ajustarTom(-0.1f) }
        botao("Voltar") { telaFala() }
    }

    private fun ajustarVelocidade(delta: Float) {
        // Each direction clamps only its own bound: raising is capped at 2.5 and lowering is
        // floored at 0.5. Example: 2.45 + 0.1 = 2.55, stored as 2.5; 0.55 - 0.1 = 0.45, stored as
        // 0.5.
        val novo = (Prefs.velocidade(prefs) + delta).let { if (delta > 0) it.coerceAtMost(2.5f) else it.coerceAtLeast(0.5f) }
        prefs.edit().putFloat("velocidade", novo).apply()
        amostra("Velocidade ${"%.1f".format(novo)}. É assim que eu vou falar.")
        telaVoz()
    }

    private fun ajustarTom(delta: Float) {
        // The pitch range is 0.5 to 2.0, clamped the same way. Example: 1.95 + 0.1 = 2.05, stored
        // as 2.0.
        val novo = (Prefs.tom(prefs) + delta).let { if (delta > 0) it.coerceAtMost(2.0f) else it.coerceAtLeast(0.5f) }
        prefs.edit().putFloat("tom", novo).apply()
        amostra("Tom ${"%.1f".format(novo)}. É assim que eu vou falar.")
        telaVoz()
    }

    /**
     * The 1000 ms delay lets the click feedback finish before the sample phrase is spoken.
     */
    private fun amostra(frase: String) {
        raiz.postDelayed({ fala?.falar(frase) }, 1000)
    }

    // SONS E VIBRACAO

    private fun telaSons() {
        limpar()
        titulo("Sons e vibração")
        botao(
            "Esquema de som: ${Prefs.esquemaSom(prefs).rotulo}",
            "Esquema de som. Atual: ${Prefs.esquemaSom(prefs).rotulo}. Toque duas vezes para escolher entre Marca, Computador, Água cristalina e Interface Premium"
        ) { telaEsquemaSom() }
        interruptor("Sons de confirmação ligados", Prefs.sonsLigados(prefs)) { novo ->
            prefs.edit().putBoolean("sons", novo).apply()
        }
        // The label shows the volume as a whole percentage, e.g. 0.5 becomes 50. Each press adds
        // 0.1 up to 1.0, plays a click that is not gated by servicoLigado so the new level can be
        // heard, then rebuilds the screen to refresh the labels.
        botao("Aumentar volume dos sons (atual: ${Math.round(Prefs.volumeSons(prefs) * 100)} por cento)") { acaoAtivacao2(this) }
        // The decrease mirrors it: it subtracts 0.1 with a floor of 0.
        botao("Diminuir volume dos sons (atual: ${Math.round(Prefs.volumeSons(prefs) * 100)} por cento)") { acaoAtivacao3(this) }
        botao("Ouvir os sons novos") { testarSonsNovos() }
        interruptor("Vibrar ao mudar de elemento", Prefs.vibrar(prefs)) { novo ->
            prefs.edit().putBoolean("vibrar", novo).apply()
        }
        botao("Voltar") { telaConfig() }
    }

    /**
     * Keeps only the candidate names that sons reports it has, then plays them 800 ms apart: index
     * 0 at once, index 1 at 800 ms, index 2 at 1600 ms. When none remain, the notice is appended
     * below the current buttons without clearing the screen.
     */
    private fun testarSonsNovos() {
        val novos = listOf(
            "focavel", "nao_focavel", "clique", "janela", "dialogo",
            "tela_ligada", "tela_desligada", "gesto_esquerda", "gesto_direita"
        ).filter { sons?.tem(it) == true }
        if (novos.isEmpty()) {
            falarSeSemServico("Os sons novos ainda não estão nesta versão.")
            texto("Os sons novos ainda não estão nesta versão.")
            return
        }
        falarSeSemServico("Tocando ${novos.size} sons novos: ${novos.joinToString(", ")}")
        novos.forEachIndexed { i, nome -> raiz.postDelayed({ sons?.tocar(nome) }, 800L * i) }
    }

    private fun telaEsquemaSom() {
        limpar()
        titulo("Esquema de som")
        texto("Atual: ${Prefs.esquemaSom(prefs).rotulo}. Ao escolher um esquema, você ouve uma prévia dele e ele passa a valer em todos os sons da Sonora.")
        for (esquema in EsquemaSom.values()) {
            val atual = esquema == Prefs.esquemaSom(prefs)
            botao(
                "Esquema ${esquema.rotulo}${if (atual) " (atual)" else ""}",
                "Esquema de som ${esquema.rotulo}${if (atual) ", atual" else ""}. Toque duas vezes para escolher e ouvir a prévia"
            ) {
                aoInvocarComEsquemaSom(this, esquema)
            }
        }
        botao("Voltar") { telaSons() }
    }

    // FUNCOES INTELIGENTES

    private fun telaBeta() {
        limpar()
        titulo("Funções inteligentes")
        texto("86 funções: 43 de som e leitor e 43 de inteligência artificial local, neste aparelho, sem nuvem e sem ler senhas.")
        botao("Funções de som e leitor: 43") { telaBetaGrupo("som", 0) }
        botao("Funções de inteligência artificial: 43") { telaBetaGrupo("ia", 0) }
        botao("Voltar") { telaConfig() }
    }

    private fun telaBetaGrupo(grupo: String, pagina: Int, aviso: String? = null) {
        limpar()
        // Ceiling division gives the page count. Example: 10 functions with POR_PAGINA 4 gives (10
        // + 3) / 4 = 3 pages, and the last page holds 2. The group needs at least one function for
        // coerceIn to get a valid range.
        val lista = Beta.funcoes.filter { it.grupo == grupo }
        val paginas = (lista.size + POR_PAGINA - 1) / POR_PAGINA
        // An out-of-range page index, such as one passed from a stale button, is pulled back into
        // 0 until the last page.
        val atual = pagina.coerceIn(0, paginas - 1)
        titulo(
            if (grupo == "som") "Som e leitor, página ${atual + 1} de $paginas"
            else "Inteligência artificial, página ${atual + 1} de $paginas"
        )
        // executarBeta passes the function's result text as aviso, so it replaces the usage hint
        // on the rebuilt page.
        texto(
            aviso ?: "Página ${atual + 1} de $paginas. Toque duas vezes numa função para executar e ouvir o resultado."
        )
        for (f in lista.drop(atual * POR_PAGINA).take(POR_PAGINA)) {
            botao(
                "${f.id}. ${f.nome}",
                "Função Beta ${f.id}: ${f.nome}. Toque duas vezes para executar"
            ) { executarBeta(f, grupo, atual) }
        }
        // The navigation buttons appear only when a page exists in that direction.
        if (atual > 0) botao("Página anterior") { telaBetaGrupo(grupo, atual - 1) }
        if (atual < paginas - 1) botao("Próxima página") { telaBetaGrupo(grupo, atual + 1) }
        botao("Voltar") { telaBeta() }
    }

    /**
     * Builds the input for Beta from stored state. Labels come from a newline-separated string,
     * with blank lines dropped. History takes every preference whose key starts with "beta_hist_"
     * and whose value is an Int, with the prefix stripped: "beta_hist_x" = 3 becomes "x" = 3. A
     * focus index of -1 means none was stored.
     */
    private fun contextoBeta(): ContextoBeta {
        val rotulos = (prefs.getString("beta_contexto_rotulos", "") ?: "")
            .split("\n").filter { it.isNotBlank() }
        val historico = prefs.all
            .filter { it.key.startsWith("beta_hist_") && it.value is Int }
            .mapValues { it.value as Int }
            .mapKeys { it.key.removePrefix("beta_hist_") }
        return ContextoBeta(
            prefs.getString("beta_contexto_pacote", "") ?: "",
            rotulos,
            prefs.getString("beta_foco_rotulo", "") ?: "",
            prefs.getInt("beta_foco_indice", -1),
            Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
            historico,
            Prefs.esquemaSom(prefs).rotulo,
            Prefs.volumeSons(prefs)
        )
    }

    /**
     * First a dry run with false finds which boolean preference the function writes. estadoAtual
     * is that preference's current value, but only when it is in the list and at least one listed
     * preference is already on; otherwise it is false. The && chain stops at the first false term.
     * Function 7 instead receives whether vibration intensity is at least 1.0, using 0.5 when
     * unset.
     */
    private fun executarBeta(f: FuncaoBeta, grupo: String, pagina: Int) {
        val preferenciasBoolean = listOf(
            "beta_perfil_auto", "beta_volume_adaptativo", "beta_modo_noite",
            "beta_foco_espacial", "beta_vibracao_sync", "beta_vibracao_alerta",
            "beta_tom_posicao", "beta_ducking_fala", "beta_pausa_continua",
            "beta_rodizio_esquemas", "beta_anti_repeticao", "beta_confirma_gesto",
            "beta_fade_ligar", "beta_fade_desligar", "beta_silencio_reuniao",
            "beta_aprendizado_local"
        )
        // Estado atual da preferencia que a funcao alterna, quando alguma delas ja esta ligada
        val estadoAtual = preferenciasBoolean.any { prefs.getBoolean(it, false) } &&
            Beta.executar(f.id, contextoBeta(), false).prefBoolean?.first in preferenciasBoolean &&
            prefs.getBoolean(Beta.executar(f.id, contextoBeta(), false).prefBoolean!!.first, false)
        val intensidadeAlta = prefs.getFloat("beta_vibracao_intensidade", 0.5f) >= 1.0f
        val resultado = Beta.executar(
            f.id,
            contextoBeta(),
            if (f.id == 7) intensidadeAlta else estadoAtual
        )
        // All of the result's key/value pairs are written in one editor and one apply. Function 86
        // also removes every "beta_hist_" key and the stored context and focus keys, and turns off
        // "beta_aprendizado_local".
        prefs.edit().apply {
            resultado.prefBoolean?.let { (c, v) -> putBoolean(c, v) }
            resultado.prefFloat?.let { (c, v) -> putFloat(c, v) }
            resultado.prefString?.let { (c, v) -> putString(c, v) }
            if (f.id == 86) {
                prefs.all.keys.filter { it.startsWith("beta_hist_") }.forEach { remove(it) }
                remove("beta_contexto_rotulos")
                remove("beta_contexto_pacote")
                remove("beta_foco_rotulo")
                remove("beta_foco_indice")
                putBoolean("beta_aprendizado_local", false)
            }
        }.apply()
        // The result's sound plays in the current scheme. The page is rebuilt with the result text,
        // and the same text is spoken 450 ms later.
        resultado.efeito?.let { sons?.tocarPrevia(it, Prefs.esquemaSom(prefs)) }
        telaBetaGrupo(grupo, pagina, resultado.texto)
        raiz.postDelayed({ fala?.falar(resultado.texto) }, 450)
    }

    companion object {
        /**
         * Four entries per page for the function and block lists.
         */
        private const val POR_PAGINA = 4

        // Corpos das lambdas desta tela, também chamados pelos despachantes Java.
        @JvmStatic fun acaoOpcoes0(a: ConfiguracoesActivity): Any = a.telaFala()
        @JvmStatic fun acaoOpcoes1(a: ConfiguracoesActivity): Any = a.telaSons()
        @JvmStatic fun acaoOpcoes2(a: ConfiguracoesActivity): Any = a.telaBeta()
        @JvmStatic fun acaoOpcoes3(a: ConfiguracoesActivity): Any = a.telaAtualizacoes()
        @JvmStatic fun acaoOpcoes4(a: ConfiguracoesActivity): Any = a.telaMais()
        @JvmStatic fun acaoOpcoes5(a: ConfiguracoesActivity): Any = a.finish()
        @JvmStatic fun acaoOpcoes6(a: ConfiguracoesActivity): Any = a.telaVerbosidade()
        @JvmStatic fun acaoOpcoes7(a: ConfiguracoesActivity): Any = a.telaVoz()
        @JvmStatic fun acaoOpcoes8(a: ConfiguracoesActivity): Any = a.telaContinua()
        @JvmStatic fun acaoOpcoes9(a: ConfiguracoesActivity): Any = a.telaConfig()
        @JvmStatic fun acaoOpcoes10(a: ConfiguracoesActivity): Any = a.telaConfig()
        @JvmStatic fun acaoOpcoes11(a: ConfiguracoesActivity): Any = a.telaFala()
        @JvmStatic fun acaoOpcoes12(a: ConfiguracoesActivity): Any = a.ajustarVelocidade(0.1f)
        @JvmStatic fun acaoOpcoes13(a: ConfiguracoesActivity): Any = a.ajustarVelocidade(-0.1f)
        @JvmStatic fun acaoOpcoes14(a: ConfiguracoesActivity): Any = a.ajustarTom(0.1f)
        @JvmStatic fun acaoOpcoes15(a: ConfiguracoesActivity): Any = a.ajustarTom(-0.1f)
        @JvmStatic fun acaoAtivacao0(a: ConfiguracoesActivity): Any = a.telaFala()
        @JvmStatic fun acaoAtivacao1(a: ConfiguracoesActivity): Any = a.telaEsquemaSom()
        @JvmStatic fun acaoAtivacao4(a: ConfiguracoesActivity): Any = a.testarSonsNovos()
        @JvmStatic fun acaoAtivacao5(a: ConfiguracoesActivity): Any = a.telaConfig()
        @JvmStatic fun acaoAtivacao6(a: ConfiguracoesActivity): Any = a.telaSons()
        @JvmStatic fun acaoAtivacao7(a: ConfiguracoesActivity): Any = a.telaBetaGrupo("som", 0)
        @JvmStatic fun acaoAtivacao8(a: ConfiguracoesActivity): Any = a.telaBetaGrupo("ia", 0)
        @JvmStatic fun acaoAtivacao9(a: ConfiguracoesActivity): Any = a.telaConfig()
        @JvmStatic fun acaoAtivacao10(a: ConfiguracoesActivity): Any = a.telaBeta()
        @JvmStatic fun acaoAtivacao11(a: ConfiguracoesActivity): Any = a.telaExemplosLinguagem()
        @JvmStatic fun acaoAtivacao12(a: ConfiguracoesActivity): Any = a.telaReceita()
        @JvmStatic fun acaoAtivacao13(a: ConfiguracoesActivity): Any = a.telaComandosLinguagem()
        @JvmStatic fun acaoAtivacao14(a: ConfiguracoesActivity): Any = a.telaMais()
        @JvmStatic fun acaoAtivacao15(a: ConfiguracoesActivity): Any = a.telaLinguagem()
        @JvmStatic fun acaoAtivacao16(a: ConfiguracoesActivity): Any = a.telaLinguagem()
        @JvmStatic fun acaoAtivacao17(a: ConfiguracoesActivity): Any = a.telaBlocos(0)
        @JvmStatic fun acaoAtivacao18(a: ConfiguracoesActivity): Any = a.lerReceitaPassoAPasso()
        @JvmStatic fun acaoAtivacao20(a: ConfiguracoesActivity): Any = a.telaLinguagem()
        @JvmStatic fun acaoAtivacao21(a: ConfiguracoesActivity): Any = a.telaReceita()
        @JvmStatic fun acaoAtivacao22(a: ConfiguracoesActivity): Any = a.buscarAtualizacoes()
        @JvmStatic fun acaoAtivacao23(a: ConfiguracoesActivity): Any = a.abrirUrl("https://leitor.example/")
        @JvmStatic fun acaoAtivacao24(a: ConfiguracoesActivity): Any = a.telaConfig()
        @JvmStatic fun acaoAtivacao25(a: ConfiguracoesActivity): Any = a.telaLinguagem()
        @JvmStatic fun acaoAtivacao26(a: ConfiguracoesActivity): Any = a.abrirPrincipal("tutorial")
        @JvmStatic fun acaoAtivacao27(a: ConfiguracoesActivity): Any = a.abrirPrincipal("treino")
        @JvmStatic fun acaoAtivacao28(a: ConfiguracoesActivity): Any = a.abrirPrincipal("sobre")
        @JvmStatic fun acaoAtivacao29(a: ConfiguracoesActivity): Any = a.telaConfig()

        @JvmStatic
        fun acaoAtivacao2(a: ConfiguracoesActivity): Any = with(a) {
            prefs.edit().putFloat("volume_sons", (Prefs.volumeSons(prefs) + 0.1f).coerceAtMost(1f)).apply()
            sons?.tocar(somDe(EventoSom.CLIQUE))
            telaSons()
        }

        @JvmStatic
        fun acaoAtivacao3(a: ConfiguracoesActivity): Any = with(a) {
            prefs.edit().putFloat("volume_sons", (Prefs.volumeSons(prefs) - 0.1f).coerceAtLeast(0f)).apply()
            sons?.tocar(somDe(EventoSom.CLIQUE))
            telaSons()
        }

        @JvmStatic
        fun acaoAtivacao19(a: ConfiguracoesActivity): Any = with(a) {
            prefs.edit().remove("linguagem_receita").remove("linguagem_receita_nomes").apply()
            telaReceita("Receita apagada. Você pode montar outra.")
        }

        /** Clique de botão: o som de clique do esquema atual, depois a ação. */
        @JvmStatic
        fun aoInvocarComFuncao(a: ConfiguracoesActivity, acao: () -> Unit): Any = with(a) {
            tocarSeSemServico(somDe(EventoSom.CLIQUE))
            acao()
        }

        @JvmStatic
        fun aoInvocarComVerbosidade(a: ConfiguracoesActivity, nivel: Verbosidade, exemplo: String): Any = with(a) {
            // The label text rotulo is the stored value. The screen is rebuilt right away so
            // the "(atual)" mark moves, and the sample is spoken one second later.
            prefs.edit().putString("verbosidade", nivel.rotulo).apply()
            amostra("Verbosidade ${nivel.rotulo}. Exemplo: $exemplo")
            telaVerbosidade()
        }

        @JvmStatic
        fun aoInvocarComEsquemaSom(a: ConfiguracoesActivity, esquema: EsquemaSom): Any = with(a) {
            // This stores the scheme's chave, whereas verbosidade stores its rotulo. Preview
            // sounds start at 350 ms and follow every 950 ms: 350, 1300 and 2250 ms for the
            // first three. The confirmation speech is at 2350 ms.
            prefs.edit().putString("esquema_som", esquema.chave).apply()
            PREVIA_ESQUEMA.forEachIndexed { i, nome ->
                raiz.postDelayed({ sons?.tocarPrevia(nome, esquema) }, 350L + i * 950L)
            }
            // The scheme counts as complete only if it has both "ligar" and "foco" sounds.
            // Otherwise the message says the Marca sounds remain in use.
            val completo = sons?.temDoEsquema("ligar", esquema) == true && sons?.temDoEsquema("foco", esquema) == true
            raiz.postDelayed({ executarComEsquemaSom(this, esquema, completo) }, 2350L)
            // Rebuilding immediately is safe for the posted callbacks, because limpar removes
            // only the children of raiz, not raiz itself.
            telaEsquemaSom()
        }

        @JvmStatic
        fun executarComEsquemaSom(a: ConfiguracoesActivity, esquema: EsquemaSom, completo: Boolean) {
            a.fala?.falar(
                "Esquema de som ${esquema.rotulo} escolhido.${if (completo) "" else " Este pacote ainda não está nesta versão; por enquanto os sons da Marca continuam como reserva."}"
            )
        }

        @JvmStatic fun aoReceberFlag(a: ConfiguracoesActivity, novo: Boolean): Any = a.prefs.edit().putBoolean("leitura_continua_auto", novo).apply()
        @JvmStatic fun aoReceberFlagSecundario(a: ConfiguracoesActivity, novo: Boolean): Any = a.prefs.edit().putBoolean("sons", novo).apply()
        @JvmStatic fun aoReceberFlagTerciario(a: ConfiguracoesActivity, novo: Boolean): Any = a.prefs.edit().putBoolean("vibrar", novo).apply()
        @JvmStatic fun aoReceberTexto(a: ConfiguracoesActivity, mensagem: String): Any = a.telaExemplosLinguagem()
        @JvmStatic fun aoReceberTextoSecundario(a: ConfiguracoesActivity, mensagem: String): Any = a.telaReceita(mensagem)
        @JvmStatic fun aoInvocarComIndice(a: ConfiguracoesActivity, atual: Int): Any = a.telaBlocos(atual - 1)
        @JvmStatic fun aoInvocarComIndiceSecundario(a: ConfiguracoesActivity, atual: Int): Any = a.telaBlocos(atual + 1)
        @JvmStatic fun aoInvocarComIndiceETexto(atual: Int, grupo: String, a: ConfiguracoesActivity): Any = a.telaBetaGrupo(grupo, atual - 1)
        @JvmStatic fun aoInvocarComIndiceETextoSecundario(atual: Int, grupo: String, a: ConfiguracoesActivity): Any = a.telaBetaGrupo(grupo, atual + 1)
        @JvmStatic fun aoInvocarComTextos(a: ConfiguracoesActivity, codigoBloco: String, nome: String): Any = a.adicionarBlocoReceita(codigoBloco, nome)
        @JvmStatic fun aoInvocarComTexto(a: ConfiguracoesActivity, programa: String): Any = a.executarExemplo(programa)
        @JvmStatic fun aoInvocarComTextoSecundario(a: ConfiguracoesActivity, receita: String): Any = a.executarReceita(receita)
        @JvmStatic fun aoInvocarComTextoTerciario(a: ConfiguracoesActivity, link: String): Any = a.abrirUrl(link)
        @JvmStatic fun executarComTexto0(a: ConfiguracoesActivity, aviso: String) { a.fala?.falar(aviso) }
        @JvmStatic fun executarComTexto1(a: ConfiguracoesActivity, frase: String) { a.fala?.falar(frase) }
        @JvmStatic fun executarComTexto2(a: ConfiguracoesActivity, nome: String) { a.sons?.tocar(nome) }
        @JvmStatic fun executarComTexto3(a: ConfiguracoesActivity, nomes: String) { a.fala?.falar("Sua receita: $nomes") }
        @JvmStatic fun executarComTexto4(a: ConfiguracoesActivity, nome: String) { a.fala?.falar("Bloco adicionado: $nome") }
        @JvmStatic fun executarComTexto5(a: ConfiguracoesActivity, frase: String) { a.fala?.falar(frase) }
        @JvmStatic fun executarComTexto6(a: ConfiguracoesActivity, nome: String) { a.sons?.tocarPrevia(nome, Prefs.esquemaSom(a.prefs)) }
        @JvmStatic fun executarComResultadoPrograma(a: ConfiguracoesActivity, r: ResultadoPrograma) { a.fala?.falar(r.erro ?: return) }
        @JvmStatic fun executarComResultadoBeta(a: ConfiguracoesActivity, r: ResultadoBeta) { a.fala?.falar(r.texto) }
        @JvmStatic fun executarFuncaoComTexto(ao: (String) -> Unit, mensagem: String) = ao(mensagem)
        @JvmStatic fun executarComIndiceETexto(codigo: Int, nome: String, a: ConfiguracoesActivity) = a.buscarAtualizacoesFundo(codigo, nome)

        @JvmStatic
        fun executarComPar(a: ConfiguracoesActivity, par: Pair<String, String?>) = with(a) {
            if (!isFinishing && !isDestroyed) {
                telaAtualizacoes(par.first, par.second)
                fala?.falar(par.first)
            }
        }
    }

    // LINGUAGEM SONORA

    private fun telaLinguagem() {
        limpar()
        titulo("Linguagem Sonora")
        texto(
            "Surpresa da Sonora: uma linguagem de programação falada dentro do leitor. " +
                "Você monta receitas por blocos, ouve cada passo e executa, sem digitar código. " +
                "Tudo acontece neste aparelho."
        )
        botao("Ouvir programas de exemplo") { telaExemplosLinguagem() }
        botao("Minha receita: montar e executar") { telaReceita() }
        botao("Aprender os comandos") { telaComandosLinguagem() }
        botao("Voltar") { telaMais() }
    }

    private fun telaExemplosLinguagem() {
        limpar()
        titulo("Programas de exemplo")
        texto("Toque duas vezes num exemplo para ouvir ele executando.")
        // Each example yields a name and program pair. The program runs only when its button is
        // activated.
        for ((nome, programa) in LinguagemSonora.exemplos) {
            botao("Exemplo: $nome") { executarExemplo(programa) }
        }
        botao("Voltar") { telaLinguagem() }
    }

    private fun executarExemplo(programa: String) {
        // The returned message is ignored here; when playback ends, the user is simply taken back
        // to the examples list.
        executarPrograma(programa) { telaExemplosLinguagem() }
    }

    private fun telaComandosLinguagem() {
        limpar()
        titulo("Comandos da Linguagem Sonora")
        texto(
            "FALA fala um texto. SOM toca um som, como sucesso ou clique. " +
                "ESPERA aguarda segundos. REPETE repete um bloco até o FIM. SE HORA menor que 12 ENTAO escolhe pelo horário, com SENAO e FIM. " +
                "VAR guarda um valor. SOMA, TABUADA, SORTEIA, HORA e DATA também funcionam. " +
                "Nos blocos você não precisa digitar nada: é só escolher e ouvir."
        )
        botao("Voltar") { telaLinguagem() }
    }

    private fun telaReceita(aviso: String? = null) {
        limpar()
        titulo("Minha receita")
        val receita = receitaAtual()
        // Blocks are stored joined by "\n---\n", and non-blank segments are counted. Example:
        // "A\n---\nB" counts 2 blocks and shows "2 blocos".
        val passos = if (receita.isBlank()) 0 else receita.split("\n---\n").count { it.isNotBlank() }
        texto(
            aviso ?: if (passos == 0) "Sua receita está vazia. Adicione blocos e depois execute."
            else "Sua receita tem $passos bloco${if (passos == 1) "" else "s"}."
        )
        botao("Adicionar um bloco") { telaBlocos(0) }
        botao("Executar minha receita") { executarReceita(receita) }
        botao("Ouvir minha receita passo a passo") { lerReceitaPassoAPasso() }
        // Both keys are removed together so the code and the spoken names stay in step.
        botao("Apagar minha receita") { acaoAtivacao19(this) }
        botao("Voltar") { telaLinguagem() }
    }

    private fun receitaAtual(): String = prefs.getString("linguagem_receita", "") ?: ""

    private fun executarReceita(receita: String) {
        if (receita.isBlank()) {
            telaReceita("A receita está vazia. Adicione pelo menos um bloco.")
        } else {
            // The separators become plain newlines so the whole recipe runs as one program.
            executarPrograma(receita.replace("\n---\n", "\n")) { telaReceita(it) }
        }
    }

    private fun lerReceitaPassoAPasso() {
        val nomes = prefs.getString("linguagem_receita_nomes", "") ?: ""
        telaReceita(if (nomes.isBlank()) "A receita está vazia." else "Sua receita, passo a passo: $nomes")
        if (nomes.isNotBlank()) {
            raiz.postDelayed({ executarComTexto3(this, nomes) }, 600)
        }
    }

    private fun telaBlocos(pagina: Int) {
        limpar()
        val blocos = LinguagemSonora.blocos
        // Same ceiling paging as telaBetaGrupo, with POR_PAGINA entries per page.
        val paginas = (blocos.size + POR_PAGINA - 1) / POR_PAGINA
        val atual = pagina.coerceIn(0, paginas - 1)
        titulo("Adicionar bloco")
        texto("Página ${atual + 1} de $paginas. Toque duas vezes para adicionar o bloco à receita.")
        for ((nome, codigoBloco) in blocos.drop(atual * POR_PAGINA).take(POR_PAGINA)) {
            botao("Bloco: $nome") { adicionarBlocoReceita(codigoBloco, nome) }
        }
        if (atual > 0) botao("Página anterior") { telaBlocos(atual - 1) }
        if (atual < paginas - 1) botao("Próxima página") { telaBlocos(atual + 1) }
        botao("Voltar") { telaReceita() }
    }

    /**
     * Appends the code with the "\n---\n" separator and the name with ". Depois, ", both in one
     * apply. Example: the names "X" then "Y" become "X. Depois, Y".
     */
    private fun adicionarBlocoReceita(codigoBloco: String, nome: String) {
        val receita = receitaAtual()
        val nomes = prefs.getString("linguagem_receita_nomes", "") ?: ""
        prefs.edit()
            .putString("linguagem_receita", if (receita.isBlank()) codigoBloco else "$receita\n---\n$codigoBloco")
            .putString("linguagem_receita_nomes", if (nomes.isBlank()) nome else "$nomes. Depois, $nome")
            .apply()
        telaReceita("Bloco adicionado: $nome.")
        raiz.postDelayed({ executarComTexto4(this, nome) }, 600)
    }

    /**
     * Turns the program's actions into a timeline of posted callbacks. The clock starts at 500 ms.
     * Each spoken phrase adds 900 ms plus 55 ms per character, each sound adds 800 ms, and a wait
     * adds its seconds without scheduling anything. Example: a 20-character phrase starts at 500
     * ms, so the next action starts at 500 + 900 + 1100 = 2500 ms.
     */
    private fun executarPrograma(programa: String, ao: (String) -> Unit) {
        val resultado = LinguagemSonora.executar(programa, contextoLinguagem())
        var pausa = 500L
        for (acao in resultado.acoes) {
            when (acao) {
                is AcaoSonora.Falar -> {
                    val frase = acao.texto
                    raiz.postDelayed({ fala?.falar(frase) }, pausa)
                    pausa += 900L + frase.length * 55L
                }
                is AcaoSonora.Som -> {
                    val nome = acao.nome
                    raiz.postDelayed({ executarComTexto6(this, nome) }, pausa)
                    pausa += 800L
                }
                is AcaoSonora.Esperar -> pausa += (acao.segundos * 1000).toLong()
            }
        }
        // An error message replaces the summary. The callback fires 300 ms after the last
        // scheduled action, and the error is spoken 600 ms after it.
        val mensagem = resultado.erro ?: "Receita executada: ${resultado.falas.size} falas. ${resultado.transcricao}"
        raiz.postDelayed({ ao(mensagem) }, pausa + 300L)
        if (resultado.erro != null) {
            raiz.postDelayed(
                { fala?.falar(resultado.erro) },
                pausa + 600L
            )
        }
    }

    private fun contextoLinguagem(): ContextoLinguagem {
        val agora = Calendar.getInstance()
        // The date is formatted in Brazilian Portuguese with the full weekday and month name. The
        // hour uses the 0–23 clock.
        val data = SimpleDateFormat("EEEE, d 'de' MMMM 'de' yyyy", Locale("pt", "BR"))
        return ContextoLinguagem(
            agora.get(Calendar.HOUR_OF_DAY),
            agora.get(Calendar.MINUTE),
            prefs.getString("beta_contexto_rotulos", "").orEmpty().split("\n").filter { it.isNotBlank() }.size,
            prefs.getString("beta_foco_rotulo", "") ?: "",
            data.format(agora.time),
            System.currentTimeMillis()
        )
    }

    // ATUALIZACOES

    private fun versaoInstalada(): Pair<String, Int> = try {
        // Any failure yields "?" and 0; a null versionName alone shows "?". The long version code
        // is narrowed to Int.
        val info = packageManager.getPackageInfo(packageName, 0)
        (info.versionName ?: "?") to info.longVersionCode.toInt()
    } catch (_: Exception) {
        "?" to 0
    }

    /**
     * Shows a waiting screen and speaks a notice, then runs the network query on a background
     * thread. The result is a message, plus a download link only when temAtualizacao is true; a
     * failure becomes an error message with no link. Views are touched only back on the UI thread,
     * and only if the activity is not finishing or destroyed.
     */
    private fun buscarAtualizacoes() {
        val (nome, codigo) = versaoInstalada()
        telaAtualizacoes("Consultando o site, aguarde um momento.")
        fala?.falar("Buscando atualizações da Sonora no servidor, aguarde.")
        Thread { executarComIndiceETexto(codigo, nome, this) }.start()
    }

    private fun buscarAtualizacoesFundo(codigo: Int, nome: String) {
        val (frase, link) = try {
            val info = Atualizacoes.buscar()
            Atualizacoes.mensagem(info, codigo, nome) to
                if (Atualizacoes.temAtualizacao(info, codigo)) info.urlDownload else null
        } catch (e: Exception) {
            Atualizacoes.mensagemErro(e) to null
        }
        runOnUiThread { executarComPar(this, frase to link) }
    }

    /**
     * Any failure to start the viewer, such as no app handling the URL, plays the error sound,
     * speaks the address aloud and rebuilds the screen with a notice.
     */
    private fun abrirUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            sons?.tocar("erro")
            fala?.falar("Não consegui abrir o navegador. O endereço do site é: leitor ponto example.")
            telaAtualizacoes("Não consegui abrir o navegador neste aparelho.")
        }
    }

    /**
     * With no resultado, this is the first visit, and the search button reads "agora". The
     * download button appears only when a link was returned.
     */
    private fun telaAtualizacoes(resultado: String? = null, link: String? = null) {
        limpar()
        titulo("Atualizações")
        val (nome, _) = versaoInstalada()
        texto(
            "Versão instalada da Sonora: $nome. Ao buscar, a Sonora consulta o servidor público dela, " +
                "leitor.example, pela internet. Ela anuncia qual é a versão mais recente " +
                "e se você já está com ela. Nenhum dado seu é enviado e nada é baixado ou instalado " +
                "sem você confirmar."
        )
        resultado?.let { texto(it) }
        link?.let { url -> botao("Abrir download no site") { abrirUrl(url) } }
        botao(if (resultado == null) "Buscar atualizações agora" else "Buscar de novo") { buscarAtualizacoes() }
        botao("Abrir o site da Sonora") { abrirUrl("https://leitor.example/") }
        botao("Voltar") { telaConfig() }
    }

    // MAIS

    private fun telaMais() {
        limpar()
        titulo("Aprender e criar")
        botao("Linguagem Sonora: programe falando") { telaLinguagem() }
        botao("Tutorial de gestos") { abrirPrincipal("tutorial") }
        botao("Modo treino de gestos") { abrirPrincipal("treino") }
        botao("Sobre, limites e privacidade") { abrirPrincipal("sobre") }
        botao("Voltar") { telaConfig() }
    }

    private fun abrirPrincipal(tela: String) {
        // Opens the main activity on the requested screen via the "abrir" extra; this activity is
        // not finished.
        startActivity(Intent(this, MainActivity::class.java).putExtra("abrir", tela))
    }

    /**
     * Drops the delayed speech and sounds still posted on raiz, then releases speech and sound
     * before the base class finishes tearing down.
     */
    override fun onDestroy() {
        raiz.handler?.removeCallbacksAndMessages(null)
        fala?.fechar()
        sons?.fechar()
        super.onDestroy()
    }
}
