/*
 * Translates gesture identifier strings into Acao values through a fixed read-only table, with a
 * second table of Portuguese descriptions keyed by the same seventeen identifiers. acaoDe is the
 * lookup entry point and turns every identifier missing from the table into Acao.NENHUMA instead
 * of null. Both maps are built once, when the object is first accessed, and never change
 * afterwards.
 */
package com.soldalia.leitortelas

/**
 * Mapa de gestos. As chaves são os identificadores dos gestos; os valores,
 * as ações correspondentes.
 */
object MapaGestos {

    /**
     * Keys must match exactly, including case and underscores. Two gestures,
     * direita_depois_esquerda and dois_dedos_deslizar_direita, both lead to LEITURA_CONTINUA, so
     * the table cannot be inverted to find a single gesture for an action. A gesture added here
     * also needs an entry in descricaoPtBr, or it will have no description.
     */
    val mapa: Map<String, Acao> = mapOf(
        // Navegação por deslizes simples.
        "deslizar_direita" to Acao.PROXIMO,
        "deslizar_esquerda" to Acao.ANTERIOR,
        // Ativação e ações do item.
        "toque_duplo" to Acao.ATIVAR,
        "toque_duplo_segurar" to Acao.ATIVAR_LONGO,
        // Granularidade de leitura.
        "deslizar_baixo" to Acao.GRANULARIDADE_PROXIMA,
        "deslizar_cima" to Acao.GRANULARIDADE_ANTERIOR,
        // Leitura contínua.
        "direita_depois_esquerda" to Acao.LEITURA_CONTINUA,
        "dois_dedos_deslizar_direita" to Acao.LEITURA_CONTINUA,
        // Controles de fala e rolagem.
        "dois_dedos_toque" to Acao.PAUSAR_RETOMAR,
        "dois_dedos_toque_duplo" to Acao.PARAR_FALA,
        "dois_dedos_deslizar_baixo" to Acao.ROLAR_FRENTE,
        "dois_dedos_deslizar_cima" to Acao.ROLAR_TRAS,
        // Menu do item e navegação global.
        "tres_dedos_toque" to Acao.ACOES_ITEM,
        "baixo_direita" to Acao.VOLTAR,
        "baixo_cima" to Acao.INICIO,
        "esquerda_cima" to Acao.RECENTES,
        "direita_baixo" to Acao.NOTIFICACOES
    )

    /**
     * An unknown, misspelled or empty identifier falls back to NENHUMA, so callers never handle
     * null. For example, acaoDe("baixo_cima") gives INICIO, while acaoDe("cima_baixo") gives
     * NENHUMA.
     */
    fun acaoDe(gesto: String): Acao = mapa[gesto] ?: Acao.NENHUMA

    /** Descrições em português de cada gesto. */
    val descricaoPtBr: Map<String, String> = mapOf(
        "deslizar_direita" to "deslizar para a direita: próximo elemento",
        "deslizar_esquerda" to "deslizar para a esquerda: elemento anterior",
        "toque_duplo" to "toque duplo: ativar o elemento focado",
        "toque_duplo_segurar" to "toque duplo e segurar: pressionar e segurar",
        "deslizar_baixo" to "deslizar para baixo: granularidade seguinte (palavras, caracteres)",
        "deslizar_cima" to "deslizar para cima: granularidade anterior",
        "direita_depois_esquerda" to "deslizar direita e depois esquerda: leitura contínua a partir do foco",
        "dois_dedos_deslizar_direita" to "dois dedos deslizar para a direita: leitura contínua",
        "dois_dedos_toque" to "toque com dois dedos: pausar ou retomar a fala",
        "dois_dedos_toque_duplo" to "toque duplo com dois dedos: parar a fala",
        "dois_dedos_deslizar_baixo" to "dois dedos deslizar para baixo: rolar a tela para frente",
        "dois_dedos_deslizar_cima" to "dois dedos deslizar para cima: rolar a tela para trás",
        "tres_dedos_toque" to "toque com três dedos: ações do item focado; deslize para escolher, toque duplo para executar, gesto de voltar fecha",
        "baixo_direita" to "gesto em L, baixo e depois direita: voltar",
        "baixo_cima" to "deslizar baixo e depois cima: tela inicial",
        "esquerda_cima" to "gesto em L, esquerda e depois cima: aplicativos recentes",
        "direita_baixo" to "gesto em L, direita e depois baixo: notificações"
    )
}
