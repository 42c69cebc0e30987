/*
 * ResultadoPrograma holds the ordered actions from one run plus an optional error, and derives the
 * spoken text from the Falar actions.
 */
package com.soldalia.leitortelas

/** Resultado da execução de um programa: a sequência de ações e, se houve, uma mensagem de erro. */
data class ResultadoPrograma(
    val acoes: List<AcaoSonora>,
    val erro: String? = null
) {
    /** Todo o conteúdo falado pelo programa. */
    val falas: List<String> get() = acoes.filterIsInstance<AcaoSonora.Falar>().map { it.texto }
    /**
     * The spoken texts are joined with single spaces, so a run with no Falar actions gives an
     * empty string.
     */
    val transcricao: String get() = falas.joinToString(" ")
}
