package ge.lemondo.myphone.paho;

/**
 * Connection states
 */
public enum ConnectionStatus
{
    /**
     * connecting
     */
    CONNECTING,
    /**
     * connected
     */
    CONNECTED,
    /**
     * disconnecting
     */
    DISCONNECTING,
    /**
     * disconnected
     */
    DISCONNECTED,
    /**
     * error connecting
     */
    ERROR,
    /**
     * No connection yet created
     */
    NONE
};
