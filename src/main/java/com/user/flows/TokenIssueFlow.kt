/*
 * Issues a new token of a given amount as a single output with no inputs. call() looks up the
 * owner's UserState and the issuer's AdminState in this node's vault by linear ID. It stores only
 * their StateRefs inside the new TokenState and does not spend them. It then picks a notary,
 * attaches an Issue command that only this node signs, runs the contract checks locally, signs,
 * and hands the result to FinalityFlow.
 */
package com.user.flows

import co.paralleluniverse.fibers.Suspendable
import com.user.contracts.TOKEN_MANAGER_CONTRACT_ID
import com.user.contracts.TokenManagerContract
import com.user.states.AdminState
import com.user.states.TokenState
import com.user.states.UserState
import net.corda.core.contracts.Command
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.flows.FinalityFlow
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.identity.Party
import net.corda.core.node.services.queryBy
import net.corda.core.node.services.vault.QueryCriteria
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionBuilder
import net.corda.core.utilities.ProgressTracker

/**
 * The RPC caller supplies every argument; owningState must identify a UserState and issuingState
 * an AdminState that are unconsumed in this node's vault, or call() fails.
 */
@InitiatingFlow
@StartableByRPC
class TokenIssueFlow(
        private val owningNode: Party,
        private val amount: Int,
        private val owningState: UniqueIdentifier,
        private val issuingState: UniqueIdentifier
): FlowLogic<SignedTransaction>() {
    companion object {
        object BUILDING_TRANSACTION : ProgressTracker.Step("Building Transaction")
        object SIGN_TRANSACTION : ProgressTracker.Step("Signing Transaction")
        object VERIFY_TRANSACTION : ProgressTracker.Step("Verifying Transaction")
        object NOTARIZE_TRANSACTION : ProgressTracker.Step("Notarizing Transaction")
        object RECORD_TRANSACTION : ProgressTracker.Step("Recording Transaction")
    }

    override val progressTracker = tracker()

    fun tracker() = ProgressTracker(BUILDING_TRANSACTION,
            SIGN_TRANSACTION,
            VERIFY_TRANSACTION,
            NOTARIZE_TRANSACTION,
            RECORD_TRANSACTION)

    @Suspendable
    override fun call(): SignedTransaction {

        progressTracker.currentStep = BUILDING_TRANSACTION

        // Find Owner's user state to reference in this one.
        val inputOwnerCriteria = QueryCriteria.LinearStateQueryCriteria(linearId = listOf(owningState))
        // Vault queries match only unconsumed states by default, so first() throws
        // NoSuchElementException when the ID is unknown or already spent; only the StateRef is
        // kept from the result.
        val inputOwnerStateAndRef = serviceHub.vaultService.queryBy<UserState>(inputOwnerCriteria).states.first()
        val owner = inputOwnerStateAndRef.ref

        // Find Issuer's admin state to reference in this one.
        val inputIssuerCriteria = QueryCriteria.LinearStateQueryCriteria(linearId = listOf(issuingState))
        val inputIssuerStateAndRef = serviceHub.vaultService.queryBy<AdminState>(inputIssuerCriteria).states.first()
        val issuer = inputIssuerStateAndRef.ref

        // Find notary for transaction.
        val notary = serviceHub.networkMapCache.notaryIdentities.first()

        // Create output state, command and build transaction.
       val outputState = TokenState(
                owningNode,
                owner,
                amount,
                issuer
        )

        // The command names only this node's key, so signInitialTransaction below supplies every
        // required signature without collecting any from other parties.
        val cmd = Command(TokenManagerContract.Commands.Issue(), ourIdentity.owningKey)

        val txBuilder = TransactionBuilder(notary)
                .addOutputState(outputState, TOKEN_MANAGER_CONTRACT_ID)
                .addCommand(cmd)

        // Verify transaction
        progressTracker.currentStep = VERIFY_TRANSACTION
        // Runs TokenManagerContract's checks before signing, so an invalid issue throws here and
        // is never signed.
        txBuilder.verify(serviceHub)

        // Sign transaction.
        progressTracker.currentStep = SIGN_TRANSACTION
        val signedTx = serviceHub.signInitialTransaction(txBuilder)

        // Notarize transaction.
        progressTracker.currentStep = NOTARIZE_TRANSACTION

        // Finalise transaction.
        progressTracker.currentStep = RECORD_TRANSACTION
        // FinalityFlow records the signed transaction and distributes it; the NOTARIZE and RECORD
        // steps set above are progress labels for this one call.
        return subFlow(FinalityFlow(signedTx))

    }


}
