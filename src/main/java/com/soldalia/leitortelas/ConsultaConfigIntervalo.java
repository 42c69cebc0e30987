/*
 * Zero-argument Kotlin function that defers one of two ConfiguracoesActivity calls, each taking an
 * index and a text captured at construction.
 */
package com.soldalia.leitortelas;

import kotlin.jvm.functions.Function0;

public final class ConsultaConfigIntervalo implements Function0 {
    public final int modo;
    public final ConfiguracoesActivity activity;
    public final String texto;
    public final int indice;

    public ConsultaConfigIntervalo(ConfiguracoesActivity activity, String texto, int indice, int modo) {
        this.modo = modo;
        this.activity = activity;
        this.texto = texto;
        this.indice = indice;
    }

    @Override
    public final Object invoke() {
        // modo 0 picks the primary handler and any other value the secondary one; both receive
        // indice, texto, then the activity, in that order.
        switch (modo) {
            case 0:
                return ConfiguracoesActivity.aoInvocarComIndiceETexto(indice, texto, activity);
            default:
                return ConfiguracoesActivity.aoInvocarComIndiceETextoSecundario(indice, texto, activity);
        }
    }
}
