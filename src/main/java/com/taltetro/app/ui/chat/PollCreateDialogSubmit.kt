/*
 * Builds the poll dialog's submit handler, which reads the dialog state when it runs rather than
 * when it is built. It trims the question and options and drops blank options before checking
 * them.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.taltetro.app.core.L10n

fun pollCreateDialogSubmit(
    context: Context,
    question: MutableState<String>,
    options: MutableState<List<String>>,
    multi: MutableState<Boolean>,
    anonymous: MutableState<Boolean>,
    onCreate: (question: String, options: List<String>, multi: Boolean, anonymous: Boolean) -> Unit
): () -> Unit =
    {
        val q = question.value.trim()
        val opts = options.value.map { it.trim() }.filter { it.isNotBlank() }
        if (q.isNotBlank() && opts.size >= 2) {
            // Only cleaned values reach onCreate; options [" A ", "", "B"] arrive as [A, B], which
            // passes the two-option check.
            onCreate(
                q,
                opts,
                multi.value,
                anonymous.value
            )
        } else {
            // Reached when the trimmed question is blank or fewer than two options remain;
            // onCreate is not called.
            Toast.makeText(context, L10n.tr("问题和至少 2 个选项不能为空", "Question and at least 2 options are required"), Toast.LENGTH_SHORT).show()
        }
    }
