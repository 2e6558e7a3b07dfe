/*
 * Soft-deletes a user by consuming the current UserState for the given linear ID and writing a
 * copy with isActive set to false. The record therefore stays on the ledger under the same ID. The
 * copy is built field by field from the input, signed only by this node under a Delete command,
 * and passed to FinalityFlow. The node running the flow goes into the copy's first field in place
 * of whatever the input held.
 */
package com.user.flows

import co.paralleluniverse.fibers.Suspendable
import com.user.contracts.USER_MANAGEMENT_CONTRACT_ID
import com.user.contracts.UserManagementContract
import com.user.states.UserState
import net.corda.core.contracts.Command
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.flows.FinalityFlow
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.node.services.queryBy
import net.corda.core.node.services.vault.QueryCriteria
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionBuilder
import net.corda.core.utilities.ProgressTracker

@InitiatingFlow
@StartableByRPC
class UserDeleteFlow(private val linearId: UniqueIdentifier): FlowLogic<SignedTransaction>() {
    companion object {
        object BUILDING_TRANSACTION : ProgressTracker.Step("Building Transaction")
        object SIGN_TRANSACTION : ProgressTracker.Step("Signing Transaction")
        object VERIFY_TRANSACTION : ProgressTracker.Step("Verifying Transaction")
        object NOTARIZE_TRANSACTION : ProgressTracker.Step("Notarizing Transaction")
        object RECORD_TRANSACTION : ProgressTracker.Step("Recording Transaction")
    }

    fun tracker() = ProgressTracker(BUILDING_TRANSACTION,
            SIGN_TRANSACTION,
            VERIFY_TRANSACTION,
            NOTARIZE_TRANSACTION,
            RECORD_TRANSACTION
    )

    override val progressTracker = tracker()

    @Suspendable
    override fun call(): SignedTransaction {

        progressTracker.currentStep = BUILDING_TRANSACTION

        // Find Input User state.
        val inputCriteria = QueryCriteria.LinearStateQueryCriteria(linearId = listOf(linearId))
        // Only an unconsumed state matches, so first() throws if no user has this ID or its latest
        // version is already spent.
        val inputStateAndRef = serviceHub.vaultService.queryBy<UserState>(inputCriteria).states.first()
        val input = inputStateAndRef.state.data

        // Find notary for transaction.
        val notary = serviceHub.networkMapCache.notaryIdentities.first()
        // Keeping input.linearId makes this output the next version of the same linear state, so
        // later queries by this ID find the inactive copy; apart from the first field and
        // isActive, every field is carried over unchanged.
        val outputState = UserState(
                ourIdentity,
                firstName = input.firstName,
                lastName = input.lastName,
                cpf = input.cpf,
                email = input.email,
                phone = input.phone,
                isActive = false,
                linearId = input.linearId
        )

        // The Delete command names only this node's key, so no other party's signature is needed.
        val cmd = Command(UserManagementContract.Commands.Delete(), ourIdentity.owningKey)
        val txBuilder = TransactionBuilder(notary)
                .addInputState(inputStateAndRef)
                .addOutputState(outputState, USER_MANAGEMENT_CONTRACT_ID)
                .addCommand(cmd)

        // Sign transaction.
        progressTracker.currentStep = SIGN_TRANSACTION
        // Signs with this node's key, the only signer that the command requires.
        val signedTx = serviceHub.signInitialTransaction(txBuilder)

        progressTracker.currentStep = VERIFY_TRANSACTION
        
        // Notarize transaction.
        progressTracker.currentStep = NOTARIZE_TRANSACTION
        
        // Finalise transaction.
        progressTracker.currentStep = RECORD_TRANSACTION
        // FinalityFlow records and distributes the transaction; because the old user state is
        // spent as an input, the notary must accept it first.
        return subFlow(FinalityFlow(signedTx))

    }
}
