/*
 * Checks the rules of the admin, user and token contracts with Corda's ledger DSL, using one
 * single-command transaction per case. Each test opens a ledger through ledger(), which supplies
 * the serialization environment that the DSL needs. Every case is then a call to check() that
 * gives the contract id, the command, the input and output states and, for a case meant to fail,
 * the expected message. The three fixtures are reused and varied with copy(), so a failing case
 * differs from a passing one in a single field or in the number of states.
 */
package com.user.contracts

import com.user.states.AdminState
import com.user.states.TokenState
import com.user.states.UserState
import net.corda.core.contracts.CommandData
import net.corda.core.contracts.ContractState
import net.corda.core.contracts.StateRef
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.testing.core.TestIdentity
import net.corda.testing.dsl.LedgerDSL
import net.corda.testing.dsl.TestLedgerDSLInterpreter
import net.corda.testing.dsl.TestTransactionDSLInterpreter
import net.corda.testing.internal.asTestContextEnv
import net.corda.testing.internal.createTestSerializationEnv
import net.corda.testing.node.MockServices
import net.corda.testing.node.ledger
import org.junit.Test

class ContractTests {
    /**
     * Alice is the only party: she owns each fixture, and her key signs every command.
     */
    private val alice = TestIdentity(CordaX500Name("Alice", "London", "GB"))
    /**
     * Scans com.user.contracts so that the DSL can load the contracts named by the id constants.
     */
    private val services = MockServices(listOf("com.user.contracts"), alice)
    /**
     * adminLevel 2 is the base that the Upgrade and Downgrade cases move by one, to 3 or to 1.
     */
    private val admin = AdminState(alice.party, "Ana", "Lima", "123", "a@x", "555", 2)
    private val user = UserState(alice.party, "Caio", "Melo", "789", "c@z", "999")
    /**
     * The amount of 100 is the balance that the Transfer cases split: 60 + 40 passes and 60 + 60
     * fails.
     */
    private val token = TokenState(alice.party, StateRef(SecureHash.zeroHash, 0), 100, StateRef(SecureHash.zeroHash, 1))

    private fun ledger(script: LedgerDSL<TestTransactionDSLInterpreter, TestLedgerDSLInterpreter>.() -> Unit) {
        // The DSL serializes states and transactions, so the script runs inside a test
        // serialization environment that applies only while it runs.
        createTestSerializationEnv().asTestContextEnv { services.ledger { script() } }
    }

    /** One transaction of [contract] under [command]: it verifies, or fails with [failure]. */
    private fun LedgerDSL<TestTransactionDSLInterpreter, TestLedgerDSLInterpreter>.check(
            contract: String, command: CommandData, inputs: List<ContractState>, outputs: List<ContractState>, failure: String? = null) {
        // Each call adds a new transaction to the same ledger, so the cases share no inputs or
        // outputs.
        transaction {
            inputs.forEach { input(contract, it) }
            outputs.forEach { output(contract, it) }
            // Every case carries exactly one command, signed by Alice alone.
            command(alice.publicKey, command)
            // failsWith passes only when verification fails with a message that contains
            // [failure], so each expected string must match the contract's wording.
            if (failure == null) verifies() else failsWith(failure)
        }
    }

    @Test
    fun `AdminManagementContract rules`() = ledger {
        val id = ADMIN_MANAGEMENT_CONTRACT_ID
        check(id, AdminManagementContract.Commands.Register(), listOf(), listOf(admin))
        // Register accepts zero inputs and one output: adding an input here, or a second output in
        // the next case, must be refused.
        check(id, AdminManagementContract.Commands.Register(), listOf(admin), listOf(admin), "Must have no input")
        check(id, AdminManagementContract.Commands.Register(), listOf(), listOf(admin, admin), "Must have one output")
        check(id, AdminManagementContract.Commands.Update(), listOf(admin), listOf(admin.copy(email = "b@y")))
        check(id, AdminManagementContract.Commands.Update(), listOf(admin, admin), listOf(admin), "Must have one input")
        check(id, AdminManagementContract.Commands.Update(), listOf(admin), listOf(admin, admin), "Must have one output")
        // Upgrade from adminLevel 2 must give 3, so copying with adminLevel = 3 passes.
        check(id, AdminManagementContract.Commands.Upgrade(), listOf(admin), listOf(admin.copy(adminLevel = 3)))
        check(id, AdminManagementContract.Commands.Upgrade(), listOf(admin, admin), listOf(admin.copy(adminLevel = 3)), "Must have one input")
        check(id, AdminManagementContract.Commands.Upgrade(), listOf(admin), listOf(admin, admin), "Must have one output")
        // 2 + 1 = 3, so an output with adminLevel 4 breaks the rule.
        check(id, AdminManagementContract.Commands.Upgrade(), listOf(admin), listOf(admin.copy(adminLevel = 4)), "The output's adminLevel must be the input's plus one")
        check(id, AdminManagementContract.Commands.Downgrade(), listOf(admin), listOf(admin.copy(adminLevel = 1)))
        check(id, AdminManagementContract.Commands.Downgrade(), listOf(admin, admin), listOf(admin.copy(adminLevel = 1)), "Must have one input")
        check(id, AdminManagementContract.Commands.Downgrade(), listOf(admin), listOf(admin, admin), "Must have one output")
        // 2 - 1 = 1, so an output with adminLevel 3 breaks the rule.
        check(id, AdminManagementContract.Commands.Downgrade(), listOf(admin), listOf(admin.copy(adminLevel = 3)), "The output's adminLevel must be the input's minus one")
        check(id, AdminManagementContract.Commands.Delete(), listOf(admin), listOf(admin.copy(isActive = false)))
        check(id, AdminManagementContract.Commands.Delete(), listOf(admin, admin), listOf(admin.copy(isActive = false)), "Must have one input")
        check(id, AdminManagementContract.Commands.Delete(), listOf(admin), listOf(admin, admin), "Must have one output")
        // The unchanged admin still has isActive true, so Delete refuses it.
        check(id, AdminManagementContract.Commands.Delete(), listOf(admin), listOf(admin), "The output must be inactive")
    }

    @Test
    fun `UserManagementContract rules`() = ledger {
        val id = USER_MANAGEMENT_CONTRACT_ID
        check(id, UserManagementContract.Commands.Register(), listOf(), listOf(user))
        check(id, UserManagementContract.Commands.Register(), listOf(user), listOf(user), "Must have no input")
        check(id, UserManagementContract.Commands.Register(), listOf(), listOf(user, user), "Must have one output")
        check(id, UserManagementContract.Commands.Delete(), listOf(user), listOf(user.copy(isActive = false)))
        check(id, UserManagementContract.Commands.Delete(), listOf(user, user), listOf(user.copy(isActive = false)), "Must have one input")
        check(id, UserManagementContract.Commands.Delete(), listOf(user), listOf(user, user), "Must have one output")
        check(id, UserManagementContract.Commands.Delete(), listOf(user), listOf(user), "The output must be inactive")
    }

    @Test
    fun `TokenManagerContract rules`() = ledger {
        val id = TOKEN_MANAGER_CONTRACT_ID
        check(id, TokenManagerContract.Commands.Issue(), listOf(), listOf(token))
        check(id, TokenManagerContract.Commands.Issue(), listOf(token), listOf(token), "Must have no input")
        check(id, TokenManagerContract.Commands.Issue(), listOf(), listOf(token, token), "Must have one output")
        // The input's 100 is split as 60 + 40, which keeps the total, with one input and two
        // outputs.
        check(id, TokenManagerContract.Commands.Transfer(), listOf(token), listOf(token.copy(amount = 60), token.copy(amount = 40)))
        check(id, TokenManagerContract.Commands.Transfer(), listOf(token, token), listOf(token.copy(amount = 60), token.copy(amount = 40)), "Must have one input")
        check(id, TokenManagerContract.Commands.Transfer(), listOf(token), listOf(token), "Must have two outputs")
        // 60 + 60 = 120, which differs from the input's 100.
        check(id, TokenManagerContract.Commands.Transfer(), listOf(token), listOf(token.copy(amount = 60), token.copy(amount = 60)), "The outputs' amounts must add up to the input's")
    }
}
