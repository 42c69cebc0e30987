/*
 * Zero-argument Kotlin function that maps a captured modo onto thirty numbered
 * ConfiguracoesActivity handlers, acaoAtivacao0 through acaoAtivacao29, and returns whatever the
 * chosen one returns. The activity and modo are fixed at construction, so each instance is a
 * ready-made callback for exactly one handler. The activity is the only argument any handler
 * receives.
 */
package com.soldalia.leitortelas;

import kotlin.jvm.functions.Function0;

public final class ConsultaConfigAtivacao implements Function0 {
    /**
     * Handler index; 0 to 28 each have an explicit case calling the same-numbered acaoAtivacao
     * method, and all other values fall to default.
     */
    public final int modo;
    /**
     * Receiver passed to whichever handler runs; it is the only data the handler receives from
     * here.
     */
    public final ConfiguracoesActivity activity;

    public ConsultaConfigAtivacao(ConfiguracoesActivity activity, int modo) {
        this.modo = modo;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Default takes 29 and anything else, so modo 30 or -1 also runs acaoAtivacao29. Adding an
        // acaoAtivacao30 needs an explicit case 29 for acaoAtivacao29 and a new default; otherwise
        // modo 29 would keep reaching the wrong handler.
        switch (modo) {
            case 0:
                return ConfiguracoesActivity.acaoAtivacao0(activity);
            case 1:
                return ConfiguracoesActivity.acaoAtivacao1(activity);
            case 2:
                return ConfiguracoesActivity.acaoAtivacao2(activity);
            case 3:
                return ConfiguracoesActivity.acaoAtivacao3(activity);
            case 4:
                return ConfiguracoesActivity.acaoAtivacao4(activity);
            case 5:
                return ConfiguracoesActivity.acaoAtivacao5(activity);
            case 6:
                return ConfiguracoesActivity.acaoAtivacao6(activity);
            case 7:
                return ConfiguracoesActivity.acaoAtivacao7(activity);
            case 8:
                return ConfiguracoesActivity.acaoAtivacao8(activity);
            case 9:
                return ConfiguracoesActivity.acaoAtivacao9(activity);
            case 10:
                return ConfiguracoesActivity.acaoAtivacao10(activity);
            case 11:
                return ConfiguracoesActivity.acaoAtivacao11(activity);
            case 12:
                return ConfiguracoesActivity.acaoAtivacao12(activity);
            case 13:
                return ConfiguracoesActivity.acaoAtivacao13(activity);
            case 14:
                return ConfiguracoesActivity.acaoAtivacao14(activity);
            case 15:
                return ConfiguracoesActivity.acaoAtivacao15(activity);
            case 16:
                return ConfiguracoesActivity.acaoAtivacao16(activity);
            case 17:
                return ConfiguracoesActivity.acaoAtivacao17(activity);
            case 18:
                return ConfiguracoesActivity.acaoAtivacao18(activity);
            case 19:
                return ConfiguracoesActivity.acaoAtivacao19(activity);
            case 20:
                return ConfiguracoesActivity.acaoAtivacao20(activity);
            case 21:
                return ConfiguracoesActivity.acaoAtivacao21(activity);
            case 22:
                return ConfiguracoesActivity.acaoAtivacao22(activity);
            case 23:
                return ConfiguracoesActivity.acaoAtivacao23(activity);
            case 24:
                return ConfiguracoesActivity.acaoAtivacao24(activity);
            case 25:
                return ConfiguracoesActivity.acaoAtivacao25(activity);
            case 26:
                return ConfiguracoesActivity.acaoAtivacao26(activity);
            case 27:
                return ConfiguracoesActivity.acaoAtivacao27(activity);
            case 28:
                return ConfiguracoesActivity.acaoAtivacao28(activity);
            default:
                return ConfiguracoesActivity.acaoAtivacao29(activity);
        }
    }
}
