/*
 * Adapts a two-argument Kotlin callback of a List and an Integer to LeitorService.aoListaEIndice,
 * adding the servico and the reading generation fixed at construction.
 */
package com.soldalia.leitortelas;

import java.util.List;

import kotlin.jvm.functions.Function2;

public final class ProcessadorListaIndice implements Function2 {
    public final LeitorService servico;
    public final int geracao;

    public ProcessadorListaIndice(int geracao, LeitorService servico) {
        this.servico = servico;
        this.geracao = geracao;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        List nova = (List) p1;
        // Unboxing throws NullPointerException if p2 is null, and ClassCastException if p2 is not
        // an Integer.
        int destino = (Integer) p2;
        return LeitorService.aoListaEIndice(this.servico, this.geracao, nova, destino);
    }
}
