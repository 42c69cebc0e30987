/*
 * Adapts a LeitorService callback to Kotlin's two-argument Function2. A String and a Boolean
 * arrive, and modo picks which LeitorService static handler receives them along with the stored
 * servico.
 */
package com.soldalia.leitortelas;

import kotlin.jvm.functions.Function2;

public final class DespachoServicoTexto implements Function2 {
    public final int modo;
    public final LeitorService servico;

    public DespachoServicoTexto(int modo, LeitorService servico) {
        this.modo = modo;
        this.servico = servico;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        String id = (String) p1;
        Boolean erro = (Boolean) p2;
        // Any nonzero modo, not just 1, takes the secondary handler; only 0 reaches aoTextoEFlag.
        if (this.modo != 0) {
            return LeitorService.aoTextoEFlagSecundario(this.servico, id, erro);
        }
        return LeitorService.aoTextoEFlag(this.servico, id, erro);
    }
}
