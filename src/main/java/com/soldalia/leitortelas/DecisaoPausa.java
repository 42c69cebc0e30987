/*
 * Three-valued pause result, PAUSAR, RETOMAR or NADA, exposed in declaration order through
 * getEntries.
 */
package com.soldalia.leitortelas;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DecisaoPausa {
    PAUSAR,
    RETOMAR,
    NADA;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
