/*
 * Holds one private id field and has no accessors.
 */
package com.eltevio.seldefen.sina;

public class SinaUserApi {

	private String id;
}
