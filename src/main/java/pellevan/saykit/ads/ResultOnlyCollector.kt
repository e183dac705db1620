/*
 * Null and every non-LoadResult value are dropped without error. Kept values reach downstream in
 * arrival order.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.flow.FlowCollector

// Forwards only LoadResult values downstream
class ResultOnlyCollector(
    private val downstream: FlowCollector<Any?>,
): FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is LoadResult) {
            downstream.emit(value)
        }
    }
}
