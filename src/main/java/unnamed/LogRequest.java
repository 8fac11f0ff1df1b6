/*
 * Value object for one batch of log events plus two request times, client details and an optional
 * log source number or name. equals and hashCode cover every field and a qosTier that is always
 * DEFAULT, and toString prints them in the same order.
 */
package unnamed;

import java.util.ArrayList;

public final class LogRequest extends LogRequestBase {
    public final ClientDetails clientInfo;
    public final ArrayList logEvents;
    public final Integer logSource;
    public final String logSourceName;
    public final long requestTimeMs;
    public final long requestUptimeMs;

    /**
     * No field is null-checked: clientInfo and logEvents must be non-null because equals and
     * hashCode call methods on them, while logSource and logSourceName may be null.
     */
    public LogRequest(long requestTimeMs, long requestUptimeMs, ClientDetails clientInfo, Integer logSource, String logSourceName, ArrayList logEvents) {
        QosLevel qosTier = QosLevel.DEFAULT;
        this.requestTimeMs = requestTimeMs;
        this.requestUptimeMs = requestUptimeMs;
        this.clientInfo = clientInfo;
        this.logSource = logSource;
        this.logSourceName = logSourceName;
        this.logEvents = logEvents;
    }

    @Override
    public final boolean equals(Object obj) {
        String sourceName;
        Integer source;
        if (obj == this) {
            return true;
        }
        if (obj instanceof LogRequestBase) {
            LogRequest logRequest = (LogRequest) ((LogRequestBase) obj);
            // Nullable logSource and logSourceName count as equal when both are null; the qosTier
            // term compares DEFAULT with itself, so it never decides the result.
            if (this.requestTimeMs == logRequest.requestTimeMs && this.requestUptimeMs == logRequest.requestUptimeMs && this.clientInfo.equals(logRequest.clientInfo) && ((source = this.logSource) != null ? source.equals(logRequest.logSource) : logRequest.logSource == null) && ((sourceName = this.logSourceName) != null ? sourceName.equals(logRequest.logSourceName) : logRequest.logSourceName == null) && this.logEvents.equals(logRequest.logEvents) && QosLevel.DEFAULT.equals(QosLevel.DEFAULT)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        long requestTime = this.requestTimeMs;
        long requestUptime = this.requestUptimeMs;
        // Each long is folded to an int as x ^ (x >>> 32); for example 4294967297 (2^32 + 1) folds
        // to 0. Each step multiplies by 1000003 before the next field is XORed in.
        int hashCode = ((((int) (requestTime ^ (requestTime >>> 32))) ^ 1000003) * 1000003 ^ ((int) (requestUptime ^ (requestUptime >>> 32)))) * 1000003 ^ this.clientInfo.hashCode();
        Integer source = this.logSource;
        // A null logSource or logSourceName contributes 0, which keeps hashCode consistent with
        // equals treating two nulls as equal.
        int hashCode2 = ((hashCode * 1000003) ^ (source == null ? 0 : source.hashCode())) * 1000003;
        String sourceName = this.logSourceName;
        return ((hashCode2 ^ (sourceName == null ? 0 : sourceName.hashCode())) * 1000003 ^ this.logEvents.hashCode()) * 1000003 ^ QosLevel.DEFAULT.hashCode();
    }

    @Override
    public final String toString() {
        return "LogRequest{requestTimeMs=" + this.requestTimeMs + ", requestUptimeMs=" + this.requestUptimeMs + ", clientInfo=" + this.clientInfo + ", logSource=" + this.logSource + ", logSourceName=" + this.logSourceName + ", logEvents=" + this.logEvents + ", qosTier=" + QosLevel.DEFAULT + "}";
    }
}
