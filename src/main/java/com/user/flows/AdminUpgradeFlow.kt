/*
 * Raises the admin level of an existing AdminState by one. call finds the current state by
 * linearId in the vault and consumes it as the input. It then copies its fields into a new state,
 * except adminLevel, which is incremented, and the party slot, which becomes this node's identity.
 * The transaction carries an Upgrade command signed only by this node and is finalised through
 * FinalityFlow.
 */
package com.user.flows

import co.paralleluniverse.fibers.Suspendable
import com.user.contracts.ADMIN_MANAGEMENT_CONTRACT_ID
import com.user.contracts.AdminManagementContract
import com.user.states.AdminState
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
class AdminUpgradeFlow(private val linearId: UniqueIdentifier) : FlowLogic<SignedTransaction>() {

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
        // Default vault criteria match unconsumed states only, so repeated runs each upgrade the
        // latest version. first() throws NoSuchElementException when nothing matches.
        val inputStateAndRef = serviceHub.vaultService.queryBy<AdminState>(inputCriteria).states.first()
        val input = inputStateAndRef.state.data

        val notary = serviceHub.networkMapCache.notaryIdentities.first()
        // For example, an input with adminLevel 2 yields an output with adminLevel 3 and the same
        // names, cpf, contact details, isActive and linearId. Kotlin Int addition wraps, so
        // Int.MAX_VALUE would become Int.MIN_VALUE.
        val outputState = AdminState(ourIdentity,
                firstName = input.firstName,
                lastName = input.lastName,
                cpf = input.cpf,
                email = input.email,
                phone = input.phone,
                adminLevel = input.adminLevel + 1,
                isActive = input.isActive,
                linearId = input.linearId)
        // Only this node's key is listed as a signer for the Upgrade command.
        val cmd = Command(AdminManagementContract.Commands.Upgrade(), ourIdentity.owningKey)

        // Build the transaction builder.
        val txBuilder = TransactionBuilder(notary)
                .addInputState(inputStateAndRef)
                .addOutputState(outputState, ADMIN_MANAGEMENT_CONTRACT_ID)
                .addCommand(cmd)

        // Sign the transaction.
        progressTracker.currentStep = SIGN_TRANSACTION
        // The node signs with its own key, which is the single signature the Upgrade command
        // requires before FinalityFlow runs.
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
