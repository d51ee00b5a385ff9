// Stand-in for kotlinx.coroutines: only the type this project's functions take.
package kotlinx.coroutines

/**
 * This is empty here, unlike kotlinx.coroutines, where CoroutineScope has a coroutineContext.
 */
interface CoroutineScope
