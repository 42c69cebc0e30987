/*
 * Wraps one of five LogicaKt index computations as a one-argument Kotlin function over an Integer,
 * with the data collection bound at construction.
 */
package com.soldalia.leitortelas;

import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class CalculoLogicaIndice implements Function1 {
    public final int modo;
    public final Object dados;

    public CalculoLogicaIndice(Object dados, int modo) {
        this.modo = modo;
        this.dados = dados;
    }

    @Override
    public final Object invoke(Object p1) {
        int indice = (Integer) p1;
        // Modes 0 to 3 cast dados to List. Every other modo, negative values included, casts it to
        // Map, so dados must be a Map when modo is 4 or higher.
        switch (this.modo) {
            case 0:
                return LogicaKt.calcularListaIndicePrimario((List) this.dados, indice);
            case 1:
                return LogicaKt.calcularListaIndiceSecundario((List) this.dados, indice);
            case 2:
                return LogicaKt.calcularListaIndiceTerciario((List) this.dados, indice);
            case 3:
                return LogicaKt.calcularListaIndiceQuaternario((List) this.dados, indice);
            default:
                return LogicaKt.calcularMapaIndice((Map) this.dados, indice);
        }
    }
}
