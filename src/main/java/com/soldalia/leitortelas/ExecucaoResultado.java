/*
 * Runnable that defers a two-value call; modo sets the types of primeiro and segundo and whether
 * the target is ConfiguracoesActivity or LeitorService.
 */
package com.soldalia.leitortelas;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

public final class ExecucaoResultado implements Runnable {
    public final int modo;
    /**
     * A Function1 in mode 0, a ConfiguracoesActivity in modes 1 to 3, and a LeitorService for any
     * other modo.
     */
    public final Object primeiro;
    /**
     * A String in mode 0 and in the default branch; otherwise a ResultadoPrograma, ResultadoBeta
     * or Kotlin Pair for modes 1, 2 and 3.
     */
    public final Object segundo;

    public ExecucaoResultado(int modo, Object primeiro, Object segundo) {
        this.modo = modo;
        this.primeiro = primeiro;
        this.segundo = segundo;
    }

    @Override
    public final void run() {
        switch (modo) {
            case 0:
                // Mode 0 involves no activity: the captured function and text go straight to a
                // static helper.
                ConfiguracoesActivity.executarFuncaoComTexto((Function1) primeiro, (String) segundo);
                return;
            case 1:
                ConfiguracoesActivity.executarComResultadoPrograma((ConfiguracoesActivity) primeiro, (ResultadoPrograma) segundo);
                return;
            case 2:
                ConfiguracoesActivity.executarComResultadoBeta((ConfiguracoesActivity) primeiro, (ResultadoBeta) segundo);
                return;
            case 3:
                ConfiguracoesActivity.executarComPar((ConfiguracoesActivity) primeiro, (Pair) segundo);
                return;
            default:
                LeitorService.executarComTexto((LeitorService) primeiro, (String) segundo);
                return;
        }
    }
}
