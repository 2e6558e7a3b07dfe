package com.user.contracts

import net.corda.core.contracts.CommandData
import net.corda.core.contracts.Contract
import net.corda.core.contracts.TypeOnlyCommandData
import net.corda.core.transactions.LedgerTransaction

class AdminManagementContract : Contract {

    interface Commands : CommandData {
        class Register : TypeOnlyCommandData(), Commands
        class Update : TypeOnlyCommandData(), Commands
        class Upgrade : TypeOnlyCommandData(), Commands
        class Downgrade : TypeOnlyCommandData(), Commands
        class Delete : TypeOnlyCommandData(), Commands
    }

    override fun verify(tx: LedgerTransaction) {
        // TODO: Implement verify method for AdminManagementContract
    }
}
