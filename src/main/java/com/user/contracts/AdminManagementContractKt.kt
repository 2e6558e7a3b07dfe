@file:JvmName("AdminManagementContractKt")

package com.user.contracts

// This is used to identify our contract when building a transaction.
// See - [TransactionBuilder]
const val ADMIN_MANAGEMENT_CONTRACT_ID = "com.user.contracts.AdminManagementContract"
