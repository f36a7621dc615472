/*
 * Holds byte counters sent and received for one named interface. Every accessor is synchronized on
 * the instance, so a reader never sees a half-written long value.
 */
package com.app.griddatamanager.model;

public class InterfaceStats {
    private String interfaceName;
    /**
     * Both counts start at zero until a setter runs.
     */
    private long bytesSent;
    private long bytesReceived;

    public InterfaceStats(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public synchronized long getBytesSent() {
        return bytesSent;
    }

    public synchronized long getBytesReceived() {
        return bytesReceived;
    }

    public synchronized void setBytesSent(long newBytesSent) {
        bytesSent = newBytesSent;
    }

    public synchronized void setBytesReceived(long newBytesReceived) {
        bytesReceived = newBytesReceived;
    }

    public synchronized String getInterfaceName() {
        return interfaceName;
    }
}
