/*
 * Validates token transactions by their first command. Issue creates one output from no input.
 * Transfer splits exactly one input into exactly two outputs whose TokenState amounts add up to
 * the input amount. Any failed check throws and rejects the transaction.
 */
@file:JvmName("TokenManagerContractKt")

package com.user.contracts

import com.user.states.TokenState
import net.corda.core.contracts.CommandData
import net.corda.core.contracts.Contract
import net.corda.core.contracts.TypeOnlyCommandData
import net.corda.core.contracts.requireThat
import net.corda.core.transactions.LedgerTransaction

// This is used to identify our contract when building a transaction.
// See - [TransactionBuilder]
const val TOKEN_MANAGER_CONTRACT_ID = "com.user.contracts.TokenManagerContract"

class TokenManagerContract : Contract {

    interface Commands : CommandData {
        class Issue : TypeOnlyCommandData(), Commands
        class Transfer : TypeOnlyCommandData(), Commands
    }

    override fun verify(tx: LedgerTransaction) {
        val command = tx.getCommand<CommandData>(0)
        when (command.value) {
            is Commands.Issue -> {
                requireThat {
                    "Must have no input" using (tx.inputs.isEmpty())
                    "Must have one output" using (tx.outputs.size == 1)
                }
            }
            is Commands.Transfer -> {
                // Example: an input of 100 may become outputs of 60 and 40. sumBy adds only
                // TokenState outputs, and single() needs exactly one TokenState input.
                requireThat {
                    "Must have one input" using (tx.inputs.size == 1)
                    "Must have two outputs" using (tx.outputs.size == 2)
                    "The outputs' amounts must add up to the input's" using (tx.outputsOfType<TokenState>().sumBy { it.amount } == tx.inputsOfType<TokenState>().single().amount)
                }
            }
        }
    }
}
