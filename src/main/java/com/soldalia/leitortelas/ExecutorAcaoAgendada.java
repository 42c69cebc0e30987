/*
 * Packages one deferred call as a Runnable, capturing a context, an object and a boolean. modo
 * chooses the target: 0 and 1 pass a String to one of two LeitorService handlers, and any other
 * value passes an EsquemaSom to ConfiguracoesActivity.
 */
package com.soldalia.leitortelas;

import android.content.ContextWrapper;

public final class ExecutorAcaoAgendada implements Runnable {
    public final int modo;
    public final ContextWrapper contexto;
    public final Object objeto;
    public final boolean flag;

    public ExecutorAcaoAgendada(ContextWrapper contexto, Object objeto, boolean flag, int modo) {
        this.modo = modo;
        this.contexto = contexto;
        this.objeto = objeto;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // contexto and objeto are cast separately in each branch. The caller must pair modo with a
        // matching context and object type, or run throws ClassCastException.
        switch (modo) {
            case 0:
                LeitorService.executarComTextoEFlag((LeitorService) contexto, (String) objeto, flag);
                return;
            case 1:
                LeitorService.executarComTextoEFlagSecundario((LeitorService) contexto, (String) objeto, flag);
                return;
            default:
                ConfiguracoesActivity.executarComEsquemaSom((ConfiguracoesActivity) contexto, (EsquemaSom) objeto, flag);
                return;
        }
    }
}
