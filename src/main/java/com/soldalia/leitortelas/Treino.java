/*
 * Singleton holding one process-wide flag; the field is volatile, so a value set on one thread is
 * visible to later reads on others.
 */
package com.soldalia.leitortelas;

public final class Treino {
    public static final Treino INSTANCE = new Treino();

    public static volatile boolean ativo;

    private Treino() {
    }

    public final boolean getAtivo() {
        return ativo;
    }

    public final void setAtivo(boolean ativo) {
        Treino.ativo = ativo;
    }
}
