package com.iflytek.pushclient.connection;

/**
 * A listener for the connection of the underlying socket.
 */
public interface ConnectionListener {
	
	/**
	 * 打开Socket处理方法
	 */
    void onOpened();
    
    /**
     * 关闭Socket处理方法
     */
    void onClosed();

    /**
     * 重连失败处理方法
     */
    void onReconnectFailed(Exception e);
    
    /**
     * 异常处理方法
     * @param e Exception
     */
    void onError(Exception e);

	/**
	 * Reports the seconds left until the next reconnect attempt.
	 */
	void onReconnectScheduled(int remainingSeconds);
}
