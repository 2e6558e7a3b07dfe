/*
 * Issues a new admin record on the ledger with no inputs. call builds one AdminState for the
 * calling node, signs it with this node's key, checks it locally, then hands it to FinalityFlow to
 * notarise and record. The progress steps are declared in the companion object and advanced in the
 * order the tracker lists them.
 */
package com.user.flows

import co.paralleluniverse.fibers.Suspendable
import com.user.contracts.ADMIN_MANAGEMENT_CONTRACT_ID
import com.user.contracts.AdminManagementContract
import com.user.states.AdminState
import net.corda.core.contracts.Command
import net.corda.core.flows.FinalityFlow
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionBuilder
import net.corda.core.utilities.ProgressTracker

@InitiatingFlow
@StartableByRPC
class AdminRegisterFlow(private val firstName: String, private val lastName: String, private val cpf: String, private val email: String, private val phone: String, private val adminLevel: Int) : FlowLogic<SignedTransaction>() {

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
        // Uses the first notary the network map lists; first() throws NoSuchElementException if
        // none is known.
        val notary = serviceHub.networkMapCache.notaryIdentities.first()

        // Only this node's identity and the six caller-supplied fields are set; every other field
        // takes the AdminState constructor's default.
        val outputState = AdminState(ourIdentity, firstName, lastName, cpf, email, phone, adminLevel)
        // The Register command lists only this node's key as signer, which matches the single
        // signature added below.
        val cmd = Command(AdminManagementContract.Commands.Register(), ourIdentity.owningKey)

        // Build the transaction builder.
        val txBuilder = TransactionBuilder(notary)
                .addOutputState(outputState, ADMIN_MANAGEMENT_CONTRACT_ID)
                .addCommand(cmd)

        // Sign the transaction.
        progressTracker.currentStep = SIGN_TRANSACTION
        val signedTx = serviceHub.signInitialTransaction(txBuilder)

        // Verify the transaction.
        progressTracker.currentStep = VERIFY_TRANSACTION
        // Checks signatures and runs the contract code before finality, so a rejected admin record
        // fails here rather than later at the notary.
        signedTx.verify(serviceHub)

        // Notarise.
        progressTracker.currentStep = NOTARIZE_TRANSACTION

        // Record.
        progressTracker.currentStep = RECORD_TRANSACTION

        // Run the FinalityFlow to notarise and record.
        return subFlow(FinalityFlow(signedTx))
    }

}
