/*
 * Marks the given View as an accessibility heading so screen readers can navigate by it.
 */
package com.soldalia.leitortelas;

import android.view.View;

public abstract class UtilAcessibilidade {
    public static void marcarCabecalho(View view) {
        view.setAccessibilityHeading(true);
    }
}
