/*
 * Conversation whose recipient is a SkinnyGroup; adds no members of its own.
 */
package com.velvano.entity;

public class SkinnyGroupConversation extends SkinnyConversation<SkinnyGroup>
{

}
