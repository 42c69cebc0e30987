/*
 * Builds a catalog of beta features and runs one of them against a snapshot of the screen and the
 * sound settings. The two name lists become FuncaoBeta entries whose ids come from list position.
 * executar looks an id up there, rejects screen analyses when no labels are available, then picks
 * a branch by id. Sound branches return a message plus an earcon name and, for settings, a
 * key/value pair. Analysis branches build their text from the context's labels using the keyword
 * counters, the regex extractor and the keyword ranker. The object keeps no mutable state, so each
 * result depends only on the id, the context and the liga flag.
 */
package com.soldalia.leitortelas

object Beta {

    /**
     * A name's position in this list fixes its id (index plus one), and executar's branches 1 to
     * 43 are keyed to those ids. Inserting, removing or reordering a name therefore shifts every
     * later id away from its branch.
     */
    val nomesSom = listOf(
        "Perfil de som por aplicativo",
        "Perfil automático ao trocar de app",
        "Volume adaptativo por horário",
        "Modo noite silencioso",
        "Foco espacial esquerda e direita",
        "Vibração sincronizada com o foco",
        "Intensidade da vibração",
        "Ritmo de vibração para alertas",
        "Earcon especial para diálogo",
        "Earcon forte para erro",
        "Tom do foco pela posição na tela",
        "Sons curtos e rápidos",
        "Sons graves e suaves",
        "Sons brilhantes",
        "Volume só do foco",
        "Volume só de alertas",
        "Reduzir sons durante a fala",
        "Pausar sons na leitura contínua",
        "Limite sonoro reforçado",
        "Sucesso sonoro reforçado",
        "Testar os cinco esquemas",
        "Rodízio de esquemas",
        "Esquema por horário",
        "Esquema por aplicativo",
        "Restaurar perfil de som",
        "Exportar perfil falado",
        "Anti-repetição de earcons",
        "Confirmação sonora de gesto",
        "Som de início de lista",
        "Som de fim de lista",
        "Som de campo editável",
        "Som de item marcado",
        "Som de item desativado",
        "Som de rolagem longa",
        "Som de notificação importante",
        "Volume gradual ao ligar",
        "Volume gradual ao desligar",
        "Prévia completa do esquema",
        "Comparar Marca e Interface Premium",
        "Comparar Computador e Água",
        "Diagnóstico de sons carregados",
        "Silêncio inteligente em reunião",
        "Resumo falado do perfil sonoro"
    )

    /**
     * Each name here gets id index plus 44, so the first entry is 44 and the last is 86. The
     * ordering rule of the sound list applies here too, and the empty-label guard in executar
     * depends on these exact numbers.
     */
    val nomesIa = listOf(
        "Resumo inteligente da tela",
        "Contagem de botões e campos",
        "Próximo item provável",
        "Item anterior provável",
        "Itens mais importantes da tela",
        "Detectar itens duplicados",
        "Detectar elementos sem nome",
        "Mapa de formulários",
        "Mapa de links e ações",
        "Extrair preços da tela",
        "Extrair datas e horários",
        "Extrair números importantes",
        "Detectar perguntas na tela",
        "Ações disponíveis agora",
        "Alerta de campo de senha",
        "Ordem inteligente de leitura",
        "Resumo de textos longos",
        "Palavras-chave da tela",
        "Sentimento geral do texto",
        "Idioma provável do texto",
        "Comando natural: resumir",
        "Comando natural: encontrar botão",
        "Comando natural: encontrar campo",
        "Comando natural: voltar ao início",
        "Aprendizado de hábitos locais",
        "Elemento mais usado no aprendizado",
        "Elemento mais focado",
        "Sugestão pelo horário",
        "Sugestão pelo contexto",
        "Previsão de rolagem necessária",
        "Densidade da tela",
        "Complexidade da tela",
        "Títulos e seções da tela",
        "Listas detectadas",
        "Itens selecionados e marcados",
        "Itens desativados",
        "Texto repetido na tela",
        "Primeira ação recomendada",
        "Última ação recomendada",
        "Rota curta até o foco",
        "Explicar onde estou",
        "Privacidade da IA local",
        "Apagar aprendizado local"
    )

    // Funções de som usam os ids 1..43; as de IA seguem a partir de 44.
    val funcoes: List<FuncaoBeta> =
        nomesSom.mapIndexed { i, n -> FuncaoBeta(i + 1, "som", n) } +
            nomesIa.mapIndexed { i, n -> FuncaoBeta(i + 44, "ia", n) }

    /**
     * Counts labels containing either substring. Matching is case-sensitive, so "Ativar" with a
     * capital letter is not counted.
     */
    private fun botoes(c: ContextoBeta) =
        c.rotulos.count { it.contains("botão") || it.contains("ativar") }

    /**
     * One label can match both this and botoes, for example "botão editar", which is why textos
     * clamps its result.
     */
    private fun campos(c: ContextoBeta) =
        c.rotulos.count { it.contains("campo") || it.contains("editar") || it.contains("senha") }

    /**
     * Labels counted as neither buttons nor fields. Because one label can count in both, the
     * difference can go negative: two labels "botão editar campo" give 2 - 2 - 2 = -2, which is
     * clamped to 0.
     */
    private fun textos(c: ContextoBeta) =
        (c.rotulos.size - botoes(c) - campos(c)).coerceAtLeast(0)

    /**
     * Shared fallback message for analyses that have no labels; it does not read the context it
     * receives.
     */
    private fun semContexto(c: ContextoBeta): String =
        "Ainda não tenho uma tela recente para analisar. Navegue em outro aplicativo e volte aqui. Nada foi enviado para a nuvem."

    // Monta o resultado de uma opção liga/desliga com o novo estado informado.
    private fun alterna(f: FuncaoBeta, novoEstado: Boolean, chave: String, efeito: String, ativa: String, desativa: String): ResultadoBeta {
        // The key/state pair goes in the third slot, the same slot ids 23, 24 and 86 use for
        // Boolean flags. Callers pass their inverted liga, so an option that is on is stored as
        // off and shows the off text.
        return ResultadoBeta(
            "${f.nome}: " + if (novoEstado) ativa else desativa,
            efeito,
            chave to novoEstado
        )
    }

    /**
     * The id is looked up in funcoes before the context is read, so any id outside 1..86 returns
     * the unknown-feature message. Toggles treat liga as the current state and invert it, while id
     * 7 reads it directly to pick an intensity.
     */
    fun executar(id: Int, c: ContextoBeta, liga: Boolean = false): ResultadoBeta {
        val f = funcoes.firstOrNull { it.id == id } ?: return ResultadoBeta("Função Beta desconhecida.")
        // As análises de tela (exceto aprendizado e sugestão por horário) precisam de rótulos recentes.
        if (id in 45..84 && id !in 68..71 && c.rotulos.isEmpty()) {
            // Ids 45 to 84 stop here when rotulos is empty, except 68, a toggle, 69 and 70, which
            // read only historico, and 71, which uses only the hour. Id 44 handles the empty case
            // itself, and 85 and 86 never read labels.
            return ResultadoBeta(semContexto(c))
        }
        return when (id) {
            // Stores the current scheme under a per-package key, in the fifth slot, which takes a
            // String value. A blank package gives the key beta_perfil_atual, so every
            // blank-package save writes to that one entry.
            1 -> ResultadoBeta(
                "Perfil por aplicativo salvo para ${c.pacote.ifBlank { "o aplicativo atual" }} com esquema ${c.esquemaAtual}.",
                "sucesso",
                null,
                null,
                ("beta_perfil_" + c.pacote.ifBlank { "atual" }) to c.esquemaAtual
            )
            // Every alterna branch stores !liga and shows the first text when that new value is
            // true, the second when it is false.
            2 -> alterna(f, !liga, "beta_perfil_auto", "janela", "ligado; ao trocar de app, o perfil salvo é aplicado.", "desligado.")
            3 -> alterna(f, !liga, "beta_volume_adaptativo", "foco", "ligado; à noite os earcons ficam mais baixos e de dia mais presentes.", "desligado; volume fixo.")
            4 -> alterna(f, !liga, "beta_modo_noite", "desligar", "ligado; entre 22h e 7h os sons ficam bem suaves.", "desligado.")
            5 -> alterna(f, !liga, "beta_foco_espacial", "gesto_direita", "ligado; o som do foco acompanha a posição esquerda ou direita do item.", "desligado; som central.")
            6 -> alterna(f, !liga, "beta_vibracao_sync", "clique", "ligado; vibração curta acompanha foco e ativação.", "desligado.")
            // A Float pair in the fourth slot: liga true yields 0.5 and false yields 1.0, whatever
            // the previous intensity was.
            7 -> ResultadoBeta("Intensidade da vibração ajustada para o próximo nível.", "clique", null, "beta_vibracao_intensidade" to (if (liga) 0.5f else 1f))
            8 -> alterna(f, !liga, "beta_vibracao_alerta", "notificacao", "ligado; alertas vibram em ritmo duplo.", "desligado.")
            // In the preview branches the second argument names the earcon the message says was
            // played, such as "dialogo" here and "erro" on the next line.
            9 -> ResultadoBeta("Earcon de diálogo tocado como prévia e mantido nos diálogos.", "dialogo")
            10 -> ResultadoBeta("Earcon forte de erro tocado como prévia.", "erro")
            11 -> alterna(f, !liga, "beta_tom_posicao", "foco", "ligado; itens no topo soam mais agudos e no fim mais graves.", "desligado.")
            // Ids 12, 13, 14 and 25 all write beta_taxa_som, so the last one run decides the rate;
            // 25 sets it back to 1.0.
            12 -> ResultadoBeta("Sons curtos e rápidos ativados.", "clique", null, "beta_taxa_som" to 1.3f)
            13 -> ResultadoBeta("Sons graves e suaves ativados.", "foco", null, "beta_taxa_som" to 0.8f)
            14 -> ResultadoBeta("Sons brilhantes ativados.", "sucesso", null, "beta_taxa_som" to 1.15f)
            15 -> ResultadoBeta("Volume só do foco reduzido para não cansar na navegação.", "focavel", null, "beta_volume_foco" to 0.55f)
            16 -> ResultadoBeta("Volume só de alertas reforçado.", "notificacao", null, "beta_volume_alerta" to 1f)
            17 -> alterna(f, !liga, "beta_ducking_fala", "foco", "ligado; earcons baixam enquanto a Sonora fala.", "desligado.")
            18 -> alterna(f, !liga, "beta_pausa_continua", "rolagem", "ligado; sons de foco pausam na leitura contínua.", "desligado.")
            19 -> ResultadoBeta("Limite sonoro reforçado: prévia do som de limite.", "limite")
            20 -> ResultadoBeta("Sucesso sonoro reforçado: prévia do som de sucesso.", "sucesso")
            21 -> ResultadoBeta("Teste dos cinco esquemas: Marca, Computador, Água cristalina, Interface Premium e Relógio de Luxo estão disponíveis nas configurações de som.", "ligar")
            22 -> alterna(f, !liga, "beta_rodizio_esquemas", "janela", "ligado; o esquema muda a cada dia.", "desligado.")
            // A Boolean pair in the third slot. Unlike the toggles, this branch always stores
            // true.
            23 -> ResultadoBeta("Esquema por horário: de dia Interface Premium, à noite Água cristalina.", "tela_ligada", "beta_esquema_horario" to true)
            24 -> ResultadoBeta("Esquema por aplicativo ligado para ${c.pacote.ifBlank { "o app atual" }}.", "janela", "beta_esquema_app" to true)
            25 -> ResultadoBeta("Perfil de som restaurado para o padrão da Sonora.", "sucesso", null, "beta_taxa_som" to 1f)
            // The volume is multiplied by 100 and truncated by toInt, so 0.757 is spoken as 75 por
            // cento.
            26 -> ResultadoBeta("Perfil falado: esquema ${c.esquemaAtual}, volume ${(c.volumeAtual * 100).toInt()} por cento, pacote ${c.pacote.ifBlank { "atual" }}.", "foco")
            27 -> alterna(f, !liga, "beta_anti_repeticao", "foco", "ligado; o mesmo earcon não repete em rajada.", "desligado.")
            28 -> alterna(f, !liga, "beta_confirma_gesto", "clique", "ligado; gestos reconhecidos têm confirmação sonora.", "desligado.")
            29 -> ResultadoBeta("Som de início de lista: prévia tocada.", "inicio")
            30 -> ResultadoBeta("Som de fim de lista: prévia do limite tocada.", "limite")
            31 -> ResultadoBeta("Som de campo editável: prévia do item focável tocada.", "focavel")
            32 -> ResultadoBeta("Som de item marcado: prévia de sucesso tocada.", "sucesso")
            33 -> ResultadoBeta("Som de item desativado: prévia de item não focável tocada.", "nao_focavel")
            34 -> ResultadoBeta("Som de rolagem longa: prévia de rolagem tocada.", "rolagem")
            35 -> ResultadoBeta("Som de notificação importante: prévia tocada.", "notificacao")
            36 -> alterna(f, !liga, "beta_fade_ligar", "ligar", "ligado; a vinheta de ligar sobe gradualmente.", "desligado.")
            37 -> alterna(f, !liga, "beta_fade_desligar", "desligar", "ligado; a vinheta de desligar desce gradualmente.", "desligado.")
            38 -> ResultadoBeta("Prévia completa do esquema ${c.esquemaAtual}: ligar, foco, clique e sucesso.", "ligar")
            39 -> ResultadoBeta("Comparação Marca e Interface Premium: a Marca é a identidade original; a Premium é vidro polido e feltro quente.", "sucesso")
            40 -> ResultadoBeta("Comparação Computador e Água: Computador é teclado e dados; Água é gota, bolha e riacho.", "clique")
            41 -> ResultadoBeta("Diagnóstico: cinco esquemas com vinte e três efeitos cada, cento e quinze sons no aplicativo.", "sucesso")
            42 -> alterna(f, !liga, "beta_silencio_reuniao", "desligar", "ligado; em horário de reunião os earcons ficam mínimos.", "desligado.")
            43 -> ResultadoBeta("Resumo do perfil sonoro: esquema ${c.esquemaAtual}, volume ${(c.volumeAtual * 100).toInt()} por cento, hora atual ${c.hora} horas.", "foco")
            // Id 44 lies outside the guard range and checks for empty labels itself. Otherwise it
            // reports counts and the first label: labels "Início", "botão Salvar", "campo Nome"
            // give 3 elements, 1 button, 1 field and 1 text.
            44 -> ResultadoBeta(if (c.rotulos.isEmpty()) semContexto(c) else "Resumo da tela: ${c.rotulos.size} elementos, ${botoes(c)} botões, ${campos(c)} campos e ${textos(c)} textos. Começa com ${c.rotulos.first()}.")
            45 -> ResultadoBeta("Contagem: ${botoes(c)} botões, ${campos(c)} campos, ${textos(c)} textos, total ${c.rotulos.size}.")
            // Falls back in two steps: the label after indiceFoco, then the second label, then a
            // fixed text. With indiceFoco -1 it yields the first label; with indiceFoco past the
            // end it yields the second label.
            46 -> ResultadoBeta("Próximo item provável: ${c.rotulos.getOrNull(c.indiceFoco + 1) ?: c.rotulos.getOrNull(1) ?: "nenhum item depois do foco."}")
            // With indiceFoco 0 nothing comes before the focus; any other index with no label
            // before it falls back to the first label.
            47 -> ResultadoBeta("Item anterior provável: ${c.rotulos.getOrNull(c.indiceFoco - 1) ?: c.rotulos.firstOrNull()?.takeIf { c.indiceFoco != 0 } ?: "nenhum item antes do foco."}")
            // Lists up to five button or field labels. When none match, the join is empty and
            // ifBlank substitutes the first three labels.
            48 -> ResultadoBeta("Itens mais importantes: ${c.rotulos.filter { it.contains("botão") || it.contains("campo") }.take(5).joinToString("; ").ifBlank { c.rotulos.take(3).joinToString("; ") }}")
            49 -> {
                // Groups identical labels exactly and lists up to five that occur more than once,
                // each with its count. Id 80 does the same grouping but prints only the text.
                val dup = c.rotulos.groupingBy { it }.eachCount().filter { it.value > 1 }.entries.take(5).joinToString("; ") { describeEntry(it) }
                ResultadoBeta("Duplicados: " + dup.ifBlank { "nenhum item duplicado nesta tela." })
            }
            50 -> ResultadoBeta("Elementos sem nome: ${c.rotulos.count { it.contains("sem nome") }} nesta tela.")
            51 -> ResultadoBeta("Formulário: ${campos(c)} campos. " + c.rotulos.filter { it.contains("campo") }.take(6).joinToString("; "))
            52 -> ResultadoBeta("Links e ações: ${botoes(c)} ações prováveis. " + c.rotulos.filter { it.contains("botão") }.take(6).joinToString("; "))
            // The pattern needs "R$", optional spaces, then digits with an optional two-digit
            // decimal part, so "R$ 12,90" is found whole.
            53 -> ResultadoBeta("Preços encontrados: " + extrair(c, Regex("R\\$\\s*[0-9]+(?:[.,][0-9]{2})?"), "nenhum preço nesta tela."))
            // "10:30" matches. The optional last group allows another slash followed by two to
            // four digits.
            54 -> ResultadoBeta("Datas e horários: " + extrair(c, Regex("\\b\\d{1,2}[:/]\\d{2}(?:/\\d{2,4})?\\b"), "nenhuma data ou horário nesta tela."))
            // Matches any number with at most one decimal separator, so "3,5" is one match rather
            // than two.
            55 -> ResultadoBeta("Números importantes: " + extrair(c, Regex("\\b\\d+(?:[.,]\\d+)?\\b"), "nenhum número nesta tela."))
            56 -> ResultadoBeta("Perguntas na tela: " + c.rotulos.filter { it.contains("?") }.take(4).joinToString("; ").ifBlank { "nenhuma pergunta visível." })
            57 -> ResultadoBeta("Ações disponíveis agora: ativar o foco ${c.foco.ifBlank { "atual" }}, abrir ações com três dedos, leitura contínua e voltar.")
            58 -> ResultadoBeta(if (c.rotulos.any { it.contains("senha") }) "Atenção: há campo de senha nesta tela. A Sonora nunca lê nem guarda a senha." else "Nenhum campo de senha detectado nesta tela.")
            59 -> ResultadoBeta("Ordem inteligente de leitura: títulos primeiro, depois textos, campos e botões de ação.")
            // Only labels longer than 60 characters qualify. At most three are joined with spaces,
            // each cut to 120 characters.
            60 -> ResultadoBeta("Resumo de textos longos: " + c.rotulos.filter { it.length > 60 }.take(3).joinToString(" ") { truncateText(it) }.ifBlank { "não há texto longo nesta tela." })
            61 -> ResultadoBeta("Palavras-chave: " + palavrasChave(c).joinToString(", ").ifBlank { "pouco texto para extrair palavras-chave." })
            62 -> ResultadoBeta("Sentimento geral: " + when {
                // The error test runs first, so a screen containing both "erro" and "sucesso" is
                // reported as a problem.
                c.rotulos.any { it.contains("erro") || it.contains("falha") } -> "há sinal de problema ou erro."
                c.rotulos.any { it.contains("sucesso") || it.contains("pronto") } -> "há sinal positivo de conclusão."
                else -> "neutro, sem alerta claro."
            })
            63 -> ResultadoBeta("Idioma provável: português, pelos rótulos acessíveis desta tela.")
            64 -> ResultadoBeta("Comando natural resumir executado: " + if (c.rotulos.isEmpty()) semContexto(c) else "${c.rotulos.size} elementos, foco em ${c.foco.ifBlank { c.rotulos.first() }}.")
            65 -> ResultadoBeta("Comando natural encontrar botão: " + (c.rotulos.firstOrNull { it.contains("botão") } ?: "nenhum botão encontrado."))
            66 -> ResultadoBeta("Comando natural encontrar campo: " + (c.rotulos.firstOrNull { it.contains("campo") } ?: "nenhum campo encontrado."))
            67 -> ResultadoBeta("Comando natural voltar ao início: o primeiro elemento é " + (c.rotulos.firstOrNull() ?: "desconhecido, sem tela recente."))
            68 -> alterna(f, !liga, "beta_aprendizado_local", "sucesso", "ligado; hábitos ficam só neste aparelho, sem nuvem.", "desligado; nada novo será aprendido.")
            // Takes the history entry with the highest count; on ties maxByOrNull keeps the first
            // one found. An empty history falls back to the package name, then to a fixed text.
            69 -> ResultadoBeta("Elemento mais usado no aprendizado local: " + (c.historico.entries.maxByOrNull { it.value }?.key ?: c.pacote.ifBlank { "ainda sem histórico suficiente." }))
            70 -> ResultadoBeta("Elemento mais focado: " + (c.historico.entries.maxByOrNull { it.value }?.let { "${it.key}, ${it.value} vezes" } ?: "ainda sem histórico suficiente."))
            // The hour is used as given. Hours 22 to 5, and any value outside 0..23, fall to the
            // night suggestion.
            71 -> ResultadoBeta("Sugestão pelo horário: " + when (c.hora) {
                in 6..11 -> "comece o dia com leitura contínua e volume presente."
                in 12..17 -> "use resumos de tela para ir direto às ações."
                in 18..21 -> "reduza a verbosidade para navegar mais rápido."
                else -> "ative o modo noite silencioso."
            })
            // The checks run in order, so a screen with 3 fields and 10 buttons is treated as a
            // form. The density message appears only when neither count rule fires.
            72 -> ResultadoBeta("Sugestão pelo contexto: " + when {
                campos(c) > 2 -> "é um formulário; avance campo a campo."
                botoes(c) > 6 -> "há muitas ações; use itens mais importantes."
                c.rotulos.size > 30 -> "tela densa; use o resumo inteligente."
                else -> "tela simples; leitura contínua resolve."
            })
            // A screen with 26 or more labels is predicted to need scrolling.
            73 -> ResultadoBeta(if (c.rotulos.size > 25) "Previsão: provavelmente será preciso rolar para ver o restante da tela." else "Previsão: a tela parece caber sem rolagem longa.")
            74 -> ResultadoBeta("Densidade da tela: ${c.rotulos.size} elementos legíveis.")
            // More than 40 labels counts as high, 19 to 40 as medium, and 18 or fewer as low.
            75 -> ResultadoBeta("Complexidade: " + when {
                c.rotulos.size > 40 -> "alta; muitos elementos."
                c.rotulos.size > 18 -> "média."
                else -> "baixa; tela simples."
            })
            76 -> ResultadoBeta("Títulos e seções: " + c.rotulos.filter { it.contains("título") }.take(6).joinToString("; ").ifBlank { "nenhum título marcado nesta tela." })
            // A list is assumed when one label contains both "elemento" and " de ", as in
            // "elemento 2 de 5".
            77 -> ResultadoBeta("Listas detectadas: " + if (c.rotulos.any { it.contains("elemento") && it.contains(" de ") }) "há lista com posição anunciada." else "nenhuma lista marcada detectada.")
            // "desmarcado" contains "marcado", so those labels are excluded explicitly. A label
            // containing "selecionado" is kept either way.
            78 -> ResultadoBeta("Marcados ou selecionados: " + c.rotulos.filter { (it.contains("marcado") && !it.contains("desmarcado")) || it.contains("selecionado") }.take(6).joinToString("; ").ifBlank { "nenhum item marcado ou selecionado." })
            79 -> ResultadoBeta("Desativados: " + c.rotulos.filter { it.contains("desativado") }.take(6).joinToString("; ").ifBlank { "nenhum item desativado." })
            80 -> {
                val rep = c.rotulos.groupingBy { it }.eachCount().filter { it.value > 1 }.keys.take(5).joinToString("; ")
                ResultadoBeta("Texto repetido: " + rep.ifBlank { "nenhum texto repetido." })
            }
            // Falls back from the first button label to the first label, then to a fixed text; id
            // 82 mirrors this from the end.
            81 -> ResultadoBeta("Primeira ação recomendada: " + (c.rotulos.firstOrNull { it.contains("botão") } ?: c.rotulos.firstOrNull() ?: "navegar primeiro."))
            82 -> ResultadoBeta("Última ação recomendada: " + (c.rotulos.lastOrNull { it.contains("botão") } ?: c.rotulos.lastOrNull() ?: "navegar primeiro."))
            // Shows positions one-based and clamped to at least 1, so indiceFoco -1 with 4 labels
            // is read as elemento 1 de 4.
            83 -> ResultadoBeta("Rota curta: você está no elemento ${(c.indiceFoco + 1).coerceAtLeast(1)} de ${c.rotulos.size.coerceAtLeast(1)}; deslize para a direita para avançar.")
            84 -> ResultadoBeta("Onde estou: aplicativo ${c.pacote.ifBlank { "desconhecido" }}, foco em ${c.foco.ifBlank { "nenhum item" }}, ${c.rotulos.size} elementos na tela recente.")
            85 -> ResultadoBeta("Privacidade da IA local: a análise roda neste aparelho, sem enviar conteúdo da tela para a nuvem e sem ler senhas.")
            // Like id 23, puts a true flag in the third slot, here paired with the earcon
            // "apagar".
            86 -> ResultadoBeta("Aprendizado local apagado deste aparelho.", "apagar", "beta_apagar_aprendizado" to true)
            else -> ResultadoBeta("Função Beta ${f.nome} executada.")
        }
    }

    /**
     * Collects every match from every label and removes repeats, keeping first-seen order. It
     * joins at most eight with commas and returns vazio only when nothing matched.
     */
    private fun extrair(c: ContextoBeta, regex: Regex, vazio: String): String {
        val achados = c.rotulos.flatMap { rotulo -> regex.findAll(rotulo).map { matchValue(it) }.toList() }.distinct()
        return if (achados.isEmpty()) vazio else achados.take(8).joinToString(", ")
    }

    /**
     * Joins all labels, lowercases them and splits on any run of characters outside a–z, the à–ÿ
     * range and digits. It keeps tokens of five or more characters and ranks them by frequency,
     * and the stable sort keeps ties in first-seen order. For example, "Salvar arquivo" and
     * "Salvar" give salvar (2), then arquivo (1). The length filter also drops the empty token
     * that a leading separator produces.
     */
    private fun palavrasChave(c: ContextoBeta): List<String> {
        return c.rotulos.joinToString(" ").lowercase()
            .split(Regex("[^a-zà-ÿ0-9]+"))
            .filter { it.length >= 5 }
            .groupingBy { it }.eachCount()
            .entries.sortedByDescending { it.value }
            .take(6)
            .map { it.key }
    }

    // Corpos das lambdas acima, também chamados pelo despachante Java DespachoFuncoesTexto.

    @JvmStatic
    fun matchValue(m: MatchResult): String = m.value

    @JvmStatic
    fun describeEntry(e: Map.Entry<String, Int>): String = "${e.key} aparece ${e.value} vezes"

    @JvmStatic
    fun truncateText(texto: String): String = texto.take(120)
}
