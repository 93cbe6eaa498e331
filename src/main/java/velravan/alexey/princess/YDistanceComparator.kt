/*
 * Orders float arrays by how far their second element is from y, nearest first.
 */
package velravan.alexey.princess

class YDistanceComparator(val y : Int) : Comparator<FloatArray> {
    override fun compare(o1: FloatArray?, o2: FloatArray?): Int {
        val a = Math.abs(y - o1!![1]);
        val b = Math.abs(y - o2!![1]);
        return compareValues(a, b);
    }
}
