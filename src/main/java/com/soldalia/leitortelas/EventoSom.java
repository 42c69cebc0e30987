/*
 * Enumerates nine events that can be tied to sounds: focus changes, clicks, windows, dialogs,
 * screen on and off, and left and right gestures.
 */
package com.soldalia.leitortelas;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EventoSom {
    FOCO_FOCAVEL,
    FOCO_NAO_FOCAVEL,
    CLIQUE,
    JANELA,
    DIALOGO,
    TELA_LIGADA,
    TELA_DESLIGADA,
    GESTO_ESQUERDA,
    GESTO_DIREITA;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
