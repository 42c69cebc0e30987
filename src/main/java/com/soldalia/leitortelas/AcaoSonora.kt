package com.soldalia.leitortelas

/** Uma ação de um programa da Linguagem Sonora: falar, tocar um som ou esperar. */
sealed class AcaoSonora {
    data class Falar(val texto: String) : AcaoSonora()
    data class Som(val nome: String) : AcaoSonora()
    data class Esperar(val segundos: Double) : AcaoSonora()
}
