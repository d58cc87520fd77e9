/*
 * Conversation whose recipient is a single SkinnyUser; adds nothing further.
 */
package com.velvano.entity;

public class SkinnyOneToOneConversation extends SkinnyConversation<SkinnyUser>
{

}
