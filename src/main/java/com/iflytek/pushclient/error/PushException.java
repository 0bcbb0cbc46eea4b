/*
 * Exception that carries an optional Push error code, a detail and a nested Throwable kept in its
 * own field; the printStackTrace overloads, getMessage and toString all give that nested throwable
 * first place, so once one is set its message replaces this exception's own.
 */
package com.iflytek.pushclient.error;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Push异常，可携带Push内部错误、错误代码及嵌套异常
 */
public class PushException extends Exception 
{
    /**
     * 错误细节
     */
    private ErrorDetail detail = null;
    /**
     * Push内部错误
     */
    private ErrorInfo code = null;
    /**
     * 捕获的异常堆栈
     */
    private Throwable cause = null;
    
    /**
     * 构造函数
     */
    public PushException(){}
    
    /**
     * 
     * @param errorInfo Push内部错误
     */
    public PushException(ErrorInfo errorInfo)
    {
        code = errorInfo;
    }
    
    /**
     * 
     * @param msg 异常信息
     * @param errorInfo Push内部错误
     * @param cause 捕获的异常堆栈
     */
    public PushException(String msg, ErrorInfo errorInfo, Throwable cause)
    {
        super(msg);
        this.code = errorInfo;
        this.cause = cause;
    }
    
    /**
     * 获取Push内部错误
     * @return Push内部错误
     */
    public ErrorInfo getCode()
    {
        return this.code;
    }
    
    /**
     * 获取错误细节
     * @return 错误细节
     */
    public ErrorDetail getDetail()
    {
        return this.detail;
    }
    
    @Override
    public void printStackTrace()
    {
        // Routes to the PrintStream overload so the nested trace is printed as well.
        printStackTrace(System.err);
    }
    
    @Override
    public void printStackTrace(PrintStream ps)
    {
        super.printStackTrace(ps);
        // The nested trace follows this exception's own, after a "Nested Exception: " line.
        if (this.cause != null)
        {
            ps.println("Nested Exception: ");
            this.cause.printStackTrace(ps);
        }
    }
    
    @Override
    public void printStackTrace(PrintWriter pw)
    {
        super.printStackTrace(pw);
        if (this.cause != null)
        {
            pw.println("Nested Exception: ");
            this.cause.printStackTrace(pw);
        }
    }
    
    @Override
    public String getMessage()
    {
        String message = null;
        // A nested cause wins outright: its message is returned even when it is null and a message
        // or code was given. Without one, the order is the constructor message, then the code,
        // then the detail.
        if (this.cause != null)
        {
            message = this.cause.getMessage();
        }
        else
        {
            message = super.getMessage();
            if (message == null && code != null)
            {
                message = code.toString();
            }
            if (message == null && detail != null)
            {
                message = detail.toString();
            }
        }

        return message;
    }
    
    @Override
    public String toString()
    {
        String message = null;
        // With a nested cause the result is only its message, without a class name; otherwise it
        // joins the message, a ": " separator, the code and the detail, e.g. message "timeout"
        // with a code gives "timeout: " followed by the code's toString.
        if (this.cause != null)
        {
            message = this.cause.getMessage();
        }
        else
        {
            StringBuilder defaultMessage = new StringBuilder();
            String msg = super.getMessage();
            if (msg != null)
            {
                defaultMessage.append(msg);
                defaultMessage.append(": ");
            }
            if (this.code != null)
            {
                defaultMessage.append(this.code);
            }
            if (this.detail != null)
            {
                defaultMessage.append(this.detail);
            }

            if (this.cause != null)
            {
                defaultMessage.append("\n  -- caused by: ").append(this.cause);
            }

            message = defaultMessage.toString();
        }

        return message;
    }
    
}
