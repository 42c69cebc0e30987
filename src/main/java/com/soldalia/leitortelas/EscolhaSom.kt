package com.soldalia.leitortelas

/** Som escolhido para um evento: o efeito principal e, se ele faltar, o de reserva. */
data class EscolhaSom(val principal: String, val reserva: String? = null)
