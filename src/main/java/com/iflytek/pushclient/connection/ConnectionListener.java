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
     * 发送错误处理方法
     */
    void onWriteError(Exception e);
    
    /**
     * 异常处理方法
     * @param e Exception
     */
    void onError(Exception e);

	/**
	 * Reports a change in connection status as an int code.
	 */
	void onStatusChanged(int status);
}
