/*
 * Immutable record of three startup clock readings (wall-clock epoch millis, elapsed realtime and
 * uptime), with value equality, hashing and a string form over all three fields.
 */
package unnamed;

public final class StartupTime {

    public final long epochMillis;
    public final long elapsedRealtime;
    public final long uptimeMillis;

    public StartupTime(long epochMillis, long elapsedRealtime, long uptimeMillis) {
        this.epochMillis = epochMillis;
        this.elapsedRealtime = elapsedRealtime;
        this.uptimeMillis = uptimeMillis;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Two instances are equal only when all three longs match exactly.
        return (obj instanceof StartupTime) && this.epochMillis == ((StartupTime) obj).epochMillis && this.elapsedRealtime == ((StartupTime) obj).elapsedRealtime && this.uptimeMillis == ((StartupTime) obj).uptimeMillis;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        long epoch = this.epochMillis;
        int seed = 1000003;
        // Each long is folded to an int by XORing its high and low halves, so 1 folds to 1, and
        // 2^32 also folds to 1.
        long epochHash = epoch ^ (epoch >>> 32);
        long elapsed = this.elapsedRealtime;
        // Combined as ((e ^ 1000003) * 1000003 ^ r) * 1000003 ^ u on the folded values, with int
        // overflow wrapping silently.
        int partial = (((((int) epochHash) ^ seed) * 1000003) ^ ((int) (elapsed ^ (elapsed >>> 32)))) * 1000003;
        long uptime = this.uptimeMillis;
        return (int) (uptime ^ (uptime >>> 32)) ^ partial;
    }

    @Override // java.lang.Object
    public final String toString() {
        return "StartupTime{epochMillis=" + this.epochMillis + ", elapsedRealtime=" + this.elapsedRealtime + ", uptimeMillis=" + this.uptimeMillis + "}";
    }
}
