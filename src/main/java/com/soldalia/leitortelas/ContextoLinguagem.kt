package com.soldalia.leitortelas

/** O que um programa da Linguagem Sonora sabe do aparelho; [semente] alimenta o sorteio. */
data class ContextoLinguagem(
    val hora: Int = 0,
    val minuto: Int = 0,
    val elementos: Int = 0,
    val foco: String = "",
    val dataFalada: String = "",
    val semente: Long = 0L
)
