/*
 * Verbosidade lists three speech detail levels and maps a stored label back to a level.
 */
package com.soldalia.leitortelas

/** Quantidade de informação falada a cada item (baixa = só o essencial, alta = tudo). */
enum class Verbosidade(val rotulo: String) {
    BAIXA("baixa"),
    NORMAL("normal"),
    ALTA("alta");

    companion object {
        /**
         * A null or unknown label yields ALTA.
         */
        fun deNome(nome: String?) =
            values().firstOrNull { it.rotulo == nome } ?: ALTA
    }
}
