/*
 * Corda linear state holding an administrator's personal and contact details, an integer
 * adminLevel and an active flag.
 */
package com.user.states

import net.corda.core.contracts.LinearState
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.identity.Party

data class AdminState(
    val owner: Party,
    val firstName: String,
    val lastName: String,
    val cpf: String,
    val email: String,
    val phone: String,
    val adminLevel: Int,
    val isActive: Boolean = true,
    override val linearId: UniqueIdentifier = UniqueIdentifier()
) : LinearState {
    /**
     * The owner is the only participant listed.
     */
    override val participants: List<Party> = listOf(owner)
}
