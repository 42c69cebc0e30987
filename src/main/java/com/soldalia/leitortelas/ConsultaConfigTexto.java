/*
 * Zero-argument Kotlin function that binds an activity and a text to one of three
 * ConfiguracoesActivity handlers.
 */
package com.soldalia.leitortelas;

import kotlin.jvm.functions.Function0;

public final class ConsultaConfigTexto implements Function0 {
    public final int modo;
    public final String texto;
    public final ConfiguracoesActivity activity;

    public ConsultaConfigTexto(int modo, String texto, ConfiguracoesActivity activity) {
        this.modo = modo;
        this.activity = activity;
        this.texto = texto;
    }

    /**
     * Shortcut fixed to mode 1, the secondary handler; the three-argument constructor takes modo
     * explicitly, with its parameters in a different order.
     */
    public ConsultaConfigTexto(ConfiguracoesActivity activity, String texto) {
        this.modo = 1;
        this.texto = texto;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Any value other than 0 or 1, such as 2 or -1, reaches the tertiary handler.
        switch (modo) {
            case 0:
                return ConfiguracoesActivity.aoInvocarComTexto(activity, texto);
            case 1:
                return ConfiguracoesActivity.aoInvocarComTextoSecundario(activity, texto);
            default:
                return ConfiguracoesActivity.aoInvocarComTextoTerciario(activity, texto);
        }
    }
}
