/*
 * Turns plain node facts (bounds, flags, labels, classes) into screen-reader decisions: what to
 * say about a node, the order nodes are read in, how a tap or long press acts, which sound
 * resource plays, and whether to repeat an announcement. Reading order comes from ordenarIndices,
 * and indiceSeguinte, proximoSegmento and escolherIndiceAtual then move through that list. Sound
 * choice goes from an event to an EscolhaSom through somDe. candidatosEscolha tries names in a
 * fixed order, and the first one found in the available set is used. The functions keep no state,
 * so the caller passes in the last text, sound or gesture and its time.
 */
@file:JvmName("LogicaKt")

package com.soldalia.leitortelas

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Lógica do leitor de tela, pura e sem dependência do Android.
 * Decide o que dizer, em que ordem ler e que som tocar.
 */

val PREVIA_ESQUEMA: List<String> = listOf("ligar", "foco")

/**
 * Ação global (1 = voltar, 2 = início, 3 = recentes) correspondente ao rótulo
 * de um botão da barra de navegação, ou null se não for um deles.
 */
fun acaoGlobalDoBotaoNavegacao(rotulo: String): Int? {
    // Trimming and lowercasing with the root locale makes "  Voltar " match too; labels over 32
    // characters return null, so a long text that merely contains "voltar" does not count.
    val s = rotulo.trim().lowercase(Locale.ROOT)
    if (s.isEmpty() || s.length > 32) return null
    return when {
        // The first matching branch wins, so a label holding both "voltar" and "início" maps to 1;
        // English words match only as the whole label.
        s.contains("voltar") || s == "back" -> 1
        s.contains("início") || s.contains("inicio") || s == "home" -> 2
        s.contains("recente") || s.contains("visão geral") || s.contains("visao geral") ||
            s == "overview" || s == "recents" -> 3
        else -> null
    }
}

/** Índice do primeiro ancestral ativado que contém o filho e pode ser acionado, ou -1. */
fun ancestralAcionavel(filho: NoInfo, ancestrais: List<NoInfo>, longo: Boolean): Int =
    ancestrais.indexOfFirst { pai ->
        pai.ativado && pai.direita > pai.esquerda && pai.baixo > pai.topo && pai.contem(filho) &&
            (if (longo) pai.longoClicavel || pai.clicavel || pai.marcavel else pai.clicavel || pai.marcavel)
    }

/** Recursos candidatos para a escolha: os do som principal e depois os da reserva. */
fun candidatosEscolha(escolha: EscolhaSom, esquema: EsquemaSom): List<String> {
    val lista = ArrayList<String>()
    lista.addAll(candidatosSom(escolha.principal, esquema))
    val reserva = escolha.reserva
    if (reserva != null) {
        lista.addAll(candidatosSom(reserva, esquema))
    }
    // distinct keeps first-seen order and drops repeats, e.g. when reserva equals principal.
    return lista.distinct()
}

/**
 * The scheme-prefixed name comes before the bare effect name, so a scheme without its own resource
 * falls back to the shared one; prefix "x_" and effect "foco" give ["x_foco", "foco"].
 */
fun candidatosSom(efeito: String, esquema: EsquemaSom): List<String> =
    listOf(nomeRecursoSom(efeito, esquema), efeito).distinct()

/** Chave que identifica um nó entre leituras da árvore; o texto fica de fora quando omitido. */
fun chaveNo(
    pacote: String,
    classe: String,
    idRecurso: String,
    esquerda: Int,
    topo: Int,
    direita: Int,
    baixo: Int,
    texto: String,
    descricao: String,
    profundidade: Int,
    omitirTexto: Boolean,
): String =
    pacote + "|" + classe + "|" + idRecurso + "|" + esquerda + "," + topo + "," + direita + "," + baixo + "|" +
        (if (omitirTexto) "" else texto) + "|" + descricao + "|" + profundidade

/** Classifica a janela pelo tipo e pela posição vertical em relação à altura da tela. */
fun classificarJanela(tipo: Int, topo: Int, baixo: Int, alturaTela: Int): TipoJanela =
    when (tipo) {
        // Window types are matched only by number; 1, 2 and 4 are app windows whatever their
        // bounds.
        1, 2, 4 -> TipoJanela.APLICATIVO
        3 -> {
            // Without a screen height the fractions below cannot be computed, so every type-3
            // window is called small.
            if (alturaTela <= 0) {
                TipoJanela.SISTEMA_PEQUENA
            } else {
                val altura = (baixo - topo).toDouble()
                val tela = alturaTela.toDouble()
                // Checks run in order; on a 2000-px screen a window from 0 to 120 is a status bar
                // (topo ≤ 160, height ≤ 300), and one from 1850 to 2000 is a navigation bar (baixo
                // ≥ 1840, height 150 ≤ 360).
                when {
                    altura >= 0.55 * tela -> TipoJanela.SISTEMA_CHEIA
                    topo <= 0.08 * tela && altura <= 0.15 * tela -> TipoJanela.BARRA_STATUS
                    baixo >= 0.92 * tela && altura <= tela * 0.18 -> TipoJanela.BARRA_NAVEGACAO
                    else -> TipoJanela.SISTEMA_PEQUENA
                }
            }
        }
        else -> TipoJanela.OUTRA
    }

/** Decide como ativar o nó: nele mesmo, no pai que o contém, ou nada. */
fun decisaoAtivacao(no: NoInfo, pai: NoInfo?, longo: Boolean): Ativacao {
    // A disabled node is never acted on, not even through its parent.
    if (!no.ativado) return Ativacao.DESATIVADO
    // The parent counts only if enabled, of positive width and height, and containing the node;
    // the later !! rests on this null check.
    val paiValido = pai != null && pai.ativado && pai.direita > pai.esquerda &&
        pai.baixo > pai.topo && pai.contem(no)
    if (longo) {
        // A long press accepts any clickable, checkable or long-clickable node, so a plain
        // clickable node still gets LONGO.
        if (no.longoClicavel || no.clicavel || no.marcavel) return Ativacao.LONGO
        if (paiValido && (pai!!.longoClicavel || pai.clicavel || pai.marcavel)) return Ativacao.LONGO_PAI
        return Ativacao.SEM_ACAO
    }
    // Editable is tested before clickable, so a tappable text field is opened for editing, not
    // clicked.
    if (no.editavel) return Ativacao.EDITAR
    if (no.clicavel || no.marcavel) return Ativacao.CLICAR
    if (paiValido && (pai!!.clicavel || pai.marcavel)) return Ativacao.CLICAR_PAI
    return Ativacao.SEM_ACAO
}

/**
 * Resuming wins over everything; otherwise a call or other audio pauses, and neither means nothing
 * to do.
 */
fun decisaoPausa(emChamada: Boolean, outroAudio: Boolean, retomar: Boolean): DecisaoPausa =
    if (retomar) DecisaoPausa.RETOMAR
    else if (!emChamada && !outroAudio) DecisaoPausa.NADA
    else DecisaoPausa.PAUSAR

/** Ações de toque (0 = down, 2 = move, 5 = pointer down) em que o dedo segue na tela. */
fun dedoAindaNaTela(acao: Int?): Boolean = acao == 0 || acao == 2 || acao == 5

/**
 * BAIXA gives only the label (or the password notice), NORMAL adds role and states, ALTA adds
 * position and the double-tap hint; indice and total matter only at ALTA.
 */
fun descrever(no: NoInfo, verbosidade: Verbosidade, indice: Int = -1, total: Int = -1): String =
    when (verbosidade) {
        Verbosidade.BAIXA -> descreverInterno(no, false, false, false, false, -1, -1)
        Verbosidade.NORMAL -> descreverInterno(no, true, true, false, false, -1, -1)
        Verbosidade.ALTA -> descreverInterno(no, true, true, true, true, indice, total)
    }

/**
 * Role, states and position are always included, the position from the node's own item fields
 * since indice and total are -1.
 */
fun descrever(no: NoInfo, dica: Boolean): String = descreverInterno(no, true, true, true, dica, -1, -1)

private fun descreverInterno(
    no: NoInfo,
    papel: Boolean,
    estado: Boolean,
    posicao: Boolean,
    dica: Boolean,
    indice: Int,
    total: Int,
): String {
    val partes = ArrayList<String>()
    // A password field's label is never spoken; its trimmed description is read only when rotulo
    // is also non-empty.
    if (no.senha) {
        partes.add("campo de senha")
        if (no.rotulo.isNotEmpty() && no.descricao.isNotEmpty()) {
            partes.add(no.descricao.trim())
        }
    } else {
        if (no.rotulo.isNotEmpty()) {
            partes.add(no.rotulo)
        }
        if (papel) {
            val nomePapel = papelDe(no.classe, no)
            if (nomePapel.isNotEmpty() && nomePapel != "campo de senha") {
                partes.add(nomePapel)
            }
        }
        // "vazio" applies only to editable non-password nodes with blank text.
        if (estado && no.editavel && no.texto.isBlank()) {
            partes.add("vazio")
        }
    }
    if (estado) {
        if (no.marcavel) {
            partes.add(if (no.marcado) "marcado" else "desmarcado")
        }
        if (no.selecionado) {
            partes.add("selecionado")
        }
        if (!no.ativado) {
            partes.add("desativado")
        }
    }
    if (posicao) {
        // A caller's position wins when there are at least two elements; otherwise itemIndice 2 of
        // itemTotal 5 reads "item 3 de 5".
        if (indice >= 0 && total > 1) {
            partes.add("elemento " + (indice + 1) + " de " + total)
        } else if (no.itemIndice >= 0 && no.itemTotal > 0) {
            partes.add("item " + (no.itemIndice + 1) + " de " + no.itemTotal)
        }
    }
    // The fallback is added before the hint, so an unnamed button reads "elemento sem nome, toque
    // duas vezes para ativar".
    if (partes.isEmpty()) {
        partes.add("elemento sem nome")
    }
    if (dica && no.ativado && (no.clicavel || no.editavel || no.marcavel)) {
        partes.add(if (no.editavel) "toque duas vezes para editar" else "toque duas vezes para ativar")
    }
    // Parts are joined with commas, e.g. "Enviar, botão, desativado".
    return partes.joinToString(", ")
}

/** Primeira chave nova após rolar para frente, ou a última nova ao rolar para trás; -1 se nenhuma. */
fun destinoAposRolagem(antigas: Set<String>, novas: List<String>, direcao: Int): Int {
    // With old {a,b,c} and new [b,c,d,e], forward gives 2 and backward gives 3; direction 0 counts
    // as backward.
    if (direcao > 0) {
        return novas.indexOfFirst { it !in antigas }
    }
    return novas.indexOfLast { it !in antigas }
}

/**
 * The same text repeats only after 700 ms: last at 1000, now 1600 is suppressed, 1700 passes.
 */
fun deveAnunciar(ultimo: String, quandoUltimo: Long, texto: String, agora: Long, forcar: Boolean): Boolean =
    forcar || texto != ultimo || agora - quandoUltimo >= 700L

/**
 * Silences only for a non-negative distance strictly below a positive range: distance 0 with range
 * 5 silences, distance 5 does not.
 */
fun deveSilenciarProximidade(ativo: Boolean, distancia: Float, alcance: Float): Boolean =
    ativo && alcance > 0.0f && distancia >= 0.0f && distancia < alcance

fun deveTocarSom(ultimo: String, quandoUltimo: Long, nome: String, agora: Long, forcar: Boolean): Boolean =
    forcar || nome != ultimo || agora - quandoUltimo >= 350L

fun ehBotaoNavegacao(rotulo: String, clicavel: Boolean, acionavel: Boolean): Boolean =
    acaoGlobalDoBotaoNavegacao(rotulo) != null && (clicavel || acionavel)

/**
 * The expected id is rebuilt with idContinua, so a null id never matches.
 */
fun ehContinuaAtual(id: String?, janela: Int, posicao: Int): Boolean = id == idContinua(janela, posicao)

fun ehDialogo(classeJanela: String): Boolean {
    val s = classeJanela.lowercase(Locale.ROOT)
    return s.contains("dialog") || s.contains("popup") || s.contains("bottomsheet")
}

/**
 * Any interactive flag makes a node focusable here, not just focavel; somDoFoco picks its sound by
 * this test.
 */
fun ehFocavel(no: NoInfo): Boolean =
    no.focavel || no.clicavel || no.editavel || no.marcavel || no.senha || no.longoClicavel

/** Mantém o índice anterior se ainda aponta para o nó focado; senão procura a chave. */
fun escolherIndiceAtual(chaves: List<String>, chaveFocado: String, indiceAnterior: Int): Int {
    if (chaveFocado.isEmpty()) return -1
    // The previous index is checked first because a key may appear more than once, and
    // indexOfFirst would jump to the first copy.
    if (indiceAnterior >= 0 && indiceAnterior < chaves.size && chaves[indiceAnterior] == chaveFocado) {
        return indiceAnterior
    }
    return chaves.indexOfFirst { it == chaveFocado }
}

/** Índice da maior área rolável, ou -1 se não houver. */
fun escolherRolavel(areas: List<Long>): Int {
    if (areas.isEmpty()) return -1
    // Among equal largest areas the first index wins, e.g. [10, 30, 30] gives 1.
    return areas.indices.maxByOrNull { areas[it] } ?: -1
}

/** Mesma ação repetida em até 300 ms conta como gesto duplicado. */
fun gestoRepetido(anterior: Acao?, quandoAnterior: Long, acao: Acao, agora: Long): Boolean {
    val repetiveis = setOf(
        Acao.ATIVAR, Acao.ATIVAR_LONGO, Acao.VOLTAR, Acao.INICIO,
        Acao.RECENTES, Acao.NOTIFICACOES,
    )
    // The gap must be 0 to 300 ms inclusive; a negative gap or any action outside the set is never
    // a repeat.
    return acao in repetiveis && acao == anterior && (agora - quandoAnterior) in 0L..300L
}

fun idContinua(janela: Int, posicao: Int): String = "continua:" + janela + ":" + posicao

/**
 * Does not wrap: atual 4, total 5, passo 1 gives -1.
 */
fun indiceSeguinte(atual: Int, total: Int, passo: Int): Int {
    if (total <= 0) return -1
    val proximo = atual + passo
    return if (proximo >= 0 && proximo < total) proximo else -1
}

fun nomeRecursoSom(efeito: String, esquema: EsquemaSom): String = esquema.prefixo + efeito

/**
 * Índices dos nós com conteúdo na ordem de leitura: remove duplicatas de rótulo
 * aninhadas e contêineres que só embrulham um filho rotulado, agrupa em linhas
 * e ordena por linha e depois da esquerda para a direita.
 */
fun ordenarIndices(nos: List<NoInfo>): List<Int> {
    // Password nodes compare as unlabelled, so they never merge with a labelled node.
    fun rotuloComparacao(no: NoInfo): String = if (no.senha) "" else no.rotulo

    val comConteudo = nos.indices.filter { nos[it].temConteudo }
    val porRotulo = comConteudo
        .filter { rotuloComparacao(nos[it]).isNotEmpty() }
        .groupBy { rotuloComparacao(nos[it]) }

    val descartados = LinkedHashSet<Int>()
    // Among nested nodes sharing a label only the best survives, e.g. an actionable row keeps its
    // place over an inner text with the same label.
    for ((_, grupo) in porRotulo) {
        if (grupo.size < 2) continue
        for (i in grupo) {
            for (j in grupo) {
                if (i == j || i in descartados) continue
                val a = nos[i]
                val b = nos[j]
                if (!a.contem(b) && !b.contem(a)) continue
                // Entre nós aninhados com o mesmo rótulo fica o mais acionável, depois o menor, depois o primeiro.
                val outroMelhor = b.pontosAcao > a.pontosAcao ||
                    (b.pontosAcao == a.pontosAcao && (b.area < a.area || (b.area == a.area && j < i)))
                if (outroMelhor) {
                    descartados.add(i)
                }
            }
        }
    }

    // An unlabelled actionable node wrapping exactly one strictly smaller labelled node is dropped
    // so the label is read once through the child; with none or several it stays.
    for (i in comConteudo) {
        val no = nos[i]
        if (rotuloComparacao(no).isNotEmpty() || no.pontosAcao == 0) continue
        val filhosRotulados = comConteudo.count { j ->
            j != i && rotuloComparacao(nos[j]).isNotEmpty() && no.contem(nos[j]) && no.area > nos[j].area
        }
        if (filhosRotulados == 1) {
            descartados.add(i)
        }
    }

    val restantes = comConteudo.filter { it !in descartados }
    val porPosicao = restantes.sortedWith(compareBy({ nos[it].topo }, { nos[it].esquerda }, { it }))

    // Nós cujo topo fica perto do topo da linha atual entram na mesma linha.
    val linhaDe = LinkedHashMap<Int, Int>()
    // topoLinha and alturaLinha come from the first node of the current row; later nodes compare
    // only against it.
    var linha = -1
    var topoLinha = 0
    var alturaLinha = 1
    for (i in porPosicao) {
        val no = nos[i]
        // With a row started at topo 100, height 40, a node at topo 115, height 30 gets tolerance
        // 15; the gap 15 is not above it, so it joins the row.
        val tolerancia = max(1, min(no.baixo - no.topo, alturaLinha) / 2)
        if (linha < 0 || abs(no.topo - topoLinha) > tolerancia) {
            linha++
            topoLinha = no.topo
            alturaLinha = max(1, no.baixo - no.topo)
        }
        linhaDe[i] = linha
    }
    // Row comes before left position, so a slightly lower item on the left reads before a slightly
    // higher one on the right.
    return restantes.sortedWith(
        compareBy({ linhaDe[it] ?: 0 }, { nos[it].esquerda }, { nos[it].topo }, { it })
    )
}

fun ordenarLeitura(nos: List<NoInfo>): List<NoInfo> = ordenarIndices(nos).map { nos[it] }

/** Nome falado do papel do elemento, a partir da classe e dos fatos do nó. */
fun papelDe(classe: String, no: NoInfo): String =
    when {
        no.senha -> "campo de senha"
        no.editavel || classe.endsWith("EditText") -> "campo de edição"
        classe.endsWith("CheckBox") -> "caixa de seleção"
        // RadioButton and ToggleButton also end in "Button", so they must stay above the generic
        // Button branch.
        classe.endsWith("RadioButton") -> "botão de opção"
        classe.endsWith("Switch") || classe.endsWith("ToggleButton") -> "interruptor"
        classe.endsWith("SeekBar") || classe.endsWith("RatingBar") -> "controle deslizante"
        classe.endsWith("Button") || classe.endsWith("ImageButton") -> "botão"
        classe.endsWith("ImageView") -> "imagem"
        classe.endsWith("Spinner") -> "lista suspensa"
        // titulo and clicavel apply only when no class suffix matched, so a clickable ImageView is
        // still "imagem".
        no.titulo -> "título"
        no.clicavel -> "botão"
        else -> ""
    }

/** Próxima ação do menu, dando a volta nas pontas. */
fun proximaAcaoMenu(atual: Int, total: Int, passo: Int): Int {
    if (total <= 0) return -1
    if (atual < 0) return if (passo > 0) 0 else total - 1
    // mod keeps the result within 0..total-1 even for negative steps: atual 0, passo -1, total 4
    // gives 3.
    return (atual + passo).mod(total)
}

fun proximoSegmento(atual: Int, total: Int, passo: Int): Int {
    if (total <= 0) return -1
    if (atual < 0) return if (passo > 0) 0 else total - 1
    // Same start rule as proximaAcaoMenu, but stepping past either end gives -1.
    return indiceSeguinte(atual, total, passo)
}

/**
 * Returns the first candidate present in disponiveis, or null when none is.
 */
fun recursoEscolha(escolha: EscolhaSom, esquema: EsquemaSom, disponiveis: Set<String>): String? =
    candidatosEscolha(escolha, esquema).firstOrNull { it in disponiveis }

fun recursoSom(efeito: String, esquema: EsquemaSom, disponiveis: Set<String>): String? =
    candidatosSom(efeito, esquema).firstOrNull { it in disponiveis }

/** Rótulo falado das ações padrão de acessibilidade pelo seu identificador. */
fun rotuloAcaoPadrao(acao: Int): String? =
    when (acao) {
        // Any other action id has no spoken label and gives null.
        16 -> "ativar"
        32 -> "pressionar e segurar"
        4096 -> "rolar para frente"
        8192 -> "rolar para trás"
        16384 -> "copiar"
        32768 -> "colar"
        65536 -> "recortar"
        else -> null
    }

/** Divide o texto em segmentos conforme a granularidade de leitura. */
fun segmentos(texto: String, g: Granularidade): List<String> =
    when (g) {
        Granularidade.ELEMENTO -> if (texto.isBlank()) emptyList() else listOf(texto.trim())
        // The filter drops the single empty piece that splitting an empty text yields.
        Granularidade.PALAVRAS -> Regex("\\s+").split(texto.trim()).filter { it.isNotEmpty() }
        // Only a plain space is renamed; "a b" gives ["a", "espaço", "b"], while tabs stay as they
        // are.
        Granularidade.CARACTERES -> texto.trim().map { if (it == ' ') "espaço" else it.toString() }
    }

fun somDaJanela(classeJanela: String): EscolhaSom =
    somDe(if (ehDialogo(classeJanela)) EventoSom.DIALOGO else EventoSom.JANELA)

/**
 * Most events carry a reserve tried after the principal; DIALOGO falls back to the plain window
 * sound "janela".
 */
fun somDe(evento: EventoSom): EscolhaSom =
    when (evento) {
        EventoSom.FOCO_FOCAVEL -> EscolhaSom("focavel", "foco")
        EventoSom.FOCO_NAO_FOCAVEL -> EscolhaSom("nao_focavel", "foco")
        EventoSom.CLIQUE -> EscolhaSom("clique", "ativar")
        EventoSom.JANELA -> EscolhaSom("janela")
        EventoSom.DIALOGO -> EscolhaSom("dialogo", "janela")
        EventoSom.TELA_LIGADA -> EscolhaSom("tela_ligada", "ligar")
        EventoSom.TELA_DESLIGADA -> EscolhaSom("tela_desligada", "desligar")
        EventoSom.GESTO_ESQUERDA -> EscolhaSom("gesto_esquerda")
        EventoSom.GESTO_DIREITA -> EscolhaSom("gesto_direita")
    }

fun somDoFoco(no: NoInfo): EscolhaSom =
    somDe(if (ehFocavel(no)) EventoSom.FOCO_FOCAVEL else EventoSom.FOCO_NAO_FOCAVEL)

/**
 * Only these two swipe names have a sound; any other gesture returns null.
 */
fun somDoGesto(nomeGesto: String): EscolhaSom? =
    when (nomeGesto) {
        "deslizar_direita" -> somDe(EventoSom.GESTO_DIREITA)
        "deslizar_esquerda" -> somDe(EventoSom.GESTO_ESQUERDA)
        else -> null
    }

// Seletores das comparações de ordenarIndices, também chamados pelos despachantes Java
// CalculoLogicaIndice e DespachoFuncoesTexto.

fun calcularListaIndicePrimario(nos: List<NoInfo>, i: Int): Int = nos[i].topo

fun calcularListaIndiceSecundario(nos: List<NoInfo>, i: Int): Int = nos[i].esquerda

fun calcularListaIndiceTerciario(nos: List<NoInfo>, i: Int): Int = nos[i].esquerda

fun calcularListaIndiceQuaternario(nos: List<NoInfo>, i: Int): Int = nos[i].topo

fun calcularMapaIndice(linhaDe: Map<Int, Int>, i: Int): Int = linhaDe[i] ?: 0

fun chaveDoIndice(i: Int): Int = i

fun chaveDoIndiceAlternativa(i: Int): Int = i
