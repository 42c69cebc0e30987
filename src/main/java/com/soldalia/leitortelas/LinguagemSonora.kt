/*
 * Turns a plain-text script into a list of AcaoSonora values (speech, sound, pause) without
 * playing anything. executar cleans the lines and hands them to a fresh Executor, whose rodar
 * walks them in order and dispatches on each line's normalized first word. SE and REPETE find
 * their matching FIM with acharFecho and recurse into the body range. All per-run state lives in
 * that Executor and is shared by the nested calls: the action list, the variables, the seeded
 * random source and the step counter. A language error stops the run, and executar returns the
 * actions gathered so far along with the message.
 */
package com.soldalia.leitortelas

import java.text.Normalizer
import kotlin.random.Random

/**
 * Linguagem Sonora: roteiros em português plano que falam, tocam sons e esperam.
 *
 * ```
 * FALA Carregando, um momento.
 * SE ELEMENTOS > 0 ENTAO
 *   SOM foco
 *   FALA A tela tem {elementos} elementos. O primeiro é {foco}.
 * SENAO
 *   FALA A tela não carregou direito.
 * FIM
 * REPETE 3
 *   SOM clique
 * FIM
 * ```
 *
 * Este arquivo NÃO toca a voz nem o som: ele devolve uma lista de ações
 * para quem roda executar.
 */
object LinguagemSonora {

    /** Limite de passos de um programa (trava de segurança). */
    const val MAX_PASSOS = 200
    /** REPETE aceita até 20 vezes. */
    const val MAX_REPETICOES = 20
    /** ESPERA aceita até 5 segundos. */
    const val MAX_ESPERA = 5.0

    /** Os sons que o comando SOM aceita. */
    val SONS: List<String> = listOf(
        "foco", "ativar", "voltar", "erro", "limite", "rolagem", "ligar", "desligar",
        "notificacao", "carregando", "sucesso", "inicio", "recentes", "apagar",
        "clique", "dialogo", "janela",
    )

    /** Exemplos prontos, cada um de um jeito. */
    val exemplos: List<Pair<String, String>> = listOf(
        "Cumprimento pelo horário" to
            "SE HORA < 12 ENTAO\nFALA Bom dia! Que seu dia seja leve.\nSENAO\nSE HORA < 18 ENTAO\nFALA Boa tarde! Como posso ajudar?\nSENAO\nFALA Boa noite! Hora de descansar.\nFIM\nFIM\nHORA",
        "Contagem com som" to
            "FALA Preparar, apontar...\nREPETE 3\nSOM clique\nESPERA 1\nFIM\nSOM sucesso\nFALA Já! Começou.",
        "Tabuada falada do 7" to
            "FALA Tabuada do 7, vamos lá.\nTABUADA 7\nSOM sucesso",
        "Sorteio e resumo da tela" to
            "SORTEIA 1 10\nSE ELEMENTOS > 0 ENTAO\nFALA Esta tela tem {elementos} elementos que eu consigo ler.\nSENAO\nFALA Ainda não li nenhuma tela nesta sessão.\nFIM",
    )

    /** Os blocos prontos: nome do bloco e o código que ele insere. */
    val blocos: List<Pair<String, String>> = listOf(
        "Falar uma saudação pelo horário" to
            "SE HORA < 12 ENTAO\nFALA Bom dia!\nSENAO\nFALA Boa tarde ou boa noite!\nFIM",
        "Falar as horas" to "HORA",
        "Falar a data de hoje" to "DATA",
        "Tocar som de sucesso" to "SOM sucesso",
        "Tocar som de clique" to "SOM clique",
        "Esperar 2 segundos" to "ESPERA 2",
        "Repetir um aviso 3 vezes" to "REPETE 3\nFALA Atenção, por favor.\nESPERA 1\nFIM",
        "Sortear um número de 1 a 10" to "SORTEIA 1 10",
        "Falar a tabuada do 5" to "TABUADA 5",
        "Contar os elementos da tela" to
            "SE ELEMENTOS > 0 ENTAO\nFALA Esta tela tem {elementos} elementos.\nSENAO\nFALA Ainda não li nenhuma tela.\nFIM",
    )

    /**
     * Only this exception type is caught in executar, so its message is what the user sees; any
     * other exception leaves executar.
     */
    private class ErroLinguagem(msg: String) : Exception(msg)

    /**
     * Roda um roteiro. Erros da linguagem voltam em ResultadoPrograma.erro,
     * junto com as ações feitas até ali.
     */
    fun executar(programa: String, ctx: ContextoLinguagem = ContextoLinguagem()): ResultadoPrograma {
        // Lines are trimmed, and blank or "#" lines are dropped before indexing, so "linha N" in
        // error messages counts only the kept lines.
        val linhas = programa.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        if (linhas.isEmpty()) return ResultadoPrograma(emptyList(), "A receita está vazia. Adicione pelo menos um bloco.")
        // Created before the try so its actions are still reachable in the catch block after a
        // failure.
        val exec = Executor(linhas, ctx)
        return try {
            exec.rodar(0, linhas.size)
            ResultadoPrograma(exec.acoes)
        } catch (e: ErroLinguagem) {
            ResultadoPrograma(exec.acoes, e.message)
        }
    }

    /** Tira acento e caixa. */
    fun normalizar(s: String): String {
        // NFD splits accented letters into a base letter plus a combining mark, and \p{Mn} removes
        // the marks: "ENTÃO" becomes "entao" and "Notificação" becomes "notificacao".
        val sem = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
        return sem.trim()
    }

    /**
     * Holds the state of a single run; executar calls rodar once with the whole line range.
     */
    private class Executor(private val linhas: List<String>, private val ctx: ContextoLinguagem) {
        val acoes = mutableListOf<AcaoSonora>()
        private val vars = mutableMapOf<String, String>()
        /**
         * Seeded from the context, so the same seed yields the same SORTEIA results.
         */
        private val aleatorio = Random(ctx.semente)
        /**
         * Shared by all nested and repeated calls of rodar, not reset per call.
         */
        private var passos = 0

        /**
         * Called once per executed line, including each SE or REPETE header and every body line
         * each time it runs; FIM lines are skipped, not executed. REPETE 3 with a one-line body
         * costs 4 steps, and the 201st executed line fails.
         */
        private fun passo(i: Int) {
            passos++
            if (passos > MAX_PASSOS) {
                throw ErroLinguagem("Parei na linha ${i + 1}: a receita passou de $MAX_PASSOS passos. Diminua as repetições para ela terminar.")
            }
        }

        /** Substitui {elementos}, {hora}, {foco} e as variáveis no texto. */
        private fun substituir(s: String): String {
            // Fixed placeholders are replaced before variables, so a VAR named hora cannot change
            // {hora}; a blank focus is spoken as "nenhum elemento".
            var saida = s
                .replace("{elementos}", ctx.elementos.toString())
                .replace("{hora}", ctx.hora.toString())
                .replace("{foco}", ctx.foco.ifBlank { "nenhum elemento" })
            // Variables are applied in first-assignment order; a placeholder with no matching
            // variable stays in the text as written.
            for ((chave, valor) in vars) {
                saida = saida.replace("{$chave}", valor)
            }
            return saida
        }

        /**
         * Whole values lose their decimal part and others use a comma: 5.0 gives "5", 5.5 gives
         * "5,5".
         */
        private fun fmt(d: Double): String =
            if (d == d.toLong().toDouble()) d.toLong().toString() else d.toString().replace('.', ',')

        /**
         * Keeps the original case and accents, and gives an empty string when the line is a single
         * word.
         */
        private fun resto(linha: String): String =
            linha.trim().substringAfter(' ', "").trim()

        /**
         * The first word is lowercased and stripped of accents, so "Senão", "SENAO" and "senao"
         * all dispatch alike.
         */
        private fun comando(linha: String): String =
            normalizar(linha).split(Regex("\\s+")).firstOrNull() ?: ""

        /**
         * Avalia "SE ..." com ou sem ENTAO no fim. Aceita:
         * SE HORA < 12 | SE HORA >= 18 | SE ELEMENTOS > 0 | SE ELEMENTOS = 3
         * SE FOCO CONTEM enviar
         */
        private fun avaliarCondicao(expr: String, linha: Int): Boolean {
            // Only a trailing ENTAO is removed, so both "SE HORA < 12" and "SE HORA < 12 ENTAO"
            // work, in any case and with or without accents.
            val e = normalizar(expr).removeSuffix("entao").trim()
            if (e.startsWith("foco contem ")) {
                val alvo = e.removePrefix("foco contem ").trim()
                // Both sides are normalized, so "SE FOCO CONTEM Enviar" matches a focus of "Botão
                // enviar".
                return normalizar(ctx.foco).contains(alvo)
            }
            // A comparison must be exactly hora or elementos, an operator and a non-negative
            // integer; spaces around the operator are optional, and anything else is an error.
            val m = Regex("^(hora|elementos)\\s*(<=|>=|<|>|=|==)\\s*(\\d+)$").matchEntire(e)
                ?: throw ErroLinguagem(
                    "Na linha ${linha + 1}, condição não entendida. Exemplos: SE HORA < 12 ENTAO, SE ELEMENTOS > 5 ENTAO, SE FOCO CONTEM enviar ENTAO.",
                )
            val valor = if (m.groupValues[1] == "hora") ctx.hora else ctx.elementos
            val n = m.groupValues[3].toIntOrNull()
                ?: throw ErroLinguagem("Na linha ${linha + 1}, o número ${m.groupValues[3]} é grande demais.")
            // "=" and "==" both reach the else branch and test equality.
            return when (m.groupValues[2]) {
                "<" -> valor < n
                ">" -> valor > n
                "<=" -> valor <= n
                ">=" -> valor >= n
                else -> valor == n
            }
        }

        /**
         * Roda as linhas [de, ate). REPETE e SE rodam o corpo por recursão
         * e depois pulam até o FIM do bloco.
         */
        fun rodar(de: Int, ate: Int) {
            var i = de
            // The SE and REPETE branches move i past whole blocks, so this loop only acts on lines
            // at its own nesting level.
            while (i < ate) {
                passo(i)
                val linha = linhas[i]
                val cmd = comando(linha)
                val arg = resto(linha)
                when (cmd) {
                    "fala", "falar", "diz" -> {
                        if (arg.isBlank()) throw ErroLinguagem("Na linha ${i + 1}, o FALA precisa de um texto.")
                        acoes += AcaoSonora.Falar(substituir(arg))
                    }
                    "som", "toca", "tocar" -> {
                        // Spaces become underscores before the name is checked against SONS.
                        val nome = normalizar(arg).replace(' ', '_')
                        if (nome !in SONS) {
                            throw ErroLinguagem("Na linha ${i + 1}, não conheço o som \"$arg\". Sons: ${SONS.joinToString(", ")}.")
                        }
                        acoes += AcaoSonora.Som(nome)
                    }
                    "espera", "esperar" -> {
                        // A comma is accepted as the decimal separator, so "ESPERA 1,5" waits 1.5
                        // seconds.
                        val s = arg.replace(',', '.').toDoubleOrNull()
                            ?: throw ErroLinguagem("Na linha ${i + 1}, ESPERA precisa de um número de segundos.")
                        // Out-of-range waits are clamped, not rejected: 7 becomes 5.0 and -1
                        // becomes 0.0.
                        acoes += AcaoSonora.Esperar(s.coerceIn(0.0, MAX_ESPERA))
                    }
                    "var", "guarda" -> {
                        // Splits on the first "=" only, so the value may itself contain "=".
                        val partes = arg.split("=", limit = 2)
                        if (partes.size != 2 || partes[0].isBlank()) {
                            throw ErroLinguagem("Na linha ${i + 1}, use VAR nome = valor.")
                        }
                        // The value is substituted when stored, so it can use variables set
                        // earlier; assigning the same name again overwrites it.
                        vars[partes[0].trim()] = substituir(partes[1].trim())
                    }
                    "repete", "repetir" -> {
                        val n = arg.toIntOrNull()
                            ?: throw ErroLinguagem("Na linha ${i + 1}, REPETE precisa de um número.")
                        // Zero is allowed and skips the body entirely.
                        if (n < 0 || n > MAX_REPETICOES) {
                            throw ErroLinguagem("Na linha ${i + 1}, REPETE aceita de 0 a $MAX_REPETICOES vezes.")
                        }
                        val fecho = acharFecho(i + 1, ate)
                        // The body runs from after the header up to its FIM; a SENAO at the body's
                        // top level raises the "sem bloco aberto" error once the body runs.
                        repeat(n) { rodar(i + 1, fecho.first) }
                        // Pointing i at the FIM lets the i++ at the end of the loop skip it.
                        i = fecho.first
                    }
                    "se" -> {
                        val cond = avaliarCondicao(arg, i)
                        val fecho = acharFecho(i + 1, ate)
                        val senao = fecho.second
                        when {
                            // When the condition is true, the body ends at SENAO if there is one,
                            // otherwise at FIM; when it is false and there is no SENAO, nothing
                            // runs.
                            cond -> rodar(i + 1, senao ?: fecho.first)
                            senao != null -> rodar(senao + 1, fecho.first)
                        }
                        i = fecho.first
                    }
                    "fim", "senao" -> throw ErroLinguagem("Na linha ${i + 1}, $cmd sem bloco aberto.")
                    "sortear", "sorteia" -> {
                        // Non-integer tokens are ignored, and the first two integers become the
                        // inclusive range.
                        val nums = arg.split(Regex("\\s+")).mapNotNull { it.toIntOrNull() }
                        if (nums.size < 2 || nums[1] < nums[0]) {
                            throw ErroLinguagem("Na linha ${i + 1}, use SORTEIA menor maior, por exemplo SORTEIA 1 10.")
                        }
                        // nextInt excludes its upper bound, hence the +1: SORTEIA 1 10 picks from
                        // 1 to 10 and stores the result for later {sorteado} placeholders.
                        val sorteado = aleatorio.nextInt(nums[0], nums[1] + 1)
                        vars["sorteado"] = sorteado.toString()
                        acoes += AcaoSonora.Falar("Número sorteado: $sorteado.")
                    }
                    "tabuada" -> {
                        // A TABUADA line counts as a single step, yet it adds ten speech actions,
                        // from n×1 to n×10.
                        val n = arg.toIntOrNull()
                            ?: throw ErroLinguagem("Na linha ${i + 1}, TABUADA precisa de um número inteiro.")
                        (1..10).forEach { k ->
                            acoes += AcaoSonora.Falar("$n vezes $k é ${n * k}.")
                        }
                    }
                    "hora", "horas" -> {
                        acoes += AcaoSonora.Falar("Agora são ${ctx.hora} horas e ${ctx.minuto} minutos.")
                    }
                    "data", "hoje" -> {
                        // A blank dataFalada yields a fallback sentence instead of an error.
                        val data = if (ctx.dataFalada.isNotBlank()) "Hoje é ${ctx.dataFalada}." else "Não consegui saber a data agora."
                        acoes += AcaoSonora.Falar(data)
                    }
                    "soma", "somar" -> {
                        // Non-numeric tokens are dropped and only the first two numbers are added:
                        // "SOMA 2,5 3" speaks "A soma de 2,5 com 3 é 5,5."
                        val nums = arg.split(Regex("\\s+")).mapNotNull { it.replace(',', '.').toDoubleOrNull() }
                        if (nums.size < 2) {
                            throw ErroLinguagem("Na linha ${i + 1}, SOMA precisa de dois números.")
                        }
                        acoes += AcaoSonora.Falar("A soma de ${fmt(nums[0])} com ${fmt(nums[1])} é ${fmt(nums[0] + nums[1])}.")
                    }
                    else -> throw ErroLinguagem(
                        "Na linha ${i + 1}, não conheço o comando \"$cmd\". " +
                            "Comandos: FALA, SOM, ESPERA, REPETE, SE, VAR, SOMA, TABUADA, SORTEIA, HORA e DATA.",
                    )
                }
                i++
            }
        }

        /**
         * Acha o FIM que fecha o bloco aberto na linha anterior a [de]. Conta aninhamento.
         * Devolve também o primeiro SENAO do mesmo nível, se houver.
         */
        private fun acharFecho(de: Int, ate: Int): Pair<Int, Int?> {
            // nivel counts the blocks opened inside the searched range; a FIM at level 0 closes
            // the caller's block.
            var nivel = 0
            var senao: Int? = null
            var i = de
            while (i < ate) {
                val cmd = comando(linhas[i])
                // These are the same opener words rodar recognizes, so the FIM and SENAO of a
                // nested block are not taken as the outer block's.
                if (cmd == "repete" || cmd == "repetir" || cmd == "se") nivel++
                if (cmd == "fim") {
                    if (nivel == 0) return i to senao
                    nivel--
                }
                // Only the first SENAO at level 0 is kept; a second one falls inside the else
                // branch and raises an error when that branch runs.
                if (cmd == "senao" && nivel == 0 && senao == null) senao = i
                i++
            }
            // de is the index just after the header, which equals the header's 1-based line
            // number; the search stops at ate, so a FIM outside the enclosing block is never
            // matched.
            throw ErroLinguagem("Faltou o FIM para fechar o bloco da linha $de.")
        }
    }
}
