/*
 * Adds no members to PindaoInfo; it only maps the same fields to the separate native_pin_dao_info
 * table.
 */
package com.eltevio.seldefen.entity;

import com.ixmerel.tools.db.annotation.Table;

@Table(name = "native_pin_dao_info")
public class NativePindaoInfo extends PindaoInfo{

}
