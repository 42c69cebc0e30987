/*
 * Prefs picks one SharedPreferences store, preferring device-protected storage. The first time
 * that store is opened, Prefs copies the normal store's entries into it. Everything else reads
 * settings from that store with defaults, and most getters clamp the value into a range. Callers
 * get the store from de and pass it to each getter, and none of the getters write.
 */
package com.soldalia.leitortelas

import android.content.Context
import android.content.SharedPreferences

/**
 * Acesso às preferências do usuário.
 *
 * [de] devolve as prefs em armazenamento **protegido do dispositivo** (disponíveis antes do primeiro
 * desbloqueio, direct‑boot). Se esse armazenamento falhar, usa o normal (`getSharedPreferences`).
 */
object Prefs {

    const val NOME = "leitor_telas"

    fun de(ctx: Context): SharedPreferences {
        // If the device-protected context or its store cannot be created, the normal store is
        // returned right away, so no migration is attempted.
        val dp = try {
            ctx.createDeviceProtectedStorageContext()
                .getSharedPreferences(NOME, Context.MODE_PRIVATE)
        } catch (e: Exception) {
            return ctx.getSharedPreferences(NOME, Context.MODE_PRIVATE)
        }
        // Migra (uma vez) do armazenamento normal → protegido, para não perder configurações.
        if (!dp.getBoolean("migracao_de_ok", false)) {
            // Any failure while copying is swallowed, and the flag is left unset in that case.
            try {
                val normal = ctx.getSharedPreferences(NOME, Context.MODE_PRIVATE)
                val todas = normal.all
                // An empty normal store sets no flag, so this check runs again on each later call
                // to de.
                if (todas.isNotEmpty()) {
                    val e = dp.edit()
                    // Entries copied from the normal store overwrite any keys with the same name
                    // already in the protected store.
                    for ((k, v) in todas) {
                        when (v) {
                            is Boolean -> e.putBoolean(k, v)
                            is Int -> e.putInt(k, v)
                            is Long -> e.putLong(k, v)
                            is Float -> e.putFloat(k, v)
                            // StringSet deve ser gravado como <String>; [v] é um Set<*> aqui,
                            // então filtra para Set<String>.
                            is Set<*> -> e.putStringSet(k, v.filterIsInstance<String>().toSet())
                            is String -> e.putString(k, v)
                        }
                    }
                    // The flag is written in the same batch as the copied values, so both are
                    // persisted together, asynchronously, by apply.
                    e.putBoolean("migracao_de_ok", true).apply()
                }
            } catch (ex: Exception) { }
        }
        return dp
    }

    // Toggles.
    fun sonsLigados(p: SharedPreferences) = p.getBoolean("sons", true)
    /** Volume geral dos efeitos de som, de 0.0 (mudo) a 1.0 (pleno). Independente do toggle `sons`. */
    fun volumeSons(p: SharedPreferences): Float = p.getFloat("volume_sons", 0.8f).coerceIn(0f, 1f)
    /**
     * Hints default to on, while vibration and the proximity sensor below default to off.
     */
    fun dicas(p: SharedPreferences) = p.getBoolean("dicas", true)
    fun vibrar(p: SharedPreferences) = p.getBoolean("vibrar", false)
    fun sensorProximidade(p: SharedPreferences) = p.getBoolean("sensor_proximidade", false)
    /** Leitura contínua automática (padrão DESLIGADO). */
    fun leituraContinuaAuto(p: SharedPreferences) = p.getBoolean("leitura_continua_auto", false)

    /** Velocidade da fala (0.5x a 2.5x). */
    fun velocidade(p: SharedPreferences): Float =
        p.getFloat("velocidade", 1.0f).coerceIn(0.5f, 2.5f)

    /** Tom da fala (0.5x a 2.0x). */
    fun tom(p: SharedPreferences): Float =
        p.getFloat("tom", 1.0f).coerceIn(0.5f, 2.0f)

    /**
     * A missing or unrecognised stored name falls back to ALTA in Verbosidade.deNome.
     */
    fun verbosidade(p: SharedPreferences) =
        Verbosidade.deNome(p.getString("verbosidade", null))
    fun esquemaSom(p: SharedPreferences) =
        EsquemaSom.deChave(p.getString("esquema_som", null))

    // Betas — flags booleanas e ajustes pontuais em float.
    fun beta(p: SharedPreferences, chave: String) = p.getBoolean(chave, false)
    /**
     * Unlike the speech getters, this does no clamping, so callers such as Sons clamp the value
     * themselves.
     */
    fun betaFloat(p: SharedPreferences, chave: String, padrao: Float) = p.getFloat(chave, padrao)
}
