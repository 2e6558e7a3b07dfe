/*
 * Moves part or all of one token's amount to a receiver by consuming the existing TokenState and
 * producing two new ones. One is the sender's remainder and the other is the receiver's share.
 * call() resolves the owner's UserState, the receiver's UserState and the token by linear ID from
 * this node's vault. It checks the amount against the token's balance, then builds a Transfer
 * transaction that only this node signs. Both outputs copy the issuer from the input token, and
 * their amounts add up to the input amount.
 */
package com.user.flows

import co.paralleluniverse.fibers.Suspendable
import com.user.contracts.TOKEN_MANAGER_CONTRACT_ID
import com.user.contracts.TokenManagerContract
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

@InitiatingFlow
@StartableByRPC
class TokenTransferFlow(
        private val owningNode: Party,
        private val amount: Int,
        private val owningState: UniqueIdentifier,
        private val receivingState: UniqueIdentifier,
        private val tokenState: UniqueIdentifier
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
        // As in the issue flow, first() throws when no unconsumed state has this ID; only the
        // StateRef is kept, and this user state is not spent.
        val inputOwnerStateAndRef = serviceHub.vaultService.queryBy<UserState>(inputOwnerCriteria).states.first()
        val owner = inputOwnerStateAndRef.ref

        // Find Receiver's user state to reference in this one.
        val inputReceiverCriteria = QueryCriteria.LinearStateQueryCriteria(linearId = listOf(receivingState))
        val inputReceiverStateAndRef = serviceHub.vaultService.queryBy<UserState>(inputReceiverCriteria).states.first()
        val receiver = inputReceiverStateAndRef.ref


        // Find the token state being transferred.
        val inputTokenCriteria = QueryCriteria.LinearStateQueryCriteria(linearId = listOf(tokenState))
        // This state, unlike the two user states, becomes the transaction's input, so a token
        // already consumed by an earlier transfer is not found and first() throws.
        val inputTokenStateAndRef = serviceHub.vaultService.queryBy<TokenState>(inputTokenCriteria).states.first()
        val token = inputTokenStateAndRef.state.data

        // These checks run after the lookups, so an unknown ID fails before a bad amount does.
        // With a balance of 100, an amount of 100 passes and leaves the owner an output of 0,
        // while 0 or 101 throws IllegalArgumentException.
        require(amount > 0) { "Transfer amount must be positive" }
        require(amount <= token.amount) { "Transfer amount exceeds the token balance" }

        // Find notary for transaction.
        val notary = serviceHub.networkMapCache.notaryIdentities.first()

        // Create output state, command and build transaction.
        val ownerOutputState = TokenState(
                owningNode,
                owner,
                // Owner keeps what he owns minus the amount he gives, e.g. 320 - 40 = 280
                token.amount - amount,
                token.issuingAdmin
        )

        // This output carries the same owningNode party as the owner's output; it differs only in
        // the user state reference and the amount.
        val receiverOutputState = TokenState(
                owningNode,
                receiver,
                // Receiver's amount will be the same amount that the owner wanted to give
                amount,
                token.issuingAdmin
        )

        val cmd = Command(TokenManagerContract.Commands.Transfer(), ourIdentity.owningKey)

        // There is one input and two outputs; the owner's output is added first, so it is output
        // index 0 and the receiver's is index 1.
        val txBuilder = TransactionBuilder(notary)
                .addInputState(inputTokenStateAndRef)
                .addOutputState(ownerOutputState, TOKEN_MANAGER_CONTRACT_ID)
                .addOutputState(receiverOutputState, TOKEN_MANAGER_CONTRACT_ID)
                .addCommand(cmd)

        // Verify transaction
        progressTracker.currentStep = VERIFY_TRANSACTION
        // Runs TokenManagerContract's Transfer checks against the input and both outputs before
        // anything is signed.
        txBuilder.verify(serviceHub)

        // Sign transaction.
        progressTracker.currentStep = SIGN_TRANSACTION
        val signedTx = serviceHub.signInitialTransaction(txBuilder)

        // Notarize transaction.
        progressTracker.currentStep = NOTARIZE_TRANSACTION

        // Finalise transaction.
        progressTracker.currentStep = RECORD_TRANSACTION
        // FinalityFlow records and distributes the transaction; because it spends an input, the
        // notary also rejects a second transfer of the same token state.
        return subFlow(FinalityFlow(signedTx))

    }

}
