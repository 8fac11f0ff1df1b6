/*
 * Value object wrapping a list of log requests; equality, hashing and the string form all come
 * from that list.
 */
package unnamed;

import java.util.ArrayList;

public final class BatchedLogRequest extends LogRequestBase {
    public final ArrayList logRequests;

    public BatchedLogRequest(ArrayList requests) {
        this.logRequests = requests;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof LogRequestBase) {
            return this.logRequests.equals(((BatchedLogRequest) ((LogRequestBase) other)).logRequests);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // XORs the list's hash with the constant 1000003, so batches with equal lists hash alike,
        // as equals requires.
        return 1000003 ^ this.logRequests.hashCode();
    }

    @Override
    public final String toString() {
        // The list's own toString supplies the elements, for example
        // "BatchedLogRequest{logRequests=[]}" for an empty list.
        return "BatchedLogRequest{logRequests=" + this.logRequests + "}";
    }
}
