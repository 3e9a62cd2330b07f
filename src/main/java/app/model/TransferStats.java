package app.model;

/**
 * Running totals of bytes sent and time spent. Both start at zero and change only through the
 * constructor or the add methods.
 */
public class TransferStats {

    /**
     * 전송 Byte 크기.
     */
    private long byteSize = 0;
    /**
     *  전송에 걸린 시간.
     */
    private long timeMillis = 0L;

    /**
     * Constructor
     */
    public TransferStats() {
    }

    /**
     * Constructor
     *
     * @param transferByteSize 전송 Byte 크기.
     * @param transferTimeMillis 전송에 걸린 시간.
     */
    public TransferStats(long transferByteSize, long transferTimeMillis) {
        this.byteSize = transferByteSize;
        this.timeMillis = transferTimeMillis;
    }

    /**
     * 전송 Byte 크기 누적.
     *
     * @param transferByteSize the transferByteSize to add
     */
    public void addTransferBytes(long transferByteSize) {
        // The argument is added unchecked, so a negative value lowers the total.
        this.byteSize += transferByteSize;
    }

    /**
     * 전송 소요 시간 누적.
     *
     * @param transferTimeMillis the transferTimeMillis to add
     */
    public void addTimeMillis(long transferTimeMillis) {
        // Adds in milliseconds, matching the unit of the constructor argument.
        this.timeMillis += transferTimeMillis;
    }

    /**
     * 전송 Byte 크기 반환.
     *
     * @return the transferByteSize
     */
    public long getTransferByteSize() {
        return byteSize;
    }

    /**
     * 전송 소요 시간 반환.
     *
     * @return the transferTimeMillis
     */
    public long getTransferTimeMillis() {
        return timeMillis;
    }

    @Override
    public String toString() {
        return TransferStats.class.getSimpleName() + "{" +
                "transferByteSize=" + byteSize +
                ", transferTimeMillis=" + timeMillis + "}";
    }
}
