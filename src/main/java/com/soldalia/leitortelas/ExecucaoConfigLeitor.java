/*
 * Runnable that defers an index-and-text call to either ConfiguracoesActivity or LeitorService.
 * The constructor used fixes the mode, so the stored context always matches the cast in run.
 */
package com.soldalia.leitortelas;

import android.content.ContextWrapper;

public final class ExecucaoConfigLeitor implements Runnable {
    public final int modo;
    public final int indice;
    public final ContextWrapper contexto;
    public final String texto;

    public ExecucaoConfigLeitor(int indice, String texto, ConfiguracoesActivity activity) {
        this.modo = 0;
        this.indice = indice;
        this.texto = texto;
        this.contexto = activity;
    }

    public ExecucaoConfigLeitor(int indice, LeitorService servico, String texto) {
        this.modo = 1;
        this.indice = indice;
        this.contexto = servico;
        this.texto = texto;
    }

    @Override
    public final void run() {
        // The constructors assign only 0 or 1. Default is the LeitorService branch, whose handler
        // takes the service between the index and the text.
        switch (modo) {
            case 0:
                ConfiguracoesActivity.executarComIndiceETexto(indice, texto, (ConfiguracoesActivity) contexto);
                return;
            default:
                LeitorService.executarComIndiceETexto(indice, (LeitorService) contexto, texto);
                return;
        }
    }
}
