/*
 * Marks an admin record inactive on the ledger. It loads the AdminState for the given linearId
 * from the node's vault and builds a Delete transaction. That transaction consumes the state and
 * outputs a copy with isActive set to false. The flow signs it with this node's key and hands it
 * to FinalityFlow for verification, notarisation and recording, returning the finalised
 * transaction. Progress steps are set in order, with the last three set together just before
 * finalisation.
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
class AdminDeleteFlow (private val linearId: UniqueIdentifier) : FlowLogic<SignedTransaction>() {

    override val progressTracker: ProgressTracker = tracker()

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

        progressTracker.currentStep = BUILDING_TRANSACTION

        val inputCriteria = QueryCriteria.LinearStateQueryCriteria(linearId = listOf(linearId))
        // first() throws if no unconsumed state with this linearId is in the vault; by default,
        // vault queries return only unconsumed states.
        val inputStateAndRef = serviceHub.vaultService.queryBy<AdminState>(inputCriteria).states.first()
        // The output copies every field from this input except isActive, and it sets owner to this
        // node's identity whatever the input's owner was.
        val input = inputStateAndRef.state.data

        // The first notary in the network map is used; if there is none, first() throws.
        val notary = serviceHub.networkMapCache.notaryIdentities.first()

        // The admin is kept on the ledger but marked inactive.
        val outputState = AdminState(
            firstName = input.firstName,
            lastName = input.lastName,
            cpf = input.cpf,
            email = input.email,
            phone = input.phone,
            adminLevel = input.adminLevel,
            linearId = linearId,
            isActive = false,
            owner = ourIdentity
        )

        // Only this node's key is required, and it is the single signature added by
        // signInitialTransaction.
        val cmd = Command(AdminManagementContract.Commands.Delete(), ourIdentity.owningKey)

        // Create a transaction builder. Add the input, output and the command.
        val txBuilder = TransactionBuilder(notary)
            .addInputState(inputStateAndRef)
            .addOutputState(outputState, ADMIN_MANAGEMENT_CONTRACT_ID)
            .addCommand(cmd)

        // Sign the transaction.
        progressTracker.currentStep = SIGN_TRANSACTION
        val signedTx = serviceHub.signInitialTransaction(txBuilder)

        progressTracker.currentStep = VERIFY_TRANSACTION
        progressTracker.currentStep = NOTARIZE_TRANSACTION
        progressTracker.currentStep = RECORD_TRANSACTION
        // Notarise and record the transaction.
        return subFlow(FinalityFlow(signedTx))
    }

}
