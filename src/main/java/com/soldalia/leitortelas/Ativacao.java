/*
 * Enumerates seven activation kinds, CLICAR through DESATIVADO, whose declaration order fixes
 * their ordinals; getEntries returns them as a cached list.
 */
package com.soldalia.leitortelas;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Ativacao {
    CLICAR,
    CLICAR_PAI,
    EDITAR,
    LONGO,
    LONGO_PAI,
    SEM_ACAO,
    DESATIVADO;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
