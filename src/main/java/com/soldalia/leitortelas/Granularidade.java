/*
 * Three reading granularities, each with a lowercase label, that cycle forward and backward in
 * declaration order.
 */
package com.soldalia.leitortelas;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Granularidade {
    ELEMENTO("elementos"),
    PALAVRAS("palavras"),
    CARACTERES("caracteres");

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String rotulo;

    Granularidade(String rotulo) {
        this.rotulo = rotulo;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getRotulo() {
        return this.rotulo;
    }

    public final Granularidade proxima() {
        // Adds one and wraps around: CARACTERES (ordinal 2) gives (2+1)%3 = 0, which is ELEMENTO.
        return values()[(ordinal() + 1) % values().length];
    }

    public final Granularidade anterior() {
        // Adds length before subtracting so the operand never goes negative: ELEMENTO gives
        // (0+3-1)%3 = 2, which is CARACTERES.
        return values()[((ordinal() + values().length) - 1) % values().length];
    }
}
