/*
 * Marker interface with no methods, used only as a type tag.
 */
package com.velvano.entity;

public interface PictureMessage 
{
    
}
