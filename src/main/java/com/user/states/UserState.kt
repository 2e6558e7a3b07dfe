/*
 * Corda linear state recording a user's personal and contact details with an active flag,
 * identified across updates by linearId.
 */
package com.user.states

import net.corda.core.contracts.LinearState
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.identity.Party

data class UserState(
    val owner: Party,
    val firstName: String,
    val lastName: String,
    val cpf: String,
    val email: String,
    val phone: String,
    val isActive: Boolean = true,
    override val linearId: UniqueIdentifier = UniqueIdentifier()
) : LinearState {
    /**
     * The owner is the only participant listed.
     */
    override val participants: List<Party> = listOf(owner)
}
