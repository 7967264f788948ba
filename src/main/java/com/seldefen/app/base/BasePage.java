/*
 * Subclass of BaseFragment that adds no behaviour of its own.
 */
package com.seldefen.app.base;

public class BasePage extends BaseFragment {
}
