/*
 * Linear state for an integer token amount held by owningNode, linking by StateRef to an owner
 * state and an issuing admin state.
 */
package com.user.states

import net.corda.core.contracts.LinearState
import net.corda.core.contracts.StateRef
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.identity.Party

data class TokenState(
    val owningNode: Party,
    val owner: StateRef,
    val amount: Int,
    val issuingAdmin: StateRef,
    override val linearId: UniqueIdentifier = UniqueIdentifier()
) : LinearState {
    /**
     * Only owningNode is a participant, not any party behind the referenced owner.
     */
    override val participants: List<Party> = listOf(owningNode)
}
