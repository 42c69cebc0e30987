/*
 * Holds a flattened snapshot of one accessibility node's text, screen bounds and state flags. From
 * these it derives the values used to judge and compare nodes: whether one node's bounds contain
 * another's, the rectangle area, a score for the actions the node offers, a trimmed spoken label
 * and whether the node carries content. Each derived value is recomputed on every access from
 * immutable fields, so instances made with copy() stay consistent.
 */
package com.soldalia.leitortelas

/**
 * Representação plana de um nó da árvore de acessibilidade.
 *
 * itemIndice e itemTotal indicam a posição do item, ou -1 quando desconhecida.
 */
data class NoInfo(
    val texto: String = "",
    val descricao: String = "",
    val classe: String = "",
    val esquerda: Int = 0,
    val topo: Int = 0,
    val direita: Int = 0,
    val baixo: Int = 0,
    val visivel: Boolean = true,
    val clicavel: Boolean = false,
    val editavel: Boolean = false,
    val marcavel: Boolean = false,
    val marcado: Boolean = false,
    val ativado: Boolean = true,
    val selecionado: Boolean = false,
    val senha: Boolean = false,
    val titulo: Boolean = false,
    val focavel: Boolean = false,
    val longoClicavel: Boolean = false,
    val importante: Boolean = true,
    val itemIndice: Int = -1,
    val itemTotal: Int = -1
) {
    /**
     * The comparison includes all four edges, so a node contains itself and any node with
     * identical bounds. For example, (0,0,100,100) contains (10,10,100,50) but not (10,10,101,50).
     */
    fun contem(outro: NoInfo): Boolean =
        esquerda <= outro.esquerda && topo <= outro.topo &&
            direita >= outro.direita && baixo >= outro.baixo

    /**
     * Width and height are each clamped to zero first, so inverted bounds give area 0. Without the
     * clamp, two negative sides would multiply into a positive product. Converting to Long before
     * multiplying keeps large rectangles from overflowing Int; for example, 50000 by 50000 gives
     * 2,500,000,000.
     */
    val area: Long
        get() = (direita - esquerda).coerceAtLeast(0).toLong() *
            (baixo - topo).coerceAtLeast(0).toLong()

    /** Pontuação das ações oferecidas pelo nó. */
    val pontosAcao: Int
        get() = (if (clicavel) 2 else 0) +
            (if (editavel) 2 else 0) +
            (if (marcavel) 2 else 0) +
            (if (longoClicavel) 1 else 0) +
            (if (focavel) 1 else 0) +
            (if (senha) 2 else 0)

    /** Rótulo acessível: o texto visível ou, na falta dele, a descrição. */
    val rotulo: String
        get() = (if (texto.isBlank()) descricao else texto).trim()

    /** Indica se o nó traz conteúdo informativo para o leitor de telas. */
    val temConteudo: Boolean
        get() = visivel &&
            direita > esquerda &&
            baixo > topo &&
            (rotulo.isNotEmpty() || clicavel || editavel || marcavel || senha || longoClicavel) &&
            (importante || (rotulo.isNotEmpty() && (clicavel || focavel || longoClicavel)))
}
