/*
 * Atualizacoes asks the Sonora update server for its manifest over HTTP(S) and turns it into a
 * ManifestoAtualizacao. The manifest is plain text, one "campo=valor" per line (versao,
 * versionCode, novidades, urlDownload, urlSite). The address is the public server unless the
 * system property sonora.atualizacoes.url points elsewhere, as runs and tests do with the local
 * stand-in in stubs/. Nothing is downloaded or installed here.
 */
package com.soldalia.leitortelas

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Busca e descreve a versão mais recente da Sonora publicada no servidor. */
object Atualizacoes {

    const val URL_PADRAO = "https://leitor.example/atualizacoes/manifesto.txt"

    private val url: String
        get() = System.getProperty("sonora.atualizacoes.url") ?: URL_PADRAO

    /** Baixa e lê o manifesto; falha com exceção se o servidor não responder ou faltar um campo. */
    fun buscar(): ManifestoAtualizacao {
        val conexao = URL(url).openConnection() as HttpURLConnection
        conexao.connectTimeout = 8000
        conexao.readTimeout = 8000
        val texto = try {
            if (conexao.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("O servidor respondeu ${conexao.responseCode}.")
            }
            conexao.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            conexao.disconnect()
        }
        val codigo = Regex("\\d+").find(campo(texto, "versionCode"))?.let(::matchValue)
            ?: throw IOException("Manifesto sem versionCode.")
        return ManifestoAtualizacao(
            campo(texto, "versao"),
            codigo.toInt(),
            campo(texto, "novidades"),
            campo(texto, "urlDownload"),
            campo(texto, "urlSite")
        )
    }

    private fun campo(texto: String, nome: String): String =
        Regex("(?m)^\\s*$nome\\s*=(.*)$").find(texto)?.let(::firstGroup)?.trim()
            ?: throw IOException("Manifesto sem $nome.")

    @JvmStatic
    fun firstGroup(m: MatchResult): String = m.groupValues[1]

    @JvmStatic
    fun matchValue(m: MatchResult): String = m.value

    fun temAtualizacao(info: ManifestoAtualizacao, codigoInstalado: Int): Boolean =
        info.versionCode > codigoInstalado

    /** Diz a versão mais recente e se a instalada já é ela; havendo nova, conta as novidades. */
    fun mensagem(info: ManifestoAtualizacao, codigoInstalado: Int, nomeInstalado: String): String =
        if (temAtualizacao(info, codigoInstalado)) {
            "Há uma versão nova da Sonora: ${info.versao}. Você está com a $nomeInstalado. " +
                "Novidades: ${info.novidades}"
        } else {
            "Você já está com a versão mais recente da Sonora, ${info.versao}."
        }

    fun mensagemErro(e: Exception): String =
        if (e is java.net.UnknownHostException || e is java.net.ConnectException || e is java.net.SocketTimeoutException) {
            "Não consegui falar com o servidor de atualizações. Verifique a internet e tente de novo."
        } else {
            "Não consegui ler a resposta do servidor de atualizações: ${e.message ?: e.javaClass.simpleName}"
        }
}
