/*
 * One-argument Kotlin function whose modo picks among thirteen unrelated mappers. These are
 * MatchResult extractors in Atualizacoes and Beta, a Map.Entry describer, a text truncator, six
 * LeitorService comparador functions over LeitorService.JanelaOrdenavel (coletar's local Janela), and two LogicaKt
 * index-to-key functions. Each branch casts p1 to its own expected type, so the caller must pair
 * modo with a matching argument.
 */
package com.soldalia.leitortelas;

import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;

public final class DespachoFuncoesTexto implements Function1 {
    public final int modo;

    public DespachoFuncoesTexto(int modo) {
        this.modo = modo;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (this.modo) {
            case 0:
                return Atualizacoes.firstGroup((MatchResult) p1);
            case 1:
                return Atualizacoes.matchValue((MatchResult) p1);
            case 2:
                return Beta.matchValue((MatchResult) p1);
            case 3:
                return Beta.describeEntry((Map.Entry) p1);
            case 4:
                return Beta.truncateText((String) p1);
            case 5:
                return LeitorService.comparadorFocada((LeitorService.JanelaOrdenavel) p1);
            case 6:
                return LeitorService.comparadorAtivaSecundario((LeitorService.JanelaOrdenavel) p1);
            case 7:
                return LeitorService.comparadorCamada((LeitorService.JanelaOrdenavel) p1);
            case 8:
                return LeitorService.comparadorFocadaSecundario((LeitorService.JanelaOrdenavel) p1);
            case 9:
                return LeitorService.comparadorAtiva((LeitorService.JanelaOrdenavel) p1);
            case 10:
                return LeitorService.comparadorCamadaSecundario((LeitorService.JanelaOrdenavel) p1);
            // Mode 11 is the only Integer case with its own label; 12 and every other unlisted
            // value fall through to chaveDoIndice.
            case 11:
                return LogicaKt.chaveDoIndiceAlternativa((Integer) p1);
            default:
                return LogicaKt.chaveDoIndice((Integer) p1);
        }
    }
}
