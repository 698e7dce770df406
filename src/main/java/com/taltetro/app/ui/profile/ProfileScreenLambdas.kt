/*
 * Composable content for the account-deletion confirmation dialog; every text comes from L10n.tr
 * choosing between a Chinese and an English string, and only the confirm label is tinted with
 * EColors.danger.
 */
package com.taltetro.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.taltetro.app.core.L10n
import com.taltetro.app.ui.theme.EColors

/**
 * Content lambdas for the ProfileScreen account-deletion dialog.
 */

internal val deletePermanentlyButtonLabel: @Composable RowScope.() -> Unit = {
    Text(L10n.tr("永久注销", "Delete permanently"), color = EColors.danger)
}

/**
 * The RowScope receiver fits Material3 button content slots; this label keeps the default text
 * color.
 */
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(L10n.tr("取消", "Cancel"))
}

/**
 * The title has no RowScope receiver, unlike the button labels.
 */
internal val deleteAccountDialogTitle: @Composable () -> Unit = {
    Text(L10n.tr("永久注销账号？", "Permanently delete account?"))
}

internal val deleteAccountDialogBody: @Composable () -> Unit = {
    Text(L10n.tr("资料将被匿名化、登录将被禁用、手机号将被释放。此操作不可撤销。", "Your profile will be anonymized, login disabled, and your phone number released. This cannot be undone."))
}
