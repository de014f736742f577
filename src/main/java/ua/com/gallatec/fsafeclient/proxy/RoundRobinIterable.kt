package ua.com.gallatec.fsafeclient.proxy

/**
 * @param T type of elements provided by this iterable
 */
class RoundRobinIterable<T>(private val collection: Iterable<T>) {

	private var iterator: Iterator<T> = collection.iterator()

	/**
	 * Returns the next element from the collection.
	 * If iterator is at the end then it will start from the first one.
	 *
	 * @return the next T in the iteration
	 */
	operator fun next(): T {

		// Restarts from a fresh iterator at the end; an empty collection still throws from next().
		if (!iterator.hasNext()) {
			iterator = collection.iterator()
		}

		return iterator.next()
	}
}
