/*
 * Runs MainActivity signed out and drives its web pages through PageBridge. Bridge methods are
 * called as the page scripts would call them, and replies are read back by callback id. Tests
 * cover login and logout, a wrong password, registration with a code the server issued, and
 * password recovery. After each flow the stored session is read through CloudSession on the live
 * activity. Typing and clicking on native fields goes through semantics actions.
 */
package com.velvatro.app.ui.auth

import com.velvatro.app.waitOnMain
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import com.velvatro.app.MainActivity
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.notice.AppNotices
import com.velvatro.app.ui.components.PageBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.velvatro.app.hostRules
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.ClassNoteServer

/** Issue 7: signed out, the login page signs in, registers and recovers through the bridge. */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    /**
     * JUnit builds a new instance per test, so this initializer resets the server once per test.
     * The codes it issues are then available in server.state.
     */
    private val server = ClassNoteServer.forTests()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The chain comes from hostRules around the compose rule. It is exposed as a getter so JUnit
     * can apply it.
     */
    @get:Rule val rules: RuleChain = hostRules(compose)
    private val pages = PageBridge(compose) { compose.activity }
    /**
     * A getter, so every read builds a CloudSession on the current activity and sees what is
     * stored at that moment.
     */
    private val session get() = CloudSession(compose.activity)

    private fun logIn(password: String) {
        // "l1" is the callback id under which pages.reply later returns the answer. The remaining
        // arguments go to the page's login method as given.
        pages.call(pages.web("login/index.html"), "login", "l1", "student", password, true)
    }

    @Test fun logInReachesPlannerAndLogOutShowsLogin() {
        logIn("classnote-2026")
        // The planner page appearing is how the test knows login succeeded. Its handle is kept to
        // call endSession on it later.
        val planner = pages.web("planner/index.html")
        assertEquals("u-1001", session.userId)
        // The new-notice popup is closed first, as a user would: under the test's dispatcher the
        // logout may recompose off the main thread, where a dialog cannot be disposed.
        compose.waitOnMain { AppNotices.popup.value != null }
        compose.runOnIdle { AppNotices.popup.value = null }
        pages.call(planner, "endSession")
        pages.web("login/index.html")
        assertNull(session.token)
    }

    @Test fun wrongPasswordAnswersServerMessage() {
        val login = pages.web("login/index.html")
        logIn("wrong-password")
        // The reply begins with null as its first argument and the server's error message as its
        // second, and no token is saved.
        assertTrue(pages.reply(login, "l1").startsWith("null, \"用户名或密码错误\""))
        assertNull(session.token)
    }

    private fun type(label: String, text: String) =
        compose.onNodeWithText(label).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

    @Test fun registerWithIssuedCodeReachesPlanner() {
        pages.call(pages.web("login/index.html"), "register")
        type("用户名", "newcomer")
        type("邮箱", "newcomer@example.com")
        type("密码", "long-enough-1")
        compose.onNodeWithText("发送验证码").performSemanticsAction(SemanticsActions.OnClick)
        // The server keys issued codes as "register:" followed by the email. The test waits for
        // that key, then types the code it holds.
        compose.waitOnMain { "register:newcomer@example.com" in server.state.codes }
        type("注册验证码", server.state.codes.getValue("register:newcomer@example.com").code)
        compose.onNodeWithText("完成注册").performSemanticsAction(SemanticsActions.OnClick)
        pages.web("planner/index.html")
        assertEquals("newcomer", session.username)
    }

    @Test fun recoverPasswordThenLogInWithNewOne() {
        pages.call(pages.web("login/index.html"), "recover")
        val recover = pages.web("recover.html")
        // The recovery page's request method takes a callback id, path, HTTP method and JSON body.
        // "s" starts the reset, and reading its reply waits for the code to be issued under
        // "reset:" plus the email.
        pages.call(recover, "request", "s", "/api/auth/password-reset/start", "POST", """{"email":"student@example.com"}""")
        pages.reply(recover, "s")
        val code = server.state.codes.getValue("reset:student@example.com").code
        pages.call(recover, "request", "v", "/api/auth/password-reset/verify", "POST", """{"email":"student@example.com","code":"$code","password":"brand-new-pass"}""")
        // A reply starting with "{" is a JSON object, meaning the verify step succeeded and did
        // not return an error.
        assertTrue(pages.reply(recover, "v").startsWith("{"))
        pages.call(recover, "close")
        logIn("brand-new-pass")
        pages.web("planner/index.html")
    }
}
