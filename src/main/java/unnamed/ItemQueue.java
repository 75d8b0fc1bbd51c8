/*
 * Queue contract for taking, offering, and draining items into arrays.
 */
package unnamed;

interface ItemQueue<T> {
    T take();

    void drainTo(T[] buffer, int maxSize);

    boolean offer(T entry);
}
