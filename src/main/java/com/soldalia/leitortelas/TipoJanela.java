/*
 * Classifies windows into six kinds: application, full or small system windows, navigation and
 * status bars, and OUTRA.
 */
package com.soldalia.leitortelas;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TipoJanela {
    APLICATIVO,
    SISTEMA_CHEIA,
    BARRA_NAVEGACAO,
    BARRA_STATUS,
    SISTEMA_PEQUENA,
    OUTRA;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
