/*
 * Zero-argument Kotlin function that defers one of two ConfiguracoesActivity calls; the
 * constructor overload, not a passed number, sets the mode.
 */
package com.soldalia.leitortelas;

import kotlin.jvm.functions.Function0;

public final class ConsultaConfiguracaoTexto implements Function0 {
    public final int modo;
    public final ConfiguracoesActivity activity;
    /**
     * Holds the second String in mode 0 and the Verbosidade in mode 1, hence its Object type.
     */
    public final Object objeto;
    /**
     * In mode 0 this is the first text argument; in mode 1 it carries the mutadores string.
     */
    public final String texto;

    public ConsultaConfiguracaoTexto(ConfiguracoesActivity activity, String texto, String mutadores) {
        this.modo = 0;
        this.activity = activity;
        this.texto = texto;
        // Mode 0 keeps texto first and mutadores second, matching the argument order of
        // aoInvocarComTextos.
        this.objeto = mutadores;
    }

    public ConsultaConfiguracaoTexto(ConfiguracoesActivity activity, Verbosidade verbosidade, String mutadores) {
        this.modo = 1;
        this.activity = activity;
        this.objeto = verbosidade;
        this.texto = mutadores;
    }

    @Override
    public final Object invoke() {
        switch (modo) {
            case 0:
                return ConfiguracoesActivity.aoInvocarComTextos(activity, texto, (String) objeto);
            default:
                return ConfiguracoesActivity.aoInvocarComVerbosidade(activity, (Verbosidade) objeto, texto);
        }
    }
}
