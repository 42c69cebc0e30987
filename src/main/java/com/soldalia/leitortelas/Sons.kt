/*
 * Sons preloads into one SoundPool every known effect resource that exists for every sound scheme,
 * keyed by the full resource name. To play an effect, it resolves a name or choice against the
 * active scheme, which is read from Prefs on each call. Every playback goes through tocarRecurso,
 * which checks the sound toggle and deduplicates using the shared last-sound fields. It then
 * scales volume, pan and rate from the beta prefs. After fechar releases the pool, plays go to a
 * released pool and their exceptions are swallowed.
 */
package com.soldalia.leitortelas

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.SoundPool
import java.util.Calendar

/**
 * Efeitos sonoros curtos (arquivos em `res/raw/`), carregados para todos os [EsquemaSom]. O recurso
 * tocado é o que corresponde ao esquema escolhido. Silencioso se faltar o recurso.
 */
class Sons(ctx: Context) {

    private val appCtx = ctx.applicationContext
    private val prefs = Prefs.de(ctx)
    /**
     * The pool is limited to 4 simultaneous streams and is tagged as accessibility sonification
     * audio.
     */
    private val pool: SoundPool = SoundPool.Builder()
        .setMaxStreams(4)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()
    /**
     * Maps each loaded resource name to its SoundPool id, and its key set is what the resolvers
     * search. Insertion order is kept, so carregados lists names in load order.
     */
    private val ids = LinkedHashMap<String, Int>()

    // Último som tocado e quando, para a deduplicação feita em [deveTocarSom].
    private var ultimoSom = ""
    private var ultimoSomMs = 0L
    init {
        // Pré-carrega TODOS os esquemas disponíveis (genérico e específicos), para a prévia instantânea.
        for (esquema in EsquemaSom.values()) {
            for (nome in NOMES) {
                val recurso = nomeRecursoSom(nome, esquema)
                val resId = appCtx.resources.getIdentifier(recurso, "raw", appCtx.packageName)
                // getIdentifier returns 0 when no raw resource has that name, so missing effects
                // are simply absent from ids.
                if (resId != 0) {
                    try {
                        // SoundPool.load works asynchronously, so a sound played right after
                        // construction may not be ready yet.
                        ids[recurso] = pool.load(appCtx, resId, 1)
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    /** Toca o som que [escolha] apontar no esquema ativo. */
    fun tocar(escolha: EscolhaSom, forcar: Boolean = false) {
        // The scheme is read again on each call, so a change of scheme applies to the very next
        // sound.
        recursoEscolha(escolha, Prefs.esquemaSom(prefs), ids.keys)?.let { tocarRecurso(it, forcar) }
    }

    /** Toca um efeito por nome no esquema ativo. [forcar] é repassado à regra de deduplicação. */
    fun tocar(nome: String, forcar: Boolean = false) {
        recursoSom(nome, Prefs.esquemaSom(prefs), ids.keys)?.let { tocarRecurso(it, forcar) }
    }

    /**
     * Toca o [efeito] resolvido para o [esquema] indicado, sem exigir que esse esquema seja o
     * escolhido — é a prévia do editor de temas. Toca mesmo com os sons desligados.
     *
     * @return `true` se tocou o recurso próprio do [esquema]; `false` se não achou nenhum recurso
     *   (nada toca) ou se tocou um recurso de fallback.
     */
    fun tocarPrevia(efeito: String, esquema: EsquemaSom): Boolean {
        val recurso = recursoSom(efeito, esquema, ids.keys) ?: return false
        // Recurso do PRÓPRIO esquema (e não um fallback)?
        val doProprioEsquema = recurso == nomeRecursoSom(efeito, esquema)
        tocarRecurso(recurso, forcar = true, previa = true)
        return doProprioEsquema
    }

    /** Fecha o pool (libera o áudio). */
    fun fechar() {
        try { pool.release() } catch (e: Exception) {}
    }

    /** Se [nome] tem som disponível no esquema ativo. */
    fun tem(nome: String) = recursoSom(nome, Prefs.esquemaSom(prefs), ids.keys) != null

    /** Se o esquema [esquema] tem um recurso próprio para o efeito [nome]. */
    fun temDoEsquema(nome: String, esquema: EsquemaSom): Boolean =
        nomeRecursoSom(nome, esquema) in ids

    /** Nomes dos recursos com som carregado. */
    fun carregados(): List<String> = ids.keys.toList()

    /**
     * Toca o recurso JÁ RESOLVIDO (nome completo, ex.: `"foco_chime"`). Respeita o toggle de sons (a
     * menos que seja [previa]) e a deduplicação de [deveTocarSom]; aplica os ajustes de volume,
     * panorama e taxa dos betas. [previa] também garante volume mínimo de 0.5.
     */
    private fun tocarRecurso(resolvido: String, forcar: Boolean, previa: Boolean = false) {
        // Previews ignore the sound toggle, while every other play respects it.
        if (!previa && !Prefs.sonsLigados(prefs)) return
        val id = ids[resolvido] ?: return
        val agora = System.currentTimeMillis()
        // The last-sound fields are updated only when a sound actually passes the dedup check.
        if (!deveTocarSom(ultimoSom, ultimoSomMs, resolvido, agora, forcar)) return
        ultimoSom = resolvido
        ultimoSomMs = agora
        // For example, a volume pref of 0.3 plays at 0.3 normally but at 0.5 in preview.
        var volume = if (previa) maxOf(Prefs.volumeSons(prefs), 0.5f) else Prefs.volumeSons(prefs)
        // Both night adjustments treat hours 22 through 6 as night.
        val hora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        if (Prefs.beta(prefs, "beta_volume_adaptativo")) {
            // For example, at 23h with a pref of 0.8 and both night betas on, the volume becomes
            // 0.8×0.55×0.4 = 0.176, and 0.132 with ducking as well.
            volume *= if (hora >= 22 || hora < 7) 0.55f else 1f
        }
        if (Prefs.beta(prefs, "beta_modo_noite") && (hora >= 22 || hora < 7)) {
            volume *= 0.4f
        }
        if (Prefs.beta(prefs, "beta_ducking_fala")) volume *= 0.75f
        // These are prefix matches, so any resource whose name starts with these effect names gets
        // the focus multiplier.
        if (resolvido.startsWith("foco") || resolvido.startsWith("focavel")) {
            volume *= Prefs.betaFloat(prefs, "beta_volume_foco", 1f)
        }
        if (resolvido.startsWith("notificacao") || resolvido.startsWith("erro")) {
            volume *= Prefs.betaFloat(prefs, "beta_volume_alerta", 1f)
        }
        // The clamp runs after all multipliers, because betaFloat values are not clamped and could
        // push the volume past 1.
        volume = volume.coerceIn(0f, 1f)
        var esquerdo = volume
        var direito = volume
        if (Prefs.beta(prefs, "beta_foco_espacial")) {
            val x = Prefs.betaFloat(prefs, "beta_foco_x", 0.5f).coerceIn(0f, 1f)
            // Panning works like this: x=0 gives left=v and right=0.3v, x=1 gives left=0.3v and
            // right=v, and x=0.5 gives 0.65v on each side.
            esquerdo = volume * (1f - 0.7f * x)
            direito = volume * (0.3f + 0.7f * x)
        }
        // The rate is kept within 0.5 to 2, the playback range SoundPool accepts.
        val taxa = Prefs.betaFloat(prefs, "beta_taxa_som", 1f).coerceIn(0.5f, 2f)
        // The call uses priority 1 and loop 0, so each effect plays once.
        try { pool.play(id, esquerdo, direito, 1, 0, taxa) } catch (e: Exception) {}
    }

    /**
     * init loads every name in NOMES for every scheme.
     */
    companion object {
        // Efeitos conhecidos; cada esquema pode ter um recurso para cada um.
        val NOMES = listOf(
            "foco", "ativar", "voltar", "erro", "limite", "rolagem",
            "ligar", "desligar", "notificacao", "carregando", "sucesso", "inicio", "recentes", "apagar",
            "focavel", "nao_focavel", "clique", "janela", "dialogo", "tela_ligada", "tela_desligada",
            "gesto_esquerda", "gesto_direita"
        )
    }
}
