/*
 * Lists seventeen command constants, from focus movement and granularity changes to speech
 * control, scrolling and global navigation, with NENHUMA as the last.
 */
package com.soldalia.leitortelas;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Acao {
    PROXIMO,
    ANTERIOR,
    ATIVAR,
    ATIVAR_LONGO,
    GRANULARIDADE_PROXIMA,
    GRANULARIDADE_ANTERIOR,
    LEITURA_CONTINUA,
    PARAR_FALA,
    PAUSAR_RETOMAR,
    ROLAR_FRENTE,
    ROLAR_TRAS,
    ACOES_ITEM,
    VOLTAR,
    INICIO,
    RECENTES,
    NOTIFICACOES,
    NENHUMA;

    /**
     * Built once from values(), so getEntries returns the same list on every call, while values()
     * makes a new array each time.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
