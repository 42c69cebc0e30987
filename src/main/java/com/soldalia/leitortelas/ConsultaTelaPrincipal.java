/*
 * Zero-argument Kotlin function that forwards to one of sixteen handlers chosen by modo: fifteen
 * MainActivity actions numbered to match modo, plus LeitorService.aoInvocar as the fallback. One
 * class therefore serves two host types. The context is stored as their shared ContextWrapper
 * supertype until a branch casts it. The chosen handler's result is returned unchanged.
 */
package com.soldalia.leitortelas;

import android.content.ContextWrapper;

import kotlin.jvm.functions.Function0;

public final class ConsultaTelaPrincipal implements Function0 {
    /**
     * Selects the branch; values 0 to 14 require contexto to be a MainActivity.
     */
    public final int modo;
    public final ContextWrapper contexto;

    public ConsultaTelaPrincipal(ContextWrapper contexto, int modo) {
        this.modo = modo;
        this.contexto = contexto;
    }

    @Override
    public final Object invoke() {
        // Any value outside 0 to 14 reaches default, which casts contexto to LeitorService. For
        // example, modo 15 with a MainActivity throws ClassCastException at that cast.
        switch (modo) {
            case 0:
                return MainActivity.acaoTelaPrincipal0((MainActivity) contexto);
            case 1:
                return MainActivity.acaoTelaPrincipal1((MainActivity) contexto);
            case 2:
                return MainActivity.acaoTelaPrincipal2((MainActivity) contexto);
            case 3:
                return MainActivity.acaoTelaPrincipal3((MainActivity) contexto);
            case 4:
                return MainActivity.acaoTelaPrincipal4((MainActivity) contexto);
            case 5:
                return MainActivity.acaoTelaPrincipal5((MainActivity) contexto);
            case 6:
                return MainActivity.acaoTelaPrincipal6((MainActivity) contexto);
            case 7:
                return MainActivity.acaoTelaPrincipal7((MainActivity) contexto);
            case 8:
                return MainActivity.acaoTelaPrincipal8((MainActivity) contexto);
            case 9:
                return MainActivity.acaoTelaPrincipal9((MainActivity) contexto);
            case 10:
                return MainActivity.acaoTelaPrincipal10((MainActivity) contexto);
            case 11:
                return MainActivity.acaoTelaPrincipal11((MainActivity) contexto);
            case 12:
                return MainActivity.acaoTelaPrincipal12((MainActivity) contexto);
            case 13:
                return MainActivity.acaoTelaPrincipal13((MainActivity) contexto);
            case 14:
                return MainActivity.acaoTelaPrincipal14((MainActivity) contexto);
            default:
                return LeitorService.aoInvocar((LeitorService) contexto);
        }
    }
}
