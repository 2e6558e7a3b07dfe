/*
 * Stand-in for a Corda 4 node, which needs Java 8 while these machines have only Java 17.
 * Built on Corda's own MockServices: one party, a non-validating notary, an in-memory vault, a
 * network map that lists the notary, and a flow runner that runs a flow's call() on the calling
 * thread and answers NotaryFlow.Client as the notary would. Only what the flows, FinalityFlow and
 * the shell call does work; the rest throws UnsupportedOperationException.
 */
package standin

import net.corda.core.concurrent.CordaFuture
import net.corda.core.context.InvocationContext
import net.corda.core.contracts.Amount
import net.corda.core.contracts.ContractState
import net.corda.core.contracts.FungibleState
import net.corda.core.contracts.LinearState
import net.corda.core.contracts.StateAndRef
import net.corda.core.contracts.StateRef
import net.corda.core.crypto.SecureHash
import net.corda.core.crypto.TransactionSignature
import net.corda.core.flows.FinalityFlow
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.FlowStackSnapshot
import net.corda.core.flows.NotaryError
import net.corda.core.flows.NotaryException
import net.corda.core.flows.NotaryFlow
import net.corda.core.flows.StateMachineRunId
import net.corda.core.identity.AbstractParty
import net.corda.core.identity.CordaX500Name
import net.corda.core.identity.Party
import net.corda.core.identity.PartyAndCertificate
import net.corda.core.internal.FlowIORequest
import net.corda.core.internal.FlowStateMachine
import net.corda.core.internal.cordapp.CordappResolver
import net.corda.core.messaging.DataFeed
import net.corda.core.node.NodeInfo
import net.corda.core.node.NotaryInfo
import net.corda.core.node.StatesToRecord
import net.corda.core.node.services.NetworkMapCache
import net.corda.core.node.services.PartyInfo
import net.corda.core.node.services.Vault
import net.corda.core.node.services.VaultService
import net.corda.core.node.services.vault.PageSpecification
import net.corda.core.node.services.vault.QueryCriteria
import net.corda.core.node.services.vault.Sort
import net.corda.core.transactions.SignedTransaction
import net.corda.core.utilities.NetworkHostAndPort
import net.corda.core.utilities.NonEmptySet
import net.corda.testing.common.internal.testNetworkParameters
import net.corda.testing.core.TestIdentity
import net.corda.testing.internal.asTestContextEnv
import net.corda.testing.internal.createTestSerializationEnv
import net.corda.testing.node.MockServices
import net.corda.testing.node.makeTestIdentityService
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rx.Observable
import java.security.PublicKey
import java.util.UUID

/**
 * Every member that calls this throws, unlike a Corda node, where those members work.
 */
private fun unsupported(): Nothing = throw UnsupportedOperationException("Not in the stand-in node")

/** One party's node and its notary, on the CorDapp's packages. */
class StandInNode(
        val identity: TestIdentity = TestIdentity(CordaX500Name("Alice", "London", "GB")),
        val notary: TestIdentity = TestIdentity(CordaX500Name("Notary", "London", "GB"))
) : MockServices(listOf("com.user", "com.template"), identity,
        makeTestIdentityService(identity.identity, notary.identity),
        testNetworkParameters(notaries = listOf(NotaryInfo(notary.party, false))), notary.keyPair) {

    override val vaultService = InMemoryVault()
    override val networkMapCache: NetworkMapCache = NotaryOnlyNetworkMap(notary.party)
    private val spentByNotary = HashSet<StateRef>()
    private val serializationEnv = createTestSerializationEnv()

    override fun recordTransactions(statesToRecord: StatesToRecord, txs: Iterable<SignedTransaction>) {
        super.recordTransactions(statesToRecord, txs)
        txs.forEach { vaultService.record(it) }
    }

    /** Runs [flow] to its end. FinalityFlow(stx), as the flows call it, needs a target platform below 4. */
    fun <T> run(flow: FlowLogic<T>): T = serializationEnv.asTestContextEnv {
        CordappResolver.withCordapp(targetPlatformVersion = 3) {
            flow.stateMachine = FlowRunner(flow)
            flow.call()
        }
    }

    /** The non-validating notary: refuses inputs it has seen spent, else signs the transaction id. */
    private fun notarise(stx: SignedTransaction): List<TransactionSignature> {
        val conflicts = stx.inputs.filter { it in spentByNotary }
        if (conflicts.isNotEmpty()) {
            throw NotaryException(NotaryError.General(Exception("Input states already spent: $conflicts")), stx.id)
        }
        spentByNotary += stx.inputs
        return listOf(createSignature(stx, notary.publicKey))
    }

    private inner class FlowRunner<R>(override val logic: FlowLogic<R>) : FlowStateMachine<R> {
        override val serviceHub get() = this@StandInNode
        override val ourIdentity get() = identity.party
        override val logger: Logger = LoggerFactory.getLogger(logic.javaClass)
        override val id = StateMachineRunId.createRandom()
        private var running: FlowLogic<*> = logic

        @Suppress("UNCHECKED_CAST")
        override fun <SUBFLOWRETURN> subFlow(subFlow: FlowLogic<SUBFLOWRETURN>): SUBFLOWRETURN {
            // NotaryFlow.Client keeps its transaction private: the enclosing FinalityFlow's is the one.
            if (subFlow is NotaryFlow.Client) return notarise((running as FinalityFlow).transaction) as SUBFLOWRETURN
            val parent = running
            running = subFlow
            try {
                return subFlow.call()
            } finally {
                running = parent
            }
        }

        override fun <SUSPENDRETURN : Any> suspend(ioRequest: FlowIORequest<SUSPENDRETURN>, maySkipCheckpoint: Boolean) = unsupported()
        override fun initiateFlow(party: Party): FlowSession = unsupported()
        override fun checkFlowPermission(permissionName: String, extraAuditData: Map<String, String>) = unsupported()
        override fun recordAuditEvent(eventType: String, comment: String, extraAuditData: Map<String, String>) = unsupported()
        override fun flowStackSnapshot(flowClass: Class<out FlowLogic<*>>): FlowStackSnapshot? = unsupported()
        override fun persistFlowStackSnapshot(flowClass: Class<out FlowLogic<*>>) = unsupported()
        override fun updateTimedFlowTimeout(timeoutSeconds: Long) = unsupported()
        override val resultFuture: CordaFuture<R> get() = unsupported()
        override val context: InvocationContext get() = unsupported()
        override val ourSenderUUID: String? get() = unsupported()
    }
}

/** Keeps the unconsumed outputs of recorded transactions. */
class InMemoryVault : VaultService {
    private val unconsumed = ArrayList<StateAndRef<ContractState>>()

    fun record(stx: SignedTransaction) {
        // Every output is kept, whatever statesToRecord says or whoever the participants are.
        // Under ONLY_RELEVANT, Corda's vault keeps only the states relevant to the node.
        unconsumed.removeAll { it.ref in stx.inputs }
        unconsumed += stx.tx.outputs.mapIndexed { index, state -> StateAndRef(state, StateRef(stx.id, index)) }
    }

    /** Honours the state type and a LinearStateQueryCriteria's linear ids; unconsumed only. */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ContractState> _queryBy(criteria: QueryCriteria, paging: PageSpecification, sorting: Sort, contractStateType: Class<out T>): Vault.Page<T> {
        // Paging, sorting and every criterion other than a LinearStateQueryCriteria's uuids are
        // ignored, unlike Corda's vault, which applies them all.
        val uuids = (criteria as? QueryCriteria.LinearStateQueryCriteria)?.uuid
        val found = unconsumed.filter {
            val data = it.state.data
            contractStateType.isInstance(data) &&
                    (uuids == null || data is LinearState && data.linearId.id in uuids)
        } as List<StateAndRef<T>>
        // statesMetadata is always empty here, whereas Corda's vault returns one entry for each
        // state.
        return Vault.Page(found, emptyList(), found.size.toLong(), Vault.StateStatus.UNCONSUMED, emptyList())
    }

    override val rawUpdates: Observable<Vault.Update<ContractState>> get() = unsupported()
    override val updates: Observable<Vault.Update<ContractState>> get() = unsupported()
    override fun addNoteToTransaction(txnId: SecureHash, noteText: String) = unsupported()
    override fun getTransactionNotes(txnId: SecureHash): Iterable<String> = unsupported()
    override fun softLockReserve(lockId: UUID, stateRefs: NonEmptySet<StateRef>) = unsupported()
    override fun softLockRelease(lockId: UUID, stateRefs: NonEmptySet<StateRef>?) = unsupported()
    override fun <T : FungibleState<*>> tryLockFungibleStatesForSpending(lockId: UUID, eligibleStatesQuery: QueryCriteria, amount: Amount<*>, contractStateType: Class<out T>): List<StateAndRef<T>> = unsupported()
    override fun <T : ContractState> _trackBy(criteria: QueryCriteria, paging: PageSpecification, sorting: Sort, contractStateType: Class<out T>): DataFeed<Vault.Page<T>, Vault.Update<T>> = unsupported()
}

/** A network map that knows only the notary. */
class NotaryOnlyNetworkMap(notary: Party) : NetworkMapCache {
    /**
     * Fixed to the one notary, so every call to notaryIdentities.first() gets it.
     */
    override val notaryIdentities = listOf(notary)

    override fun getNodeByLegalIdentity(party: AbstractParty): NodeInfo? = unsupported()
    override val changed: Observable<NetworkMapCache.MapChange> get() = unsupported()
    override val nodeReady: CordaFuture<Void?> get() = unsupported()
    override fun track(): DataFeed<List<NodeInfo>, NetworkMapCache.MapChange> = unsupported()
    override fun getNodeByLegalName(name: CordaX500Name): NodeInfo? = unsupported()
    override fun getNodesByLegalName(name: CordaX500Name): List<NodeInfo> = unsupported()
    override fun getNodeByAddress(address: NetworkHostAndPort): NodeInfo? = unsupported()
    override fun getPeerCertificateByLegalName(name: CordaX500Name): PartyAndCertificate? = unsupported()
    override val allNodes: List<NodeInfo> get() = unsupported()
    override fun getNodesByLegalIdentityKey(identityKey: PublicKey): List<NodeInfo> = unsupported()
    override fun getPartyInfo(party: Party): PartyInfo? = unsupported()
    override fun isValidatingNotary(party: Party): Boolean = unsupported()
    override fun clearNetworkMapCache() = unsupported()
}
