/*
 * Runs each admin flow on a StandInNode and compares the vault's unconsumed AdminStates with the
 * exact states expected. Each test first registers Ana through register(), then runs one flow on
 * her linearId and reads the vault through admins(). ana() builds the expected state; only the
 * level, the activity and the linearId vary.
 */
package com.user.flows

import com.user.states.AdminState
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.node.services.queryBy
import org.junit.Assert.assertEquals
import org.junit.Test
import standin.StandInNode

class AdminFlowTests {
    /**
     * JUnit creates a new instance for each test, so each test gets its own node and an empty
     * vault.
     */
    private val node = StandInNode()

    private fun register() = node.run(AdminRegisterFlow("Ana", "Lima", "123", "a@x", "555", 2)).tx.outputsOfType<AdminState>().single()

    private fun admins() = node.vaultService.queryBy<AdminState>().states.map { it.state.data }

    private fun ana(linearId: UniqueIdentifier, adminLevel: Int = 2, isActive: Boolean = true) =
            AdminState(node.identity.party, "Ana", "Lima", "123", "a@x", "555", adminLevel, isActive, linearId)

    @Test
    fun `AdminRegisterFlow records one active admin`() {
        val admin = register()
        // Comparing whole lists proves that the vault holds exactly one state, active and at level
        // 2.
        assertEquals(listOf(ana(admin.linearId)), admins())
    }

    @Test
    fun `AdminUpdateFlow replaces the details under the same linearId`() {
        val id = register().linearId
        // Every field is replaced, including the level, which goes from 2 to 5.
        node.run(AdminUpdateFlow("Bia", "Reis", "456", "b@y", "777", 5, id))
        assertEquals(listOf(AdminState(node.identity.party, "Bia", "Reis", "456", "b@y", "777", 5, true, id)), admins())
    }

    @Test
    fun `AdminUpgradeFlow raises the level by one`() {
        val id = register().linearId
        node.run(AdminUpgradeFlow(id))
        // Level 2 becomes 3. The old state is consumed, so the vault still holds one state.
        assertEquals(listOf(ana(id, adminLevel = 3)), admins())
    }

    @Test
    fun `AdminDowngradeFlow lowers the level by one`() {
        val id = register().linearId
        node.run(AdminDowngradeFlow(id))
        assertEquals(listOf(ana(id, adminLevel = 1)), admins())
    }

    @Test
    fun `AdminDeleteFlow keeps the admin but inactive`() {
        val id = register().linearId
        node.run(AdminDeleteFlow(id))
        assertEquals(listOf(ana(id, isActive = false)), admins())
    }

    @Test(expected = NoSuchElementException::class)
    fun `a linearId the vault does not hold is refused`() {
        register()
        // The vault query finds nothing, so first() throws NoSuchElementException.
        node.run(AdminUpgradeFlow(UniqueIdentifier()))
    }
}
