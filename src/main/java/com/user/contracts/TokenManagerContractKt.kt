@file:JvmName("TokenManagerContractKt")

package com.user.contracts

// This is used to identify our contract when building a transaction.
// See - [TransactionBuilder]
const val TOKEN_MANAGER_CONTRACT_ID = "com.user.contracts.TokenManagerContract"
