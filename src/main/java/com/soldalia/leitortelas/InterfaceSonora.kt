/*
 * InterfaceSonora builds the accessible screens of both activities: one vertical root inside a
 * scroll view, then headings, texts, buttons and switches added to it in order. A button shows a
 * short label and speaks its full description; the first button of a screen takes focus.
 */
package com.soldalia.leitortelas

import android.app.Activity
import android.content.Context
import android.os.Build
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

/** Monta as telas acessíveis: raiz rolável, títulos, textos, botões e interruptores. */
object InterfaceSonora {

    /** Cria a raiz vertical dentro de um ScrollView e a põe como conteúdo da [activity]. */
    fun criarRaiz(activity: Activity): LinearLayout {
        val raiz = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        val rolagem = ScrollView(activity)
        rolagem.addView(raiz)
        activity.setContentView(rolagem)
        return raiz
    }

    /** Título marcado como cabeçalho de acessibilidade. */
    fun titulo(ctx: Context, raiz: LinearLayout, valor: String) {
        val view = TextView(ctx).apply {
            text = valor
            textSize = 26f
        }
        UtilAcessibilidade.marcarCabecalho(view)
        raiz.addView(view)
    }

    fun texto(ctx: Context, raiz: LinearLayout, valor: String, tamanho: Float = 18f) {
        raiz.addView(TextView(ctx).apply {
            text = valor
            textSize = tamanho
        })
    }

    /**
     * Botão que mostra [principal] e fala [completo]; [estado] vira a descrição de estado. O
     * [primeiro] botão da tela pede o foco.
     */
    fun botao(
        ctx: Context,
        raiz: LinearLayout,
        principal: String,
        completo: String,
        estado: String? = null,
        primeiro: Boolean = false,
        acao: () -> Unit
    ) {
        val view = Button(ctx).apply {
            text = principal
            contentDescription = completo
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) stateDescription = estado
            setOnClickListener { acao() }
        }
        raiz.addView(view)
        if (primeiro) view.requestFocus()
    }

    /** Interruptor que chama [aoMudar] com o novo valor. */
    fun interruptor(ctx: Context, raiz: LinearLayout, etiqueta: String, ligado: Boolean, aoMudar: (Boolean) -> Unit) {
        raiz.addView(Switch(ctx).apply {
            text = etiqueta
            isChecked = ligado
            setOnCheckedChangeListener { _, novo -> aoMudar(novo) }
        })
    }
}
