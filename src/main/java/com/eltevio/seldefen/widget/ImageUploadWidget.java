/*
 * Empty class with no fields or methods.
 */
package com.eltevio.seldefen.widget;

public class ImageUploadWidget  {

}
