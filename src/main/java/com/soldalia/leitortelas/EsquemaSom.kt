/*
 * EsquemaSom lists the five sound schemes. Each one names its raw resources by a prefix; Marca has
 * none, so its files are the bare effect names and serve as the reserve of every other scheme.
 */
package com.soldalia.leitortelas

/** Esquema de sons: chave gravada nas prefs, rótulo falado e prefixo dos recursos em res/raw. */
enum class EsquemaSom(val chave: String, val rotulo: String, val prefixo: String) {
    MARCA("marca", "Marca", ""),
    COMPUTADOR("computador", "Computador", "computador_"),
    AGUA("agua", "Água cristalina", "agua_"),
    PREMIUM("premium", "Interface Premium", "premium_"),
    RELOGIO("relogio", "Relógio de Luxo", "relogio_");

    companion object {
        /** A null or unknown key yields MARCA. */
        fun deChave(chave: String?) =
            values().firstOrNull { it.chave == chave } ?: MARCA
    }
}
