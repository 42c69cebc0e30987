package com.soldalia.leitortelas

/** O que as funções Beta sabem da última tela lida pelo serviço e do perfil sonoro atual. */
data class ContextoBeta(
    val pacote: String,
    val rotulos: List<String>,
    val foco: String,
    val indiceFoco: Int,
    val hora: Int,
    val historico: Map<String, Int>,
    val esquemaAtual: String,
    val volumeAtual: Float
)
