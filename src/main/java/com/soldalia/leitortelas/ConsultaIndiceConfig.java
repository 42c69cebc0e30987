/*
 * Zero-argument Kotlin function deferring an index-based call: modes 0 and 1 go to two
 * ConfiguracoesActivity handlers, and any other value goes to LeitorService.aoInvocarComIndice.
 */
package com.soldalia.leitortelas;

import android.content.ContextWrapper;

import kotlin.jvm.functions.Function0;

public final class ConsultaIndiceConfig implements Function0 {
    public final int modo;
    public final ContextWrapper contexto;
    public final int indice;

    public ConsultaIndiceConfig(ContextWrapper contexto, int indice, int modo) {
        this.modo = modo;
        this.contexto = contexto;
        this.indice = indice;
    }

    @Override
    public final Object invoke() {
        switch (modo) {
            case 0:
                return ConfiguracoesActivity.aoInvocarComIndice((ConfiguracoesActivity) contexto, indice);
            case 1:
                return ConfiguracoesActivity.aoInvocarComIndiceSecundario((ConfiguracoesActivity) contexto, indice);
            default:
                // Here the index comes before the context, unlike the two branches above, and
                // contexto must be a LeitorService.
                return LeitorService.aoInvocarComIndice(indice, (LeitorService) contexto);
        }
    }
}
