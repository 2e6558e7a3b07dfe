/*
 * Replaces the current version of a UserState with a new one holding the given field values.
 * call() looks up the unconsumed state with the given linearId in this node's vault and spends it
 * as the only input. It outputs a UserState with the same linearId under an Update command signed
 * by this node's key. FinalityFlow then notarises the transaction, which marks the input consumed,
 * and records the new version.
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
class UserUpdateFlow(private val firstName: String, private val lastName: String, private val cpf: String, private val email: String, private val phone: String, private val linearId: UniqueIdentifier) : FlowLogic<SignedTransaction>() {

    /**
     * The tracker's step list must contain every step that call() assigns, or the assignment is
     * rejected.
     */
    override val progressTracker = tracker()

    companion object {
        object BUILDING_TRANSACTION : ProgressTracker.Step("Building Transaction")

        object SIGN_TRANSACTION : ProgressTracker.Step("Signing Transaction")


        object VERIFY_TRANSACTION : ProgressTracker.Step("Verifying Transaction")

        object NOTARIZE_TRANSACTION : ProgressTracker.Step("Notarizing Transaction")

        object RECORD_TRANSACTION : ProgressTracker.Step("Recording Transaction")
    }

    fun tracker() = ProgressTracker(
            BUILDING_TRANSACTION,
            SIGN_TRANSACTION,
            VERIFY_TRANSACTION,
            NOTARIZE_TRANSACTION,
            RECORD_TRANSACTION
    )

    @Suspendable
    override fun call(): SignedTransaction {
        // Create the transaction components.
        progressTracker.currentStep = BUILDING_TRANSACTION

        // Create the input and output states.
        // Select the state via the linearId
        val inputCriteria = QueryCriteria.LinearStateQueryCriteria(linearId = listOf(linearId))
        // The default criteria match only unconsumed states. first() throws NoSuchElementException
        // if this vault holds no unconsumed UserState with this linearId.
        val inputStateAndRef = serviceHub.vaultService.queryBy<UserState>(inputCriteria).states.first()
        // Only the old state's linearId is read; its other fields are replaced, not merged.
        val input = inputStateAndRef.state.data

        // first() throws NoSuchElementException if the network map lists no notary.
        val notary = serviceHub.networkMapCache.notaryIdentities.first()
        // Reusing the input's linearId keeps both versions in one chain, so a later update with
        // the same id finds this output. isActive is always true and the owner is always this
        // node, whatever the input held: an input with isActive false yields an output with
        // isActive true.
        val outputState = UserState(ourIdentity, firstName, lastName, cpf, email, phone, isActive = true, linearId = input.linearId)
        // The only required signer is this node, so no counterparty signature is gathered.
        val cmd = Command(UserManagementContract.Commands.Update(), ourIdentity.owningKey)

        // Build the transaction builder.
        val txBuilder = TransactionBuilder(notary)
                .addInputState(inputStateAndRef)
                .addOutputState(outputState, USER_MANAGEMENT_CONTRACT_ID)
                .addCommand(cmd)

        // Sign the transaction.
        progressTracker.currentStep = SIGN_TRANSACTION
        val signedTx = serviceHub.signInitialTransaction(txBuilder)

        progressTracker.currentStep = VERIFY_TRANSACTION

        // Notarise.
        progressTracker.currentStep = NOTARIZE_TRANSACTION

        // Record.
        progressTracker.currentStep = RECORD_TRANSACTION

        // Run the FinalityFlow to notarise and record.
        return subFlow(FinalityFlow(signedTx))
    }

}
