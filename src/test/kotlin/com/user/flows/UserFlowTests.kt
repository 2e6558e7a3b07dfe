/*
 * Runs the user flows on a StandInNode and compares the vault's unconsumed UserStates with the
 * exact states expected. register() returns the new state so that tests can use its linearId.
 * caio() builds the expected state; only the activity and the linearId vary.
 */
package com.user.flows

import com.user.states.UserState
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.node.services.queryBy
import org.junit.Assert.assertEquals
import org.junit.Test
import standin.StandInNode

class UserFlowTests {
    /**
     * Each test gets a new instance, and with it a node whose vault starts empty.
     */
    private val node = StandInNode()

    private fun register() = node.run(UserRegisterFlow("Caio", "Melo", "789", "c@z", "999")).tx.outputsOfType<UserState>().single()

    private fun users() = node.vaultService.queryBy<UserState>().states.map { it.state.data }

    private fun caio(linearId: UniqueIdentifier, isActive: Boolean = true) =
            UserState(node.identity.party, "Caio", "Melo", "789", "c@z", "999", isActive, linearId)

    @Test
    fun `UserRegisterFlow records one active user`() {
        val user = register()
        assertEquals(listOf(caio(user.linearId)), users())
    }

    @Test
    fun `UserUpdateFlow replaces the details under the same linearId`() {
        val id = register().linearId
        node.run(UserUpdateFlow("Davi", "Nunes", "321", "d@w", "111", id))
        // Every field is replaced and isActive stays true, under the original linearId.
        assertEquals(listOf(UserState(node.identity.party, "Davi", "Nunes", "321", "d@w", "111", true, id)), users())
    }

    @Test
    fun `UserDeleteFlow keeps the chosen user but inactive`() {
        val other = register().linearId
        val id = register().linearId
        node.run(UserDeleteFlow(id))
        // Only the chosen user is deactivated. The expected order follows the vault's, which lists
        // the replacing state after the untouched one.
        assertEquals(listOf(caio(other), caio(id, isActive = false)), users())
    }
}
