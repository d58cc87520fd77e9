package com.velvano.entity;

/**
 * A suggested connection from the user's social networks (user/me/social-connections/): the
 * same shape as ContactConnection, a contact User and the networks it was matched on.
 */
public class SocialConnection extends ContactConnection {
}
