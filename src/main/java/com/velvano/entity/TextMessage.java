/*
 * Contract for any object that exposes a readable and writable text body.
 */
package com.velvano.entity;

public interface TextMessage
{

    public String getTextMessage();

    public void setTextMessage(String textMessage);

}
