/*
 * One-argument Kotlin function that feeds a received value to one of five ConfiguracoesActivity
 * handlers; modo also decides whether that value is a String or a Boolean.
 */
package com.soldalia.leitortelas;

import kotlin.jvm.functions.Function1;

public final class AplicaConfigTexto implements Function1 {
    public final int modo;
    public final ConfiguracoesActivity activity;

    public AplicaConfigTexto(ConfiguracoesActivity activity, int modo) {
        this.modo = modo;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object p1) {
        // Mode 0 and the default expect a String, and modes 1 to 3 expect a Boolean. A mismatched
        // argument throws ClassCastException at the cast, before any handler runs.
        switch (modo) {
            case 0:
                return ConfiguracoesActivity.aoReceberTexto(activity, (String) p1);
            case 1:
                return ConfiguracoesActivity.aoReceberFlag(activity, (Boolean) p1);
            case 2:
                return ConfiguracoesActivity.aoReceberFlagSecundario(activity, (Boolean) p1);
            case 3:
                return ConfiguracoesActivity.aoReceberFlagTerciario(activity, (Boolean) p1);
            default:
                return ConfiguracoesActivity.aoReceberTextoSecundario(activity, (String) p1);
        }
    }
}
