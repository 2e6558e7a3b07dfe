/*
 * Stand-in for the Corda node's shell: reads `flow start <FlowName> <param>: <value>, ...` lines from
 * standard input, builds each flow as Corda's own shell does (StringToMethodCallParser over the
 * CorDapp's RPC-startable flows), runs it on one StandInNode and prints the result.
 */
@file:JvmName("NodeShell")

package standin

import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import net.corda.client.jackson.JacksonSupport
import net.corda.client.jackson.StringToMethodCallParser
import net.corda.core.flows.FlowLogic
import net.corda.core.transactions.SignedTransaction
import net.corda.node.internal.cordapp.CordappProviderImpl

fun main(args: Array<String>) {
    val node = StandInNode()
    val mapper = JacksonSupport.createInMemoryMapper(node.identityService, YAMLFactory(), fuzzyIdentityMatch = true)
    val flows = (node.cordappProvider as CordappProviderImpl).cordapps.flatMap { it.rpcFlows }
    println("Stand-in node ${node.identity.name} with notary ${node.notary.name}. Flows: ${flows.joinToString { it.simpleName }}")
    for (line in generateSequence(::readLine).map(String::trim).filter(String::isNotEmpty)) {
        println("> $line")
        val command = Regex("flow start (\\S+)\\s*(.*)").matchEntire(line)
        try {
            val (name, params) = requireNotNull(command) { "Unknown command; type flow start <FlowName> <param>: <value>, ..." }.destructured
            val flowClass = requireNotNull(flows.find { it.simpleName == name || it.name == name }) { "No RPC-startable flow $name" }
            val result = node.run(buildFlow(flowClass, params, StringToMethodCallParser(flowClass, mapper)))
            if (result is SignedTransaction) {
                println("Transaction ${result.id}")
                result.tx.outputStates.forEach { println("  $it") }
            } else {
                println("Flow completed: $result")
            }
        } catch (e: Exception) {
            println("Error: ${e.message ?: e}")
        }
    }
}

/** Tries each constructor in turn, as Corda's shell does. */
private fun buildFlow(flowClass: Class<out FlowLogic<*>>, params: String, parser: StringToMethodCallParser<FlowLogic<*>>): FlowLogic<*> {
    val errors = flowClass.constructors.map { ctor ->
        try {
            val args = parser.parseArguments(flowClass.name, parser.paramNamesFromConstructor(ctor).zip(ctor.genericParameterTypes), params)
            return ctor.newInstance(*args) as FlowLogic<*>
        } catch (e: StringToMethodCallParser.UnparseableCallException) {
            e.message
        }
    }
    throw IllegalArgumentException(errors.joinToString("; "))
}
