/*
 * Walks SessionManager through both sign-in methods: each save clears the other method's fields,
 * hasSession needs the current method's credentials to be non-empty, and clear resets the method
 * to NONE and auto-start to false.
 */
package com.evsarex.tv.utils

import com.evsarex.tv.stubs.AndroidKeyStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    @Test
    fun oneSignInMethodAtATimeAndHasSession() {
        AndroidKeyStoreStub.install()
        val session = SessionManager(RuntimeEnvironment.getApplication())
        assertFalse(session.hasSession())
        session.savePinSession("1234567890")
        // Auto-start is set here so the end can check that clear resets it.
        session.setAutoStart(true)
        session.saveXtreamSession("http://tv.example", "u", "p")
        assertNull(session.getPin())
        assertTrue(session.hasSession())
        // An empty password counts as no session.
        session.setPassword("")
        assertFalse(session.hasSession())
        session.savePinSession("1234567890")
        assertEquals(listOf(null, null, null), listOf(session.getServerUrl(), session.getUsername(), session.getPassword()))
        assertEquals(SessionManager.LoginMethod.PIN, session.getLoginMethod())
        assertTrue(session.hasSession())
        // A null PIN ends the PIN session the same way.
        session.setPin(null)
        assertFalse(session.hasSession())
        session.clear()
        assertEquals(SessionManager.LoginMethod.NONE, session.getLoginMethod())
        assertFalse(session.getAutoStart())
    }
}
