package com.soldalia.leitortelas

/** Resultado de aplicar um beta: mensagem, efeito sonoro opcional e a pref a persistir (chave + valor). */
data class ResultadoBeta(
    val texto: String,
    val efeito: String? = null,
    val prefBoolean: Pair<String, Boolean>? = null,
    val prefFloat: Pair<String, Float>? = null,
    val prefString: Pair<String, String>? = null
)
