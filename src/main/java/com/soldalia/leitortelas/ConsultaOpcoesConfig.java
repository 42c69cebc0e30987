/*
 * Zero-argument Kotlin function that runs one of sixteen ConfiguracoesActivity option handlers,
 * chosen by the modo fixed at construction, and returns the handler's result unchanged. One class
 * thus stands in for sixteen callbacks that differ only in which acaoOpcoes method they reach.
 */
package com.soldalia.leitortelas;

import kotlin.jvm.functions.Function0;

public final class ConsultaOpcoesConfig implements Function0 {
    /**
     * Number of the handler to call; 0 to 14 map directly to acaoOpcoes0 through acaoOpcoes14.
     */
    public final int modo;
    public final ConfiguracoesActivity activity;

    public ConsultaOpcoesConfig(ConfiguracoesActivity activity, int modo) {
        this.modo = modo;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Default covers 15 and every other value, negative or larger, so an out-of-range modo
        // runs acaoOpcoes15 without any error.
        switch (modo) {
            case 0:
                return ConfiguracoesActivity.acaoOpcoes0(activity);
            case 1:
                return ConfiguracoesActivity.acaoOpcoes1(activity);
            case 2:
                return ConfiguracoesActivity.acaoOpcoes2(activity);
            case 3:
                return ConfiguracoesActivity.acaoOpcoes3(activity);
            case 4:
                return ConfiguracoesActivity.acaoOpcoes4(activity);
            case 5:
                return ConfiguracoesActivity.acaoOpcoes5(activity);
            case 6:
                return ConfiguracoesActivity.acaoOpcoes6(activity);
            case 7:
                return ConfiguracoesActivity.acaoOpcoes7(activity);
            case 8:
                return ConfiguracoesActivity.acaoOpcoes8(activity);
            case 9:
                return ConfiguracoesActivity.acaoOpcoes9(activity);
            case 10:
                return ConfiguracoesActivity.acaoOpcoes10(activity);
            case 11:
                return ConfiguracoesActivity.acaoOpcoes11(activity);
            case 12:
                return ConfiguracoesActivity.acaoOpcoes12(activity);
            case 13:
                return ConfiguracoesActivity.acaoOpcoes13(activity);
            case 14:
                return ConfiguracoesActivity.acaoOpcoes14(activity);
            default:
                return ConfiguracoesActivity.acaoOpcoes15(activity);
        }
    }
}
