/*
 * Zero-argument Kotlin function that forwards a captured object to ConfiguracoesActivity or
 * MainActivity, with modo deciding both the host and the object's type.
 */
package com.soldalia.leitortelas;

import android.app.Activity;

import kotlin.jvm.functions.Function0;

public final class ConsultaAtividadeSom implements Function0 {
    public final int modo;
    public final Activity activity;
    public final Object objeto;

    public ConsultaAtividadeSom(Activity activity, Object objeto, int modo) {
        this.modo = modo;
        this.activity = activity;
        this.objeto = objeto;
    }

    @Override
    public final Object invoke() {
        // Mode 0 expects a ConfiguracoesActivity and a Function0, mode 1 a ConfiguracoesActivity
        // and an EsquemaSom, and every other modo a MainActivity and a Function0.
        switch (modo) {
            case 0:
                return ConfiguracoesActivity.aoInvocarComFuncao((ConfiguracoesActivity) activity, (Function0) objeto);
            case 1:
                return ConfiguracoesActivity.aoInvocarComEsquemaSom((ConfiguracoesActivity) activity, (EsquemaSom) objeto);
            default:
                return MainActivity.acaoTelaPrincipalComFuncao((MainActivity) activity, (Function0) objeto);
        }
    }
}
