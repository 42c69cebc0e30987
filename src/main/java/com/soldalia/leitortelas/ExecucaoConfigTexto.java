/*
 * Runnable that defers one of seven ConfiguracoesActivity text handlers, executarComTexto0 to
 * executarComTexto6, chosen by modo. The activity and text are captured at construction.
 */
package com.soldalia.leitortelas;

public final class ExecucaoConfigTexto implements Runnable {
    /**
     * Values 0 to 5 map to the same-numbered handler; 6 and every other value run
     * executarComTexto6.
     */
    public final int modo;
    public final ConfiguracoesActivity activity;
    public final String texto;

    public ExecucaoConfigTexto(int modo, String texto, ConfiguracoesActivity activity) {
        this.modo = modo;
        this.activity = activity;
        this.texto = texto;
    }

    @Override
    public final void run() {
        // Each branch returns right after its call, so exactly one handler runs per run()
        // invocation.
        switch (modo) {
            case 0:
                ConfiguracoesActivity.executarComTexto0(activity, texto);
                return;
            case 1:
                ConfiguracoesActivity.executarComTexto1(activity, texto);
                return;
            case 2:
                ConfiguracoesActivity.executarComTexto2(activity, texto);
                return;
            case 3:
                ConfiguracoesActivity.executarComTexto3(activity, texto);
                return;
            case 4:
                ConfiguracoesActivity.executarComTexto4(activity, texto);
                return;
            case 5:
                ConfiguracoesActivity.executarComTexto5(activity, texto);
                return;
            default:
                ConfiguracoesActivity.executarComTexto6(activity, texto);
                return;
        }
    }
}
