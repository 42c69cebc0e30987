package com.soldalia.leitortelas

/** Uma função Beta: número, grupo ("som" ou "ia") e nome falado. */
data class FuncaoBeta(val id: Int, val grupo: String, val nome: String)
