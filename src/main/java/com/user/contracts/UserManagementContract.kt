/*
 * Validates user-record transactions using only the first command. Register creates one output
 * from nothing, and Update replaces one input with one output. Delete does the same but requires
 * the output UserState to be inactive. A failing check throws and rejects the transaction.
 */
@file:JvmName("UserManagementContractKt")

package com.user.contracts

import com.user.states.UserState
import net.corda.core.contracts.CommandData
import net.corda.core.contracts.Contract
import net.corda.core.contracts.TypeOnlyCommandData
import net.corda.core.contracts.requireThat
import net.corda.core.transactions.LedgerTransaction

// This is used to identify our contract when building a transaction.
// See - [TransactionBuilder]
const val USER_MANAGEMENT_CONTRACT_ID = "com.user.contracts.UserManagementContract"

class UserManagementContract : Contract {

    interface Commands : CommandData {
        class Register : TypeOnlyCommandData(), Commands
        class Update : TypeOnlyCommandData(), Commands
        class Delete : TypeOnlyCommandData(), Commands
    }

    override fun verify(tx: LedgerTransaction) {
        val command = tx.getCommand<CommandData>(0)
        when (command.value){
            is Commands.Register -> {
                requireThat {
                    "Must have no input" using (tx.inputs.isEmpty())
                    "Must have one output" using (tx.outputs.size == 1)
                }
            }
            is Commands.Update -> {
                // Update sets no rule on which fields change, only on the number of inputs and
                // outputs.
                requireThat {
                    "Must have one input" using (tx.inputs.size == 1)
                    "Must have one output" using (tx.outputs.size == 1)
                }
            }
            is Commands.Delete -> {
                // Delete keeps a record with isActive false rather than ending the state with no
                // output. single() requires exactly one UserState output.
                requireThat {
                    "Must have one input" using (tx.inputs.size == 1)
                    "Must have one output" using (tx.outputs.size == 1)
                    "The output must be inactive" using (!tx.outputsOfType<UserState>().single().isActive)
                }
            }
        }

    }
}
