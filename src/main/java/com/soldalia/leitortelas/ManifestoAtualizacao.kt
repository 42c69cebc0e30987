package com.soldalia.leitortelas

/** Manifesto de atualizacao. */
data class ManifestoAtualizacao(
    val versao: String,
    val versionCode: Int,
    val novidades: String,
    val urlDownload: String,
    val urlSite: String
)
