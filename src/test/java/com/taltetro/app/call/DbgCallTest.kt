package com.taltetro.app.call

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.taltetro.app.AppTestRunner
import com.taltetro.app.im.IM
import com.taltetro.app.pump
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class DbgCallTest {
    @get:Rule val rule = createEmptyComposeRule()
    @Test fun dbg() {
        val (u, _) = rule.appWith("Ann", "Ben")
        val (a, b) = u
        GlobalScope.launch { IM.newMessages.collect { println("DBG newMessage ${it.contentType} ${it.sendID} ${it.customElem?.data}") } }
        rule.pump(200)
        signal(b, a, "invite", "r-in-1")
        repeat(40) { rule.pump(100); println("DBG call=${CallManager.call.value}") }
        CallManager.startCall(b.userID, "Ben", "audio")
        repeat(40) { rule.pump(100); println("DBG call=${CallManager.call.value} sig=${signalsTo(b, a)}") }
    }
}
