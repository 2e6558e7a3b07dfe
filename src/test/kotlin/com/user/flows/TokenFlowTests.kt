/*
 * Registers an admin and two users on one StandInNode, runs the token flows and checks the
 * TokenStates left unconsumed in the vault. The fixtures are built in field order whenever a test
 * instance is created, so the admin, the payer and the payee exist before any test body runs.
 * outRef(0) keeps each fixture's StateRef, which the tokens store. issue() and transfer() pass the
 * linearIds to the flows, and tokens() reads the result back.
 */
package com.user.flows

import com.user.states.AdminState
import com.user.states.TokenState
import com.user.states.UserState
import net.corda.core.node.services.queryBy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import standin.StandInNode

class TokenFlowTests {
    private val node = StandInNode()
    private val party = node.identity.party
    private val admin = node.run(AdminRegisterFlow("Ana", "Lima", "123", "a@x", "555", 2)).tx.outRef<AdminState>(0)
    private val payer = registerUser("Caio")
    private val payee = registerUser("Davi")

    private fun registerUser(name: String) = node.run(UserRegisterFlow(name, "Melo", "789", "c@z", "999")).tx.outRef<UserState>(0)

    private fun issue(amount: Int) = node.run(TokenIssueFlow(party, amount, payer.state.data.linearId, admin.state.data.linearId)).tx.outputsOfType<TokenState>().single()

    private fun transfer(amount: Int, token: TokenState) =
            node.run(TokenTransferFlow(party, amount, payer.state.data.linearId, payee.state.data.linearId, token.linearId))

    private fun tokens() = node.vaultService.queryBy<TokenState>().states.map { it.state.data }

    @Test
    fun `TokenIssueFlow pins the user's and the admin's current states`() {
        val token = issue(100)
        // The token holds the StateRefs of the payer's and the admin's states at issue time, not
        // their linearIds.
        assertEquals(listOf(TokenState(party, payer.ref, 100, admin.ref, token.linearId)), tokens())
    }

    @Test
    fun `TokenTransferFlow splits the token between the owner and the receiver`() {
        transfer(40, issue(100))
        // 100 minus 40 leaves 60 under the payer's ref, and the payee's ref gets 40.
        assertEquals(listOf(payer.ref to 60, payee.ref to 40), tokens().map { it.owner to it.amount })
        assertEquals(listOf(admin.ref, admin.ref), tokens().map { it.issuingAdmin })
    }

    @Test
    fun `TokenTransferFlow refuses an amount of zero or above the balance`() {
        val token = issue(100)
        // Zero fails the positivity check. 101 exceeds the balance of 100 by one.
        assertEquals("Transfer amount must be positive", assertThrows(IllegalArgumentException::class.java) { transfer(0, token) }.message)
        assertEquals("Transfer amount exceeds the token balance", assertThrows(IllegalArgumentException::class.java) { transfer(101, token) }.message)
        // Neither refusal changes the vault: the issued token is still the only one.
        assertEquals(listOf(token), tokens())
    }
}
