/*
 * Runnable that defers one of three LeitorService index handlers, each receiving the captured
 * indice and servico.
 */
package com.soldalia.leitortelas;

public final class ExecucaoLeitorIndice implements Runnable {
    public final int modo;
    public final int indice;
    public final LeitorService servico;

    public ExecucaoLeitorIndice(LeitorService servico, int indice, int modo) {
        this.modo = modo;
        this.servico = servico;
        this.indice = indice;
    }

    /**
     * Shortcut fixed to mode 1, the secondary handler; its argument order differs from the
     * three-argument constructor.
     */
    public ExecucaoLeitorIndice(int indice, LeitorService servico) {
        this.modo = 1;
        this.indice = indice;
        this.servico = servico;
    }

    @Override
    public final void run() {
        // Modes 0 and 1 pick the primary and secondary handlers, and every other modo runs the
        // tertiary one.
        switch (modo) {
            case 0:
                LeitorService.executarComIndice(indice, servico);
                return;
            case 1:
                LeitorService.executarComIndiceSecundario(indice, servico);
                return;
            default:
                LeitorService.executarComIndiceTerciario(indice, servico);
                return;
        }
    }
}
